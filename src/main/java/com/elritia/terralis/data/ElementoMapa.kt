package com.elritia.terralis.data

import org.locationtech.jts.geom.Envelope

/**
 * Un borde deserializado, listo para dibujar.
 *
 * [puntos] son pares longitud/latitud en grados×1e5 como Int, todos en un
 * solo arreglo.
 */
class ElementoMapa(
    val nombre: String,
    val puntos: IntArray,
) {
    val minLon: Int
    val maxLon: Int
    val minLat: Int
    val maxLat: Int

    init {
        // With no points, the minimums stay at Int.MAX_VALUE and the maximums at Int.MIN_VALUE.
        var nLon = Int.MAX_VALUE; var xLon = Int.MIN_VALUE
        var nLat = Int.MAX_VALUE; var xLat = Int.MIN_VALUE
        var i = 0
        while (i < puntos.size) {
            val lon = puntos[i]
            // Needs an even-length array. An odd length throws at the last index.
            val lat = puntos[i + 1]
            if (lon < nLon) nLon = lon
            if (lon > xLon) xLon = lon
            if (lat < nLat) nLat = lat
            if (lat > xLat) xLat = lat
            i += 2
        }
        minLon = nLon; maxLon = xLon; minLat = nLat; maxLat = xLat
    }

    val cantidadPuntos: Int get() = puntos.size / 2

    /** Grados reales. */
    fun lon(indice: Int): Double = puntos[indice * 2] / E5
    fun lat(indice: Int): Double = puntos[indice * 2 + 1] / E5

    /**
     * E5 is a Double, so decimals are kept: 3456789 / E5 = 34.56789.
     */
    fun visibleEn(area: Envelope): Boolean =
        maxLon / E5 >= area.minX && minLon / E5 <= area.maxX &&
            maxLat / E5 >= area.minY && minLat / E5 <= area.maxY

    /** ¿Su extensión cabe dentro del umbral (en grados×1e5)? */
    fun cabeEnUnPunto(umbralE5: Int): Boolean =
        maxLon - minLon <= umbralE5 && maxLat - minLat <= umbralE5

    /**
     * Sentido antihorario, según el signo del área (fórmula del cordón).
     * Con menos de tres puntos se da por antihorario.
     */
    fun antihorario(): Boolean {
        if (cantidadPuntos < 3) return true
        var doble = 0.0
        for (i in 0 until cantidadPuntos) {
            val j = if (i + 1 == cantidadPuntos) 0 else i + 1
            // The products use Double because values like -7000000 × -3300000 = 2.31e13 overflow
            // Int. The sum is twice the signed area, and it is positive for counterclockwise with
            // lon as x.
            doble += puntos[i * 2].toDouble() * puntos[j * 2 + 1] -
                puntos[j * 2].toDouble() * puntos[i * 2 + 1]
        }
        return doble >= 0.0
    }

    private companion object {
        const val E5 = 100_000.0
    }
}
