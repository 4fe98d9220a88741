package com.elritia.terralis.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import com.elritia.terralis.data.MapaBase
import com.elritia.terralis.data.Preferencias
import com.elritia.terralis.data.RepositorioComunas
import com.elritia.terralis.domain.AnalizadorPosicion
import com.elritia.terralis.domain.Coordenada
import com.elritia.terralis.domain.MotorAlertas
import com.elritia.terralis.domain.Posicion
import com.elritia.terralis.domain.Ubicacion
import com.elritia.terralis.notify.Notificaciones
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Servicio en primer plano que sigue la ubicación: recibe las posiciones del GPS, las
 * filtra, las analiza contra las divisiones y el mapa base, publica cada [Ubicacion] en
 * [EstadoSeguimiento] y da los avisos de [MotorAlertas].
 *
 * Se arranca con [iniciar] y se para con [detener]; solo estas dos anotan en
 * [Preferencias.seguimientoActivo] si el seguimiento está puesto.
 */
class ServicioUbicacion : Service() {

    // Geometry work stays off the main thread; one consumer keeps the fixes in order, since the
    // filter, the analyser and the alert engine each remember the previous fix.
    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Conflated: if the analysis falls behind, only the newest fix matters for "where am I".
    private val lecturas = Channel<Posicion>(Channel.CONFLATED)

    private lateinit var gestor: LocationManager
    private lateinit var preferencias: Preferencias
    private lateinit var vigilante: VigilanteSatelites

    private val filtro = FiltroMovimiento()
    private val motor = MotorAlertas()
    private var analizador: AnalizadorPosicion? = null
    private var repositorioAnalizado: RepositorioComunas? = null
    private var mapaAnalizado: MapaBase? = null

    // Written by the consumer and read by onStartCommand on the main thread.
    @Volatile
    private var textoServicio = TEXTO_INICIAL

    // LocationListenerCompat supplies the provider callbacks that are abstract before Android 11,
    // so the system calling them there does not crash.
    private val escucha = LocationListenerCompat { location -> lecturas.trySend(posicionDe(location)) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        gestor = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        preferencias = Preferencias(this)
        vigilante = VigilanteSatelites(this)
        Notificaciones.crearCanales(this)
        ambito.launch {
            RepositorioComunas.obtener(this@ServicioUbicacion)
            EstadoSeguimiento.marcarCargandoMapa(false)
            for (cruda in lecturas) procesar(cruda)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A location foreground service without the permission is refused by Android 14+.
        if (!hayPermisoUbicacion(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        ServiceCompat.startForeground(
            this,
            Notificaciones.ID_SERVICIO,
            Notificaciones.notificacionServicio(this, textoServicio),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
        EstadoSeguimiento.marcarActivo(true)
        vigilante.iniciar()
        // Every start asks again, so a second iniciar after airplane mode changes the interval.
        pedirActualizaciones()
        // Not sticky: resuming is the screen's job (reanudarSiCorresponde). A system restart would
        // track in the background even with background mode off.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        gestor.removeUpdates(escucha)
        vigilante.detener()
        ambito.cancel()
        // Preferencias.seguimientoActivo is left alone: the screen also stops the service when it
        // goes away without background mode, and must find tracking on to resume it.
        EstadoSeguimiento.marcarActivo(false)
        super.onDestroy()
    }

    // onStartCommand checks the permission just before calling this.
    @SuppressLint("MissingPermission")
    private fun pedirActualizaciones() {
        val modoAvion = preferencias.modoAvion
        // The same listener replaces its earlier request instead of adding a second one.
        gestor.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            if (modoAvion) INTERVALO_AVION_MS else INTERVALO_MS,
            if (modoAvion) DISTANCIA_MINIMA_AVION_M else DISTANCIA_MINIMA_M,
            escucha,
            Looper.getMainLooper(),
        )
    }

    private suspend fun procesar(cruda: Posicion) {
        // Settings are read on every fix, so a change on the screen applies from the next one.
        val modoAvion = preferencias.modoAvion
        filtro.modoAvion = modoAvion
        val posicion = filtro.filtrar(cruda) ?: return
        preferencias.ultimaPosicion = Coordenada(posicion.latitud, posicion.longitud)
        preferencias.ultimoEngancheMs = posicion.momento

        val analizadorVigente = analizadorPara(posicion)
        analizadorVigente.modoAvion = modoAvion
        val ubicacion = analizadorVigente.analizar(posicion)
        EstadoSeguimiento.publicarUbicacion(ubicacion)
        actualizarNotificacion(ubicacion)
        avisar(ubicacion, modoAvion)
    }

    /**
     * El analizador sobre las divisiones y el mapa base vigentes, con el mapa cargado
     * alrededor de la posición y ampliado si esta entra en una zona instalada sin leer.
     */
    private suspend fun analizadorPara(posicion: Posicion): AnalizadorPosicion {
        val repositorio = RepositorioComunas.obtener(this)
        MapaBase.obtener(this, Coordenada(posicion.latitud, posicion.longitud))
        MapaBase.asegurarZona(this, posicion.latitud, posicion.longitud)
        val mapa = MapaBase.actual
        val vigente = analizador
        if (vigente != null && repositorio === repositorioAnalizado && mapa === mapaAnalizado) {
            return vigente
        }
        // A reload of the maps replaces these objects, and the analyser keeps the ones it was
        // built with, so a new one is built over the new maps.
        repositorioAnalizado = repositorio
        mapaAnalizado = mapa
        return AnalizadorPosicion(repositorio, mapa).also { analizador = it }
    }

    private fun actualizarNotificacion(ubicacion: Ubicacion) {
        val texto = ubicacion.comuna?.let { "${it.nombre} · ${it.region}" } ?: ubicacion.region
        // Reposted only when the division changes, not on every fix.
        if (texto == textoServicio) return
        textoServicio = texto
        Notificaciones.actualizarServicio(this, texto)
    }

    private fun avisar(ubicacion: Ubicacion, modoAvion: Boolean) {
        motor.modoAvion = modoAvion
        motor.umbralM = preferencias.umbralM
        motor.destino = preferencias.destino
        // The engine runs even with alerts off, so turning them back on does not replay changes
        // that are long past.
        val alertas = motor.evaluar(ubicacion)
        if (!preferencias.avisosActivos) return
        for (alerta in alertas) {
            EstadoSeguimiento.publicarAlerta(alerta)
            Notificaciones.mostrarAlerta(this, alerta)
        }
    }

    private fun posicionDe(location: Location) = Posicion(
        latitud = location.latitude,
        longitud = location.longitude,
        precisionM = location.accuracy,
        rumboGrados = if (location.hasBearing()) location.bearing else null,
        velocidadMs = if (location.hasSpeed()) location.speed else null,
        altitudM = if (location.hasAltitude()) location.altitude else null,
        momento = location.time,
    )

    companion object {
        private const val TEXTO_INICIAL = "Buscando tu posición…"

        /** Cada cuánto se pide una posición en tierra, y desde cuántos metros de avance. */
        private const val INTERVALO_MS = 2_000L
        private const val DISTANCIA_MINIMA_M = 5f

        /**
         * En avión se pide más a menudo y sin avance mínimo: a esa velocidad un borde pasa en
         * segundos, y FiltroMovimiento solo juzga saltos en huecos de menos de 8 s.
         */
        private const val INTERVALO_AVION_MS = 1_000L
        private const val DISTANCIA_MINIMA_AVION_M = 0f

        /**
         * Arranca el seguimiento en primer plano y anota que está puesto. Si ya corre, vuelve
         * a leer los ajustes. Sin permiso de ubicación no hace nada.
         */
        fun iniciar(context: Context) {
            if (!hayPermisoUbicacion(context)) return
            Preferencias(context).seguimientoActivo = true
            ContextCompat.startForegroundService(context, Intent(context, ServicioUbicacion::class.java))
        }

        /** Para el seguimiento y anota que el usuario lo quitó. */
        fun detener(context: Context) {
            Preferencias(context).seguimientoActivo = false
            context.stopService(Intent(context, ServicioUbicacion::class.java))
        }

        /** Permiso de ubicación precisa o aproximada concedido. */
        fun hayPermisoUbicacion(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }
}
