package com.elritia.terralis.location

import com.elritia.terralis.domain.Geodesia
import com.elritia.terralis.domain.Posicion
import kotlin.math.cos
import kotlin.math.sin

/**
 * Adelanta la última posición por estima, con su rumbo y su velocidad, entre una
 * lectura del GPS y la siguiente. El tiempo que se adelanta tiene un tope.
 */
object Prediccion {

    /** Tope de segundos que se adelanta la posición. */
    private const val MAXIMO_S = 2.5
    /** Tope de segundos en modo avión. */
    private const val MAXIMO_AVION_S = 25.0

    fun avanzar(posicion: Posicion, ahoraMs: Long, modoAvion: Boolean = false): Posicion {
        val velocidad = posicion.velocidadMs ?: return posicion
        val rumbo = posicion.rumboGrados ?: return posicion
        // Por debajo de esta velocidad no se predice.
        if (velocidad < 0.7f) return posicion

        val maximo = if (modoAvion) MAXIMO_AVION_S else MAXIMO_S
        // A future timestamp clamps to 0 and returns the fix unchanged. For example, at 10 m/s
        // with 4 s elapsed, the cap of 2.5 s gives 25 m.
        val segundos = ((ahoraMs - posicion.momento) / 1000.0).coerceIn(0.0, maximo)
        if (segundos <= 0.0) return posicion
        val metros = velocidad * segundos
        val a = Math.toRadians(rumbo.toDouble())
        // The bearing is clockwise from north, so cos is the north part and sin the east part. A
        // degree of longitude shrinks with latitude.
        return posicion.copy(
            latitud = posicion.latitud + Geodesia.metrosAGradosLat(metros * cos(a)),
            longitud = posicion.longitud + Geodesia.metrosAGradosLon(metros * sin(a), posicion.latitud),
        )
    }
}
