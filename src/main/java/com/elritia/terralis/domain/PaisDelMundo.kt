package com.elritia.terralis.domain

import com.elritia.terralis.data.ElementoMapa
import com.elritia.terralis.data.MapaBase

/**
 * Determina en qué país estás, usando la capa mundial de tierra del mapa base.
 */
object PaisDelMundo {

    private const val CAPA_TIERRA = "mundo_tierra"

    /** Factor de grados a coordenadas enteras de la grilla (grados × 1e5). */
    private const val E5 = 100000.0

    /** Nombre del país en ese punto, o null si no hay capa o el
     *  punto no cae en ningún país del mapa. */
    fun paisEn(mapaBase: MapaBase?, latitud: Double, longitud: Double): String? {
        val capa = mapaBase?.capa(CAPA_TIERRA) ?: return null
        // toInt truncates toward zero: latitude -33.456789 becomes -3345678.
        val lon = (longitud * E5).toInt()
        val lat = (latitud * E5).toInt()
        // The grid is queried with the point as a zero-size box. Candidates are filtered again by
        // bounding box and polygon, and the first named match wins.
        return capa.rejilla.cercanos(lon, lat, lon, lat).firstNotNullOfOrNull { pais ->
            if (lon in pais.minLon..pais.maxLon && lat in pais.minLat..pais.maxLat &&
                contiene(pais, lon, lat) && pais.nombre.isNotBlank()
            ) pais.nombre else null
        }
    }

    /** Prueba clásica de punto en polígono en coordenadas planas. */
    private fun contiene(pais: ElementoMapa, x: Int, y: Int): Boolean {
        val puntos = pais.puntos
        val n = puntos.size / 2
        if (n < 3) return false
        var dentro = false
        var j = n - 1
        for (i in 0 until n) {
            val xi = puntos[i * 2].toDouble(); val yi = puntos[i * 2 + 1].toDouble()
            val xj = puntos[j * 2].toDouble(); val yj = puntos[j * 2 + 1].toDouble()
            // When this holds, yi differs from yj, so the division never divides by zero.
            if ((yi > y) != (yj > y) &&
                x < (y - yi) / (yj - yi) * (xj - xi) + xi
            ) dentro = !dentro
            j = i
        }
        return dentro
    }
}
