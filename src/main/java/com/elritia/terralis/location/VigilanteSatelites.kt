package com.elritia.terralis.location

import android.content.Context
import android.location.GnssStatus
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Cuenta los satélites y cómo de fuertes llegan, para la ventanilla.
 */
class VigilanteSatelites(context: Context) {

    private val contexto = context.applicationContext
    /**
     * as? yields null when the service is missing; then iniciar and detener do nothing.
     */
    private val gestor = contexto.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    private var escuchando = false

    private val escucha = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            var alcance = 0
            var utiles = 0
            var mejor = 0f
            for (i in 0 until status.satelliteCount) {
                val db = status.getCn0DbHz(i)
                // Las señales más débiles que el umbral no cuentan como visibles.
                if (db < FUERZA_MINIMA_DB) continue
                alcance++
                if (db > mejor) mejor = db
                if (status.usedInFix(i)) utiles++
            }
            EstadoSeguimiento.publicarSenal(
                SenalSatelites(
                    midiendo = true,
                    aLaVista = alcance,
                    enUso = utiles,
                    mejorFuerza = mejor,
                    momento = System.currentTimeMillis(),
                ),
            )
        }

        // Publishes the default state, so midiendo turns false.
        override fun onStopped() {
            EstadoSeguimiento.publicarSenal(SenalSatelites())
        }
    }

    /** Empieza a contar. Sin permiso, o si el teléfono no lo admite, no hace nada. */
    fun iniciar() {
        val gestor = gestor ?: return
        // Prevents registering the same callback twice.
        if (escuchando) return
        if (!ServicioUbicacion.hayPermisoUbicacion(contexto)) return
        escuchando = try {
            // Callbacks arrive on the main thread. A false result or a caught exception leaves
            // escuchando false, so a later iniciar can retry.
            gestor.registerGnssStatusCallback(escucha, Handler(Looper.getMainLooper()))
        } catch (t: Throwable) {
            Log.w(TAG, "Este teléfono no informa del estado de los satélites", t)
            false
        }
    }

    fun detener() {
        val gestor = gestor ?: return
        if (!escuchando) return
        // A failing unregister still lets the state reset below.
        runCatching { gestor.unregisterGnssStatusCallback(escucha) }
        escuchando = false
        // Resets the published signal so the window shows that nothing is being measured.
        EstadoSeguimiento.publicarSenal(SenalSatelites())
    }

    private companion object {
        const val TAG = "VigilanteSatelites"

        /** Por debajo de esta fuerza (dB-Hz) un satélite no cuenta como visible. */
        const val FUERZA_MINIMA_DB = 18f
    }
}
