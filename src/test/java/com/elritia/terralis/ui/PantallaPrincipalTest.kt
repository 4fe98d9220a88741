/*
 * Drives MainActivity through the Compose rule by publishing fixes and alerts into
 * EstadoSeguimiento and then waiting for the texts they should produce. Each fix is built by
 * AnalizadorPosicion over the bundled divisions, so the panel shows the names the analyser finds
 * for that point. Delivery is asynchronous, so every check polls for a text before asserting on
 * it. After each test the tracking flag, the alert and the fix are reset, so the next test starts
 * with nothing published.
 */
package com.elritia.terralis.ui

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.elritia.terralis.data.RepositorioComunas
import com.elritia.terralis.domain.Alerta
import com.elritia.terralis.domain.AnalizadorPosicion
import com.elritia.terralis.domain.Posicion
import com.elritia.terralis.domain.TipoAlerta
import com.elritia.terralis.domain.Ubicacion
import com.elritia.terralis.location.EstadoSeguimiento
import com.elritia.terralis.location.ServicioUbicacion
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PantallaPrincipalTest {

    @get:Rule
    val regla = reglaMainActivity()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun olvidarLoPublicado() {
        // EstadoSeguimiento is a process-wide object shared with the other test classes.
        EstadoSeguimiento.marcarActivo(false)
        // Publishing a withdrawal replaces any alert the flow would replay to the next test's
        // screen; a withdrawal shows no banner.
        EstadoSeguimiento.publicarAlerta(Alerta.retirada(TipoAlerta.ENTRANDO))
        // Clears the fix, so the next test starts with no position.
        olvidarLaUbicacion()
    }

    @Test
    fun elPanelNombraLaComunaDelFixYSinComunaFueraDelMapa() {
        // obtener is a suspend call; the test loads the repository only to take Talca's centre,
        // which is a point inside that division.
        val repositorio = runBlocking { RepositorioComunas.obtener(app) }
        val talca = repositorio.comunas.first { it.nombre == "Talca" }.centro

        EstadoSeguimiento.publicarUbicacion(ubicacionEn(talca.latitud, talca.longitud))
        esperarTexto("Talca")
        regla.onNodeWithText("Provincia de Talca").assertExists()
        // The region appears inside a longer line of text, so a substring match is used.
        regla.onNodeWithText("Región del Maule", substring = true).assertExists()

        // Santiago, north of the bundled region.
        EstadoSeguimiento.publicarUbicacion(ubicacionEn(-33.45, -70.65))
        esperarTexto("Sin comuna reconocida en este punto")
    }

    @Test
    fun elRumboSeNombraPorElPuntoCardinalMasCercano() {
        // 350° is 10° west of north: nearer N than NO.
        EstadoSeguimiento.publicarUbicacion(ubicacionEn(-35.43, -71.66, rumboGrados = 350f))
        // The fix leaves the other two fields null, so they show as dashes and only the bearing is
        // named.
        esperarTexto("— · rumbo N · altitud —")
    }

    @Test
    fun empezarYDetenerLleganAlServicio() {
        // Without the permission the control asks for it and starts nothing.
        regla.onNodeWithText("Empezar a seguir").performClick()
        // A permission request was recorded and no service start was, so the click only asked for
        // the permission.
        assertNotNull(shadowOf(regla.activity).lastRequestedPermission)
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The activity rereads its permissions on resume.
        regla.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        regla.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        regla.onNodeWithText("Empezar a seguir").performClick()
        // nextStartedService removes the start from Robolectric's queue; its component names the
        // service that was asked to start.
        assertEquals(ServicioUbicacion::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Robolectric records the start without running the service, which would mark itself active.
        EstadoSeguimiento.marcarActivo(true)
        regla.onNodeWithText("Dejar de seguir").performClick()
        // With tracking marked active, the same control stops the service instead.
        assertEquals(ServicioUbicacion::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun unAvisoSeMuestraComoBandaYSeDescarta() {
        EstadoSeguimiento.publicarAlerta(Alerta(TipoAlerta.ENTRANDO, "Entrando a Maule", "Dejaste Talca"))
        esperarTexto("Entrando a Maule")
        regla.onNodeWithText("Dejaste Talca").assertExists()

        // Dismissing the banner removes it from the screen.
        regla.onNodeWithContentDescription("Descartar aviso").performClick()

        regla.onNodeWithText("Entrando a Maule").assertDoesNotExist()
    }

    @Test
    fun unFixViejoTraeLaTarjetaDeSenal() {
        // The signal card only comes up while tracking is active, here with a fix that is a minute
        // old.
        EstadoSeguimiento.marcarActivo(true)
        EstadoSeguimiento.publicarUbicacion(ubicacionEn(-35.43, -71.66, haceMs = 60_000))
        regla.waitForIdle()
        regla.onNodeWithText("Se perdió la señal del GPS").assertDoesNotExist()

        // Only advancing the Compose test clock past ESPERA_AVISO_SENAL_MS brings the card up.
        regla.mainClock.advanceTimeBy(ESPERA_AVISO_SENAL_MS + 1_000)

        regla.onNodeWithText("Se perdió la señal del GPS").assertExists()
        regla.onNodeWithContentDescription("Cerrar").performClick()
        regla.onNodeWithText("Se perdió la señal del GPS").assertDoesNotExist()
    }

    /**
     * Accuracy is fixed at 5 m and the timestamp is set haceMs before now; AnalizadorPosicion
     * turns the point into an Ubicacion with its division.
     */
    private fun ubicacionEn(latitud: Double, longitud: Double, haceMs: Long = 0, rumboGrados: Float? = null): Ubicacion {
        val repositorio = runBlocking { RepositorioComunas.obtener(app) }
        val posicion = Posicion(latitud, longitud, 5f, rumboGrados, null, null, System.currentTimeMillis() - haceMs)
        return AnalizadorPosicion(repositorio).analizar(posicion)
    }

    /**
     * onAllNodesWithText returns an empty list when nothing matches, so each poll waits instead of
     * failing, for up to 10 seconds.
     */
    private fun esperarTexto(texto: String) =
        regla.waitUntil(10_000) { regla.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }
}
