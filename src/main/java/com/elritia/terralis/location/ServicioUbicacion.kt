package com.elritia.terralis.location

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Servicio en primer plano que sigue la ubicación. */
class ServicioUbicacion : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun iniciar(context: Context) { TODO() }
        fun detener(context: Context) { TODO() }
        fun hayPermisoUbicacion(context: Context): Boolean = TODO()
    }
}
