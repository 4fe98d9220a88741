/*
 * Tests MainActivity directly: the splash timing, closing, the permission requests, the intents
 * for battery, sharing and the web, and how tracking follows permissions and the activity's
 * lifecycle. Robolectric's shadows record permission requests, started activities and started or
 * stopped services, so each test asserts on what was asked of the system rather than on its
 * effect. After each test the shared tracking state is set back to inactive.
 */
package com.elritia.terralis.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.elritia.terralis.data.Preferencias
import com.elritia.terralis.location.EstadoSeguimiento
import com.elritia.terralis.location.ServicioUbicacion
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val regla = reglaMainActivity()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun soltarElSeguimiento() {
        // EstadoSeguimiento is a process-wide object: leave it as the next test expects it.
        EstadoSeguimiento.marcarActivo(false)
    }

    @Test
    fun arrancaConLaPantallaDeInicioYLuegoMuestraLaPrincipal() {
        // With auto-advance off, the splash stays on screen until the test itself moves the clock
        // by DURACION_INICIO_MS, which makes the timing deterministic.
        regla.mainClock.autoAdvance = false
        regla.onNodeWithText("¿Dónde estoy?").assertExists()

        regla.mainClock.advanceTimeBy(DURACION_INICIO_MS)

        regla.onNodeWithText("¿Dónde estoy?").assertDoesNotExist()
    }

    @Test
    fun alCerrarTerminaLaActividad() {
        regla.activity.cerrarApp()

        assertTrue(regla.activity.isFinishing)
    }

    @Test
    fun lasAccionesDePermisoPidenUbicacionNotificacionesYSegundoPlano() {
        val actividad = shadowOf(regla.activity)

        regla.activity.pedirPermisoUbicacion()
        // The location request also asks for notifications in the same call, in this order.
        assertEquals(
            listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS,
            ),
            actividad.lastRequestedPermission.requestedPermissions.toList(),
        )

        regla.activity.pedirPermisoSegundoPlano()
        // Background location goes in a separate request of its own.
        assertEquals(
            listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            actividad.lastRequestedPermission.requestedPermissions.toList(),
        )
    }

    @Test
    fun lasAccionesDeIntentAbrenBateriaCompartirYWeb() {
        val actividad = shadowOf(regla.activity)

        regla.activity.pedirExencionBateria()
        val bateria = actividad.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, bateria.action)
        // The battery exemption request names the app's own package in its data URI.
        assertEquals(Uri.parse("package:com.elritia.terralis"), bateria.data)

        regla.activity.compartirPuntos()
        val selector = actividad.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, selector.action)
        @Suppress("DEPRECATION")
        val envio = selector.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        // The shared text is checked only for containing FeatureCollection, that is, that the
        // points are exported as GeoJSON.
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT)!!.contains("FeatureCollection"))

        regla.activity.abrirWebAutor()
        val web = actividad.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://autor.example/", web.dataString)
    }

    @Test
    fun permitirLaUbicacionEmpiezaElSeguimiento() {
        regla.activity.pedirPermisoUbicacion()
        val peticion = shadowOf(regla.activity).lastRequestedPermission
        // Granting the permissions on the shadow application before the callback makes the
        // activity's own permission check agree with the results passed in.
        shadowOf(app).grantPermissions(*peticion.requestedPermissions)

        // The callback is invoked by hand with every result granted, as the system would do after
        // the user accepts.
        regla.activity.onRequestPermissionsResult(
            peticion.requestCode,
            peticion.requestedPermissions,
            IntArray(peticion.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )

        assertTrue(regla.activity.permisoUbicacion)
        assertEquals(ServicioUbicacion::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun sinSegundoPlanoElSeguimientoParaAlSalirYSeReanudaAlVolver() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With background mode off and tracking on, leaving the screen must stop the service and
        // coming back must start it again.
        Preferencias(app).apply { segundoPlanoActivo = false; seguimientoActivo = true }
        EstadoSeguimiento.marcarActivo(true)
        // Cleared so that the later nextStartedService sees only the start triggered by resuming.
        shadowOf(app).clearStartedServices()

        // Moving to CREATED takes the activity through onPause and onStop, as leaving the screen
        // does.
        regla.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(ServicioUbicacion::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // The stopped service's onDestroy marks tracking inactive; this stands in for it.
        EstadoSeguimiento.marcarActivo(false)
        regla.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(ServicioUbicacion::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
