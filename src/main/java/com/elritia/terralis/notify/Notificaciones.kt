package com.elritia.terralis.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.elritia.terralis.R
import com.elritia.terralis.domain.Alerta
import com.elritia.terralis.domain.TipoAlerta

/**
 * Canales y construcción de notificaciones centralizadas. Mantenerlas en un único sitio
 * evita textos/identificadores duplicados entre el servicio en primer plano y las alertas de paso.
 *
 * Los avisos usan **identificadores estables por tipo** (uno para los de paso y otro para los
 * persistentes): un aviso nuevo del mismo tipo reemplaza al anterior y `retirar` lo cancela.
 */
internal object Notificaciones {
    // Canales separados porque en Android 8+ sus propiedades (importancia, vibración, visibilidad)
    // son del canal, no de cada aviso. Así: el servicio discreto y el aviso de paso vibrando.
    const val CANAL_SEGUIMIENTO = "seguimiento"
    const val CANAL_AVISOS = "avisos_limite"

    /** Identificador fijo de la notificación del servicio en primer plano (distinto de los de paso). */
    const val ID_SERVICIO = 1

    /** Crea los dos canales (idempotente). */
    fun crearCanales(context: Context) {
        val gestor = context.getSystemService(NotificationManager::class.java) ?: return
        // Once a channel exists, later calls only update its name and description. Importance and
        // vibration keep their first values.
        gestor.createNotificationChannel(
            NotificationChannel(
                CANAL_SEGUIMIENTO,
                "Seguimiento en curso",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Aviso permanente mientras la app sigue tu ubicación."
                setShowBadge(false)
            },
        )
        gestor.createNotificationChannel(
            NotificationChannel(
                CANAL_AVISOS,
                "Avisos de límite",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Te avisa cuando te acercas al límite de una comuna o cambias de comuna."
                enableVibration(true)
            },
        )
    }

    /** Notificación discreta del servicio en primer plano (cambia de texto a medida que avanza). */
    fun notificacionServicio(context: Context, texto: String): Notification =
        NotificationCompat.Builder(context, CANAL_SEGUIMIENTO)
            .setContentTitle("Terralis")
            .setContentText(texto)
            .setSmallIcon(R.drawable.ic_notificacion)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(intentAbrirApp(context))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    /** Actualiza el texto de la notificación del servicio (si se tiene permiso de notificaciones). */
    fun actualizarServicio(context: Context, texto: String) {
        if (!puedeNotificar(context)) return
        NotificationManagerCompat.from(context).notify(ID_SERVICIO, notificacionServicio(context, texto))
    }

    /** Emite o retira un aviso según sea un cambio (aviso) o un retorno (retirar). */
    fun mostrarAlerta(context: Context, alerta: Alerta) {
        // Ids are 50 + ordinal for persistent notices and 100 + ordinal for transient ones, so
        // ordinal 3 gives 53 or 103. The two ranges stay apart, and clear of ID_SERVICIO, while
        // TipoAlerta has fewer than 50 entries. Reordering TipoAlerta changes the ids.
        val gestor = NotificationManagerCompat.from(context)

        // Persistentes: identificador propio por tipo → hay un aviso vivo por corrección activa, a
        // la vista mientras dura (no se apilan).
        val id = if (alerta.persistente) idPersistente(alerta.tipo) else idDePaso(alerta.tipo)

        // Retorno / saneamiento: retira el aviso de ese tipo y termina.
        if (alerta.retirar) {
            // Removal runs before the permission check, so it works even without permission. The
            // id comes from the persistente flag, so a removal must carry the same flag as the
            // notice it clears.
            gestor.cancel(id)
            return
        }
        // Without permission the alert neither shows nor vibrates, because this check comes before
        // vibrar.
        if (!puedeNotificar(context)) return

        // This vibration runs on every call that has vibrar set, regardless of setOnlyAlertOnce,
        // because it does not go through the notification.
        if (alerta.vibrar) vibrar(context)

        val builder = NotificationCompat.Builder(context, CANAL_AVISOS)
            .setContentTitle(alerta.titulo)
            .setContentText(alerta.detalle)
            .setStyle(NotificationCompat.BigTextStyle().bigText(alerta.detalle))
            .setSmallIcon(R.drawable.ic_notificacion)
            .setAutoCancel(!alerta.persistente)            // los de paso se cierran al tocarlos
            .setOngoing(alerta.persistente)                // a la vista, no deslizable mientras persiste
            .setOnlyAlertOnce(alerta.persistente)          // una sola vibración/sonido al activarse
            .setContentIntent(intentAbrirApp(context))
            .setPriority(prioridad(alerta.tipo))
            .setCategory(NotificationCompat.CATEGORY_NAVIGATION)

        // 180 000 ms is three minutes. Persistent notices get no timeout and stay until removed.
        if (!alerta.persistente) builder.setTimeoutAfter(DURACION_AVISO_DE_PASO_MS) // vida acotada
        // It uses the same id as the earlier notice of this type, so it replaces that notice
        // instead of stacking.
        gestor.notify(id, builder.build())
    }

    /** Un identificador por tipo (derivado del ordinal) para sus avisos de paso efímeros. */
    private fun idDePaso(tipo: TipoAlerta): Int = 100 + tipo.ordinal

    /** Un identificador distinto por tipo para su aviso persistente (apilables entre sí). */
    private fun idPersistente(tipo: TipoAlerta): Int = 50 + tipo.ordinal

    /**
     * Vibra con un patrón corto: dos pulsos de 90 ms separados por una pausa de 120 ms.
     * Si el aparato no tiene motor de vibración, no hace nada.
     */
    private fun vibrar(context: Context) {
        val vibrador: Vibrator? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Vibrator::class.java)
            }
        if (vibrador == null || !vibrador.hasVibrator()) return
        // espera, pulso, pausa, pulso.
        val patron = longArrayOf(0L, 90L, 120L, 90L)
        // Timings alternate off and on, starting with off, so the pattern lasts 0 + 90 + 120 + 90
        // = 300 ms.
        vibrador.vibrate(VibrationEffect.createWaveform(patron, -1)) // -1 = sin repetir
    }

    /**
     * This priority only matters below Android 8. From Android 8 on, the channel importance
     * decides.
     */
    private fun prioridad(tipo: TipoAlerta): Int = when (tipo) {
        TipoAlerta.CAMBIO_DE_PAIS,
        TipoAlerta.FRONTERA_ADELANTE,
        TipoAlerta.CERCA_DEL_LIMITE,
        TipoAlerta.LIMITE_MULTIPLE,
        -> NotificationCompat.PRIORITY_HIGH
        else -> NotificationCompat.PRIORITY_DEFAULT
    }

    /** Intent para abrir la app al tocar la notificación (por nombre de clase). */
    private fun intentAbrirApp(context: Context): PendingIntent {
        // The string must match the activity's full class name, and the compiler does not catch a
        // rename.
        val intent = Intent().setClassName(context, "com.elritia.terralis.ui.MainActivity")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 on every call means one shared PendingIntent, which FLAG_UPDATE_CURRENT
        // refreshes. Android 12+ requires the mutability flag.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** Las notificaciones solo se muestran si hay permiso (Android 13+); en versiones previas, sí. */
    fun puedeNotificar(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    // Tres minutos: vida del aviso de paso.
    private const val DURACION_AVISO_DE_PASO_MS = 180_000L
}
