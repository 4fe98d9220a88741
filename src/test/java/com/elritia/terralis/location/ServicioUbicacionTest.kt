package com.elritia.terralis.location

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.elritia.terralis.data.Preferencias
import com.elritia.terralis.notify.Notificaciones
import com.elritia.terralis.ui.MapaViewModel
import com.elritia.terralis.ui.esperar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ServicioUbicacionTest {

    private val app = RuntimeEnvironment.getApplication()
    private val gestor = app.getSystemService(LocationManager::class.java)

    @Before
    fun reiniciarEstado() {
        // EstadoSeguimiento is a process-wide object that outlives each test.
        EstadoSeguimiento.marcarActivo(false)
    }

    @Test
    fun alCruzarDeTalcaAMauleSePublicaLaComunaYSeAvisa() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        MapaViewModel(app).iniciarSeguimiento()
        arrancarServicioPedido()

        val ultimoMomento = recorrerDeTalcaAMaule(desde = 1_000_000_000_000L)

        assertEquals("Maule", EstadoSeguimiento.ubicacion.value?.comuna?.nombre)
        val titulos = alertasNotificadas().map { it.extras.getString(Notification.EXTRA_TITLE) }
        assertTrue(titulos.toString(), "Entrando a Maule" in titulos)
        val servicio = notificaciones().getNotification(Notificaciones.ID_SERVICIO)
        assertEquals("Maule · Región del Maule", servicio.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(ultimoMomento, Preferencias(app).ultimoEngancheMs)
    }

    @Test
    fun sinPermisoDeUbicacionNoArrancaNada() {
        MapaViewModel(app).iniciarSeguimiento()
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(Preferencias(app).seguimientoActivo)

        // A start that reaches the service anyway stops it before it asks the GPS for anything.
        val servicio = Robolectric.buildService(ServicioUbicacion::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(servicio).isStoppedBySelf)
        assertTrue(shadowOf(gestor).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        assertFalse(EstadoSeguimiento.activo.value)
    }

    @Test
    fun conLosAvisosApagadosNoSeNotificaNingunAviso() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        Preferencias(app).avisosActivos = false
        ServicioUbicacion.iniciar(app)
        arrancarServicioPedido()

        recorrerDeTalcaAMaule(desde = 2_000_000_000_000L)

        assertEquals("Maule", EstadoSeguimiento.ubicacion.value?.comuna?.nombre)
        assertTrue(alertasNotificadas().isEmpty())
    }

    @Test
    fun detenerQuitaLasActualizacionesYAnotaElSeguimientoApagado() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ServicioUbicacion.iniciar(app)
        val primero = arrancarServicioPedido()
        assertTrue(EstadoSeguimiento.activo.value)
        assertEquals(1, shadowOf(gestor).getLocationRequests(LocationManager.GPS_PROVIDER).size)

        // The screen stops the service itself when it leaves with background mode off; tracking
        // stays on in the preferences so that it resumes on return.
        app.stopService(Intent(app, ServicioUbicacion::class.java))
        primero.destroy()
        assertFalse(EstadoSeguimiento.activo.value)
        assertTrue(Preferencias(app).seguimientoActivo)
        MapaViewModel(app).reanudarSiCorresponde()
        val segundo = arrancarServicioPedido()

        ServicioUbicacion.detener(app)
        assertEquals(ServicioUbicacion::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        segundo.destroy()
        assertTrue(shadowOf(gestor).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        assertFalse(EstadoSeguimiento.activo.value)
        assertFalse(Preferencias(app).seguimientoActivo)
    }

    /** Arranca el servicio que pidió la app, como lo haría el sistema. */
    private fun arrancarServicioPedido(): ServiceController<ServicioUbicacion> {
        val pedido = shadowOf(app).nextStartedService
        assertEquals(ServicioUbicacion::class.java.name, pedido.component?.className)
        return Robolectric.buildService(ServicioUbicacion::class.java, pedido).create().startCommand(0, 1)
    }

    /**
     * Baja por la longitud -71.7 cruzando el límite Talca–Maule (latitud -35.47) a 12,5 m/s,
     * con una posición de 5 m de precisión cada 12 s, y devuelve el momento de la última.
     */
    private fun recorrerDeTalcaAMaule(desde: Long): Long {
        val metrosAlNorteDelLimite = listOf(675, 525, 375, 225, 75, -75, -225)
        var momento = desde
        metrosAlNorteDelLimite.forEachIndexed { i, metros ->
            momento = desde + i * 12_000L
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -35.47 + metros / 110_960.0
                longitude = -71.7
                accuracy = 5f
                speed = 12.5f
                bearing = 180f
                time = momento
                // The shadow spaces deliveries by this clock, as the system does.
                elapsedRealtimeNanos = i * 12_000_000_000L
            }
            shadowOf(gestor).simulateLocation(fix)
            // Fixes are processed in order, so once the fix after the crossing is published, the
            // crossing's alerts have already been given.
            esperarUbicacionDe(momento)
        }
        return momento
    }

    // The GPS listener runs on the main looper; the analysis runs on a background thread.
    private fun esperarUbicacionDe(momento: Long) =
        esperar { EstadoSeguimiento.ubicacion.value?.posicion?.momento == momento }

    private fun notificaciones() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun alertasNotificadas() =
        notificaciones().allNotifications.filter { it.channelId == Notificaciones.CANAL_AVISOS }
}
