/*
 * Drives MainActivity's Compose UI through the settings sheet, the zones sheet and the comment and
 * report form. The tests check that each control writes its Preferencias value, updates
 * MapaViewModel's state, restarts the location service or sends the expected JSON to ServidorStub.
 * Each test starts with a freshly reset stub and afterwards clears the tracking state shared
 * across test classes. There are two kinds of wait: esperar polls a condition while idling the
 * main looper, and esperarTexto waits for text to appear on screen.
 */
package com.elritia.terralis.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.elritia.terralis.data.Preferencias
import com.elritia.terralis.data.RepositorioComunas
import com.elritia.terralis.domain.AnalizadorPosicion
import com.elritia.terralis.domain.IconoUsuario
import com.elritia.terralis.domain.Posicion
import com.elritia.terralis.location.EstadoSeguimiento
import com.elritia.terralis.location.ServicioUbicacion
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ServidorStub

@RunWith(RobolectricTestRunner::class)
class AjustesYComentariosTest {

    @get:Rule
    val regla = reglaMainActivity()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun arrancarServidor() {
        ServidorStub.iniciar()
        ServidorStub.restablecer()
    }

    @After
    fun olvidarLoPublicado() {
        // EstadoSeguimiento is a process-wide object shared with the other test classes.
        EstadoSeguimiento.marcarActivo(false)
        olvidarLaUbicacion()
    }

    // ── Ajustes ───────────────────────────────────────────────────────

    @Test
    fun cadaAjusteCambiaLoQueGobierna() {
        // The activity's ViewModelProvider returns the same instance the screen uses, so its state
        // reflects the taps below.
        val vm = ViewModelProvider(regla.activity)[MapaViewModel::class.java]
        val preferencias = Preferencias(app)
        abrir("Ajustes")

        tocar("Bicicleta")
        assertEquals(IconoUsuario.BICICLETA, preferencias.icono)
        // The tap writes the preference right away, but the view model's state catches up only
        // later, hence the wait.
        esperar { vm.estado.value.icono == IconoUsuario.BICICLETA }

        // The label uses a decimal comma: "1,0 km" is the button that stores 1000 metres.
        tocar("1,0 km")
        assertEquals(1_000.0, preferencias.umbralM, 0.0)
        esperar { vm.estado.value.umbralM == 1_000.0 }

        tocar("Avisos al cruzar")
        assertFalse(preferencias.avisosActivos)

        tocar("Nombres en el mapa")
        assertFalse(preferencias.mostrarNombres)
        esperar { !vm.estado.value.mostrarNombres }

        tocar("Estadísticas de uso")
        assertFalse(preferencias.estadisticasActivas)

        // While tracking, airplane mode and background mode restart the service so it reads them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Setting the shared state directly makes the screen believe tracking is on without any
        // GPS. The started-services list is then cleared so that the next assertion sees only the
        // restart caused by the toggle.
        EstadoSeguimiento.marcarActivo(true)
        esperar { vm.estado.value.siguiendo }
        shadowOf(app).clearStartedServices()

        tocar("Modo avión")
        assertTrue(preferencias.modoAvion)
        esperar { vm.estado.value.modoAvion }
        // nextStartedService removes the oldest queued start, so this consumes the restart caused
        // by airplane mode and leaves nothing over for the next toggle.
        assertEquals(ServicioUbicacion::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // HojaAjustesContenido's switch is the only one whose row carries no text of its own.
        regla.onNode(isToggleable() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .performScrollTo().performClick()
        assertFalse(preferencias.segundoPlanoActivo)
        // A second start after background mode is switched off shows that this toggle also
        // restarts the service while tracking.
        assertEquals(ServicioUbicacion::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun recargarLosMapasLosVuelveALeer() {
        val vm = ViewModelProvider(regla.activity)[MapaViewModel::class.java]
        // Waits until the first load has finished (comunas present, etapaCarga empty) so that
        // antes holds the initial list and not a partial one.
        esperar { vm.estado.value.comunas.isNotEmpty() && vm.estado.value.etapaCarga.isEmpty() }
        val antes = vm.estado.value.comunas
        abrir("Ajustes")

        tocar("Recargar los mapas")

        // This compares identity, not equality: the reload reads the same assets, so the new list
        // may well equal the old one, and only a new instance proves the maps were read again.
        esperar { vm.estado.value.comunas.let { it.isNotEmpty() && it !== antes } }
    }

    @Test
    fun losEnlacesAbrenPrivacidadYWebDelAutorYSePuedeCerrarLaApp() {
        val actividad = shadowOf(regla.activity)
        abrir("Ajustes")

        tocar("Política de privacidad")
        // Links leave the app as ACTION_VIEW intents, and nextStartedActivity returns them in the
        // order they were started.
        actividad.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://servidor.example/privacidad.html", it.dataString)
        }

        tocar("Web del autor")
        assertEquals("https://autor.example/", actividad.nextStartedActivity.dataString)

        tocar("Cerrar la app")
        // Closing is checked through isFinishing, which turns true as soon as finish() has been
        // called.
        assertTrue(regla.activity.isFinishing)
    }

    // ── Zonas ─────────────────────────────────────────────────────────

    @Test
    fun laHojaDeZonasListaLaRegionIncluida() {
        abrir("Zonas")

        regla.onNodeWithText("Zonas del mapa").assertExists()
        regla.onNodeWithText("Región del Maule").assertExists()
        regla.onNodeWithText("incluida en la app", substring = true).assertExists()
    }

    // ── Comentarios y reportes ────────────────────────────────────────

    @Test
    fun unComentarioLlegaAlServidorYSeMuestraLaRespuesta() {
        abrir("Comentar")
        regla.onNodeWithText("Tu comentario o sugerencia").performTextInput("Falta el río Claro")
        regla.onNodeWithText("Contacto (opcional)").performTextInput("ana@correo.example")

        regla.onNodeWithText("Enviar").performClick()

        esperarTexto("¡Gracias! Recibimos tu comentario.")
        // single() checks that exactly one comment reached the stub, and the body's fields must
        // carry the typed text unchanged.
        val cuerpo = JSONObject(ServidorStub.recibidos("/api/comentario.php").single())
        assertEquals("Falta el río Claro", cuerpo.getString("texto"))
        assertEquals("ana@correo.example", cuerpo.getString("contacto"))
    }

    @Test
    fun unReporteDeLimiteLlevaLaPosicionYLaDivisionYSeMuestraLaRespuesta() {
        val repositorio = runBlocking { RepositorioComunas.obtener(app) }
        val talca = repositorio.comunas.first { it.nombre == "Talca" }.centro
        val posicion = Posicion(talca.latitud, talca.longitud, 5f, null, null, null, System.currentTimeMillis())
        // Publishing an analysed position straight into EstadoSeguimiento gives the form a current
        // division without running the location service. The point used is the centre the
        // repository stores for Talca.
        EstadoSeguimiento.publicarUbicacion(AnalizadorPosicion(repositorio).analizar(posicion))
        // Waiting for the province label confirms that the screen has picked up the published
        // position before the form reads it.
        esperarTexto("Provincia de Talca")
        abrir("Comentar")

        regla.onNodeWithText(Modo.LIMITE.etiqueta).performClick()
        regla.onNodeWithText("Donde estás, la app dice: Talca, Región del Maule.").assertExists()
        regla.onNodeWithText("¿Dónde es en realidad?").performTextInput("Maule")
        regla.onNodeWithText("Qué está mal").performTextInput("El borde pasa al otro lado del estero")
        regla.onNodeWithText("Enviar").performClick()

        esperarTexto("¡Gracias! Revisaremos ese límite.")
        val cuerpo = JSONObject(ServidorStub.recibidos("/api/reporte.php").single())
        // The report must send back the published coordinates, to within 1e-9, along with the
        // app's comuna, the user's answer, the description and the region.
        assertEquals(talca.latitud, cuerpo.getDouble("latitud"), 1e-9)
        assertEquals(talca.longitud, cuerpo.getDouble("longitud"), 1e-9)
        assertEquals("Talca", cuerpo.getString("comunaApp"))
        assertEquals("Maule", cuerpo.getString("comunaReal"))
        assertEquals("El borde pasa al otro lado del estero", cuerpo.getString("descripcion"))
        assertEquals("Región del Maule", cuerpo.getString("region"))
    }

    @Test
    fun unComentarioVacioNoSeEnvia() {
        abrir("Comentar")

        regla.onNodeWithText("Enviar").performClick()

        regla.onNodeWithText("Escribe tu comentario antes de enviarlo.").assertExists()
        assertTrue(ServidorStub.recibidos("/api/comentario.php").isEmpty())
    }

    private fun abrir(palabra: String) = regla.onNodeWithText(palabra).performClick()

    private fun tocar(texto: String) {
        // performScrollTo comes first so that rows starting off screen can still be tapped, and
        // waitForIdle lets the click's effects settle before the next assertion.
        regla.onNodeWithText(texto).performScrollTo().performClick()
        regla.waitForIdle()
    }

    // Generous: the first test of a JVM reads the bundled maps cold, which takes many seconds.
    // The main looper is idled while polling: a view model that resumes there after a load would
    // otherwise wait for as long as the rule's waitUntil spins.
    private fun esperar(condicion: () -> Boolean) = com.elritia.terralis.ui.esperar(60_000, condicion)

    /**
     * Polls the semantics tree for up to 20 s. fetchSemanticsNodes returns an empty list rather
     * than failing while the text is missing.
     */
    private fun esperarTexto(texto: String) =
        regla.waitUntil(20_000) { regla.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }
}
