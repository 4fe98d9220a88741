package com.elritia.terralis.ui

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.elritia.terralis.data.RepositorioComunas
import com.elritia.terralis.data.RepositorioPuntos
import com.elritia.terralis.domain.AnalizadorPosicion
import com.elritia.terralis.domain.Geodesia
import com.elritia.terralis.domain.Posicion
import com.elritia.terralis.domain.Ubicacion
import com.elritia.terralis.location.EstadoSeguimiento
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class PuntosYDestinoTest {

    @get:Rule
    val regla = reglaMainActivity()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val vm by lazy { ViewModelProvider(regla.activity)[MapaViewModel::class.java] }

    // Vilches is a bundled village (no division of that name) inside San Clemente.
    private val vilchesLat = -35.57
    private val vilchesLon = -71.08

    @After
    fun olvidarLoPublicado() {
        // EstadoSeguimiento is a process-wide object shared with the other test classes.
        olvidarLaUbicacion()
    }

    @Test
    fun buscarUnLugarIncluidoLoListaYElegirloLoMarca() {
        buscarYElegirVilches()

        // One node left with the detail: the marked point's card, the list of results is gone.
        regla.onNodeWithText("Localidad · San Clemente").assertExists()
        regla.onNodeWithText("Vilches").assertExists()
    }

    // Native graphics, so the frame drawn below can run the map's drawing.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun tocarElMapaMarcaUnPuntoYGuardarloLoSumaALaListaConSuDivision() {
        val talca = runBlocking { RepositorioComunas.obtener(app) }.comunas.first { it.nombre == "Talca" }.centro
        // The map follows the fix, so a tap near it lands in Talca.
        EstadoSeguimiento.publicarUbicacion(ubicacionEn(talca.latitud, talca.longitud))
        esperarTexto("Provincia de Talca")

        dibujarUnFotograma()
        // Just above the bottom controls only the map lies, a little south of the fix.
        val y = regla.onNodeWithText("Empezar a seguir").fetchSemanticsNode().boundsInRoot.top - 16f
        regla.onRoot().performTouchInput { click(Offset(width * 0.3f, y)) }
        esperarTexto("Punto marcado")
        esperarTexto("Comuna de Talca · Región del Maule")

        regla.onNodeWithText("Guardar").performClick()
        regla.onNodeWithText("Nombre").performTextInput("Mirador")
        regla.onNode(hasText("Guardar") and hasAnyAncestor(isDialog())).performClick()
        regla.onNodeWithText("Puntos").performClick()

        esperarTexto("Mirador")
        regla.onNodeWithText("Talca · Región del Maule").assertExists()
    }

    @Test
    fun guardarDondeEstoySinPosicionLoDice() {
        regla.onNodeWithText("Puntos").performClick()
        regla.onNodeWithText("Guardar dónde estoy").performClick()
        regla.onNode(hasText("Guardar") and hasAnyAncestor(isDialog())).performClick()

        regla.onNodeWithText("Todavía no hay una posición del GPS", substring = true).assertExists()
        assertEquals(emptyList<Any>(), vm.estado.value.puntos)
    }

    @Test
    fun variosPuntosGuardadosALaVezQuedanTodosEnLaListaYEnElDisco() {
        // Each save edits the list on its own IO thread: none may write over another's.
        repeat(40) { vm.guardarLugar("Punto $it", "", vilchesLat, vilchesLon) }
        com.elritia.terralis.ui.esperar(10_000) { vm.estado.value.puntos.size == 40 }

        val releidos = RepositorioPuntos(app).apply { runBlocking { cargar() } }.puntos.value
        assertEquals(40, releidos.size)
    }

    @Test
    fun editarBorrarObjetivoYGuiarDeVueltaCambianLaListaYElDestino() {
        vm.guardarLugar("Casa", "", vilchesLat, vilchesLon)
        regla.onNodeWithText("Puntos").performClick()
        esperarTexto("Casa")

        regla.onNodeWithContentDescription("Editar").performClick()
        regla.onNode(hasSetTextAction() and hasText("Casa")).performTextReplacement("Refugio")
        regla.onNode(hasText("Guardar") and hasAnyAncestor(isDialog())).performClick()
        esperarTexto("Refugio")
        regla.onNodeWithText("Casa").assertDoesNotExist()

        regla.onNodeWithContentDescription("Marcar como objetivo").performClick()
        regla.onNodeWithContentDescription("Quitar el objetivo").assertExists()
        assertEquals("Refugio", vm.estado.value.objetivo?.nombre)

        regla.onNodeWithText("Guiar de vuelta").performClick()
        regla.onNodeWithText("Dejar de guiar").assertExists()
        assertEquals("Refugio", vm.estado.value.destino?.nombre)

        regla.onNodeWithText("Dejar de guiar").performClick()
        regla.onNodeWithText("Guiar de vuelta").assertExists()
        assertNull(vm.estado.value.destino)
        assertNull(vm.estado.value.objetivo)

        regla.onNodeWithContentDescription("Borrar").performClick()
        regla.onNode(hasText("Borrar") and hasAnyAncestor(isDialog())).performClick()
        esperar { regla.onAllNodesWithText("Refugio").fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<Any>(), vm.estado.value.puntos)
    }

    @Test
    fun exportarCompartePuntosGuardadosComoGeoJson() {
        vm.guardarLugar("Casa", "", vilchesLat, vilchesLon)
        regla.onNodeWithText("Puntos").performClick()
        esperarTexto("Casa")

        regla.onNodeWithText("Exportar").performClick()

        val selector = shadowOf(regla.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, selector.action)
        @Suppress("DEPRECATION")
        val envio = selector.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        val punto = JSONObject(envio.getStringExtra(Intent.EXTRA_TEXT)!!).getJSONArray("features").getJSONObject(0)
        assertEquals("Casa", punto.getJSONObject("properties").getString("name"))
        assertEquals("San Clemente", punto.getJSONObject("properties").getString("comuna"))
    }

    @Test
    fun marcarUnDestinoYAcercarseCambiaLaFaseMostrada() {
        buscarYElegirVilches()
        regla.onNodeWithText("Destino").performClick()
        regla.onNodeWithText("Marcar destino").performClick()
        esperarTexto("Esperando tu posición")
        // Closed so the destination card has the room at the bottom of the small test screen.
        regla.onNodeWithContentDescription("Cerrar").performClick()

        // The default radius is 1 km: far outside it, then inside, at the point, and leaving it.
        val recorrido = listOf(5_000.0 to "Lejos", 500.0 to "Te estás acercando", 10.0 to "Llegaste", 200.0 to "Te pasaste")
        for ((metros, fase) in recorrido) {
            val aqui = Geodesia.desplazar(vilchesLat, vilchesLon, 0f, metros)
            EstadoSeguimiento.publicarUbicacion(ubicacionEn(aqui.latitud, aqui.longitud))
            esperarTexto(fase, parcial = true)
        }

        regla.onNodeWithText("500 m").performClick()
        regla.onNodeWithText("500 m").assertIsSelected()
        assertEquals(500.0, vm.estado.value.destino!!.radioAvisoM, 0.0)
        regla.onNodeWithContentDescription("Quitar el destino").performClick()
        regla.onNodeWithText("Te pasaste", substring = true).assertDoesNotExist()
        assertNull(vm.estado.value.destino)
    }

    private fun buscarYElegirVilches() {
        regla.onNode(hasSetTextAction()).performTextInput("Vilches")
        esperarTexto("Localidad · San Clemente")
        regla.onNode(hasText("Localidad · San Clemente") and hasClickAction()).performClick()
        esperarTexto("Comuna de San Clemente · Región del Maule")
    }

    // Robolectric draws no frames by itself, and the map turns a tap into a place only after it
    // has drawn one. The labels drawn in that frame start a fade that asks for frame after frame,
    // so a second frame drawn after the fade's duration ends it and lets the screen go idle.
    private fun dibujarUnFotograma() {
        val vista = regla.activity.window.decorView
        val lienzo = Canvas(Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888))
        regla.runOnUiThread { vista.draw(lienzo) }
        Thread.sleep(250)
        regla.mainClock.advanceTimeByFrame()
        regla.runOnUiThread { vista.draw(lienzo) }
    }

    private fun ubicacionEn(latitud: Double, longitud: Double): Ubicacion {
        val repositorio = runBlocking { RepositorioComunas.obtener(app) }
        return AnalizadorPosicion(repositorio).analizar(
            Posicion(latitud, longitud, 5f, null, null, null, System.currentTimeMillis()),
        )
    }

    // Fetching the nodes idles the main looper, where the view model's flows deliver.
    private fun esperar(condicion: () -> Boolean) = regla.waitUntil(10_000, condicion)

    private fun esperarTexto(texto: String, parcial: Boolean = false) = esperar {
        regla.onAllNodesWithText(texto, substring = parcial).fetchSemanticsNodes().isNotEmpty()
    }
}
