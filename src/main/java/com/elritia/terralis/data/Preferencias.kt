/*
 * Keeps the user's settings and a little session state in the private SharedPreferences file
 * "ajustes", exposing each value as a read-write property. Each getter reads its key directly, and
 * each setter writes it with apply(). Simple settings fall back to fixed defaults when their key
 * is absent. The destination and the last position are spread over several float keys and read
 * back as null when a required key is missing, so callers can clear them by assigning null.
 */
package com.elritia.terralis.data

import android.content.Context
import com.elritia.terralis.domain.Coordenada
import com.elritia.terralis.domain.Destino
import com.elritia.terralis.domain.IconoUsuario

/**
 * Preferencias del usuario y estado mínimo de la sesión, persistidos en
 * SharedPreferences.
 */
class Preferencias(context: Context) {

    /**
     * Using the application context means a long-lived Preferencias never holds on to the Activity
     * or Service that created it.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("ajustes", Context.MODE_PRIVATE)

    /** Umbral en metros. */
    var umbralM: Double
        get() = prefs.getFloat(CLAVE_UMBRAL, 300f).toDouble()
        set(v) = prefs.edit().putFloat(CLAVE_UMBRAL, v.toFloat()).apply()

    /** Icono del usuario sobre el mapa. */
    var icono: IconoUsuario
        get() = runCatching {
            // valueOf throws for a stored name that is not a constant of IconoUsuario, and
            // runCatching turns that into TRIANGULO; a missing key also ends up as TRIANGULO.
            IconoUsuario.valueOf(prefs.getString(CLAVE_ICONO, null) ?: "TRIANGULO")
        }.getOrDefault(IconoUsuario.TRIANGULO)
        set(v) = prefs.edit().putString(CLAVE_ICONO, v.name).apply()

    /** Avisos activos. */
    var avisosActivos: Boolean
        get() = prefs.getBoolean(CLAVE_AVISOS, true)
        set(v) = prefs.edit().putBoolean(CLAVE_AVISOS, v).apply()

    /** Estadísticas activas. */
    var estadisticasActivas: Boolean
        get() = prefs.getBoolean(CLAVE_ESTADISTICAS, true)
        set(v) = prefs.edit().putBoolean(CLAVE_ESTADISTICAS, v).apply()

    /** Modo avión. */
    var modoAvion: Boolean
        get() = prefs.getBoolean(CLAVE_MODO_AVION, false)
        set(v) = prefs.edit().putBoolean(CLAVE_MODO_AVION, v).apply()

    /** Instante del último enganche, en milisegundos. */
    var ultimoEngancheMs: Long
        get() = prefs.getLong(CLAVE_ULTIMO_ENGANCHE, 0L)
        set(v) = prefs.edit().putLong(CLAVE_ULTIMO_ENGANCHE, v).apply()

    /** Seguimiento del usuario sobre el mapa. */
    var seguimientoActivo: Boolean
        get() = prefs.getBoolean(CLAVE_SEGUIMIENTO, false)
        set(v) = prefs.edit().putBoolean(CLAVE_SEGUIMIENTO, v).apply()

    /** Funcionamiento en segundo plano activo. */
    var segundoPlanoActivo: Boolean
        get() = prefs.getBoolean(CLAVE_SEGUNDO_PLANO, true)
        set(v) = prefs.edit().putBoolean(CLAVE_SEGUNDO_PLANO, v).apply()

    /** Mostrar nombres. */
    var mostrarNombres: Boolean
        get() = prefs.getBoolean(CLAVE_NOMBRES, true)
        set(v) = prefs.edit().putBoolean(CLAVE_NOMBRES, v).apply()

    /**
     * Destino marcado por el usuario, `null` si no hay uno activo.
     */
    var destino: Destino?
        get() {
            // The name key marks whether a destination exists, so stray coordinate keys without a
            // name still read as no destination.
            val nombre = prefs.getString(CLAVE_DESTINO_NOMBRE, null) ?: return null
            // getFloat cannot report a missing key, so NaN is used as the default and checked
            // below to detect absence.
            val latitud = prefs.getFloat(CLAVE_DESTINO_LAT, Float.NaN).toDouble()
            val longitud = prefs.getFloat(CLAVE_DESTINO_LON, Float.NaN).toDouble()
            if (latitud.isNaN() || longitud.isNaN()) return null
            // A destination saved without a radius reads back with RADIO_DESTINO_POR_DEFECTO, 1000
            // metres.
            return Destino(
                nombre = nombre,
                latitud = latitud,
                longitud = longitud,
                radioAvisoM = prefs.getFloat(CLAVE_DESTINO_RADIO, RADIO_DESTINO_POR_DEFECTO).toDouble(),
            )
        }
        set(v) {
            // All four keys go through one editor, so this setter commits them together and never
            // leaves a half-written destination.
            prefs.edit().apply {
                if (v == null) {
                    remove(CLAVE_DESTINO_NOMBRE)
                    remove(CLAVE_DESTINO_LAT)
                    remove(CLAVE_DESTINO_LON)
                    remove(CLAVE_DESTINO_RADIO)
                } else {
                    putString(CLAVE_DESTINO_NOMBRE, v.nombre)
                    // Coordinates are stored as Float, so a latitude such as 40.4167754 comes back
                    // rounded to within about 4e-6 degrees, under half a metre.
                    putFloat(CLAVE_DESTINO_LAT, v.latitud.toFloat())
                    putFloat(CLAVE_DESTINO_LON, v.longitud.toFloat())
                    putFloat(CLAVE_DESTINO_RADIO, v.radioAvisoM.toFloat())
                }
                // apply updates the in-memory values at once and writes to disk in the background,
                // so a following get already sees the new destination.
                apply()
            }
        }

    /**
     * Última posición conocida, `null` si no hay ninguna guardada.
     */
    var ultimaPosicion: Coordenada?
        get() {
            // With no separate presence key, both latitude and longitude must be stored for a
            // position to exist.
            val latitud = prefs.getFloat(CLAVE_ULTIMA_LAT, Float.NaN).toDouble()
            val longitud = prefs.getFloat(CLAVE_ULTIMA_LON, Float.NaN).toDouble()
            if (latitud.isNaN() || longitud.isNaN()) return null
            return Coordenada(latitud, longitud)
        }
        set(v) {
            if (v == null) {
                // Both keys are removed together so the getter's NaN check reports no position.
                prefs.edit().remove(CLAVE_ULTIMA_LAT).remove(CLAVE_ULTIMA_LON).apply()
            } else {
                prefs.edit()
                    .putFloat(CLAVE_ULTIMA_LAT, v.latitud.toFloat())
                    .putFloat(CLAVE_ULTIMA_LON, v.longitud.toFloat())
                    .apply()
            }
        }

    /**
     * These strings are the names stored on the device, so renaming one makes existing installs
     * lose that value and fall back to its default.
     */
    companion object {
        private const val CLAVE_UMBRAL = "umbral_metros"
        private const val CLAVE_ICONO = "icono_usuario"
        private const val CLAVE_AVISOS = "avisos_activos"
        private const val CLAVE_ESTADISTICAS = "estadisticas_activas"
        private const val CLAVE_MODO_AVION = "modo_avion"
        private const val CLAVE_ULTIMO_ENGANCHE = "ultimo_enganche"
        private const val CLAVE_SEGUIMIENTO = "seguimiento_activo"
        private const val CLAVE_SEGUNDO_PLANO = "segundo_plano_activo"
        private const val CLAVE_NOMBRES = "mostrar_nombres"
        private const val CLAVE_DESTINO_NOMBRE = "destino_nombre"
        private const val CLAVE_DESTINO_LAT = "destino_lat"
        private const val CLAVE_DESTINO_LON = "destino_lon"
        private const val CLAVE_DESTINO_RADIO = "destino_radio"
        private const val CLAVE_ULTIMA_LAT = "ultima_lat"
        private const val CLAVE_ULTIMA_LON = "ultima_lon"

        /** Radio de aviso del destino, en metros, si no se ha guardado otro. */
        const val RADIO_DESTINO_POR_DEFECTO = 1000f
    }
}
