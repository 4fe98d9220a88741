package com.elritia.terralis.domain

import com.elritia.terralis.data.CapaMapa
import com.elritia.terralis.data.ElementoMapa
import com.elritia.terralis.data.MapaBase
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min

/**
 * Lectura del entorno sobre el mapa vectorial inyectado: la vía con nombre más cercana a una
 * [Posicion] y el lugar habitado más cercano. Las distancias a las vías se miden contra el trazado
 * completo, no contra el vértice más cercano.
 *
 * No tiene estado propio: se le pasa el [MapaBase] y la [Posicion] que se quiere evaluar y devuelve
 * el resultado.
 */
object LectorEntorno {

    /** Grados × 1e5 → entero: la convención de coordenadas del índice espacial. */
    private const val ESCALA_COORDENADAS = 100_000.0
    /** Margen de búsqueda de vías. */
    private const val DISTANCIA_MAXIMA_VIA_M = 45.0
    /** Margen de búsqueda del lugar habitado más cercano. */
    private const val DISTANCIA_MAXIMA_LUGAR_M = 6_000.0

    private val VIAS = listOf("autopista", "primaria", "secundaria", "terciaria", "calle")
    private val LUGARES = listOf("ciudad", "pueblo", "aldea")

    /**
     * Nombre de la vía con nombre más cercana al punto, a menos de [DISTANCIA_MAXIMA_VIA_M], o null
     * si no hay ninguna con nombre dentro de ese margen. La distancia se mide contra el trazado
     * completo, no contra sus vértices.
     */
    fun viaActual(mapa: MapaBase?, p: Posicion): String? {
        // A null map yields null, just as when no road is within range.
        if (mapa == null) return null
        var mejor: String? = null
        var mejorD = DISTANCIA_MAXIMA_VIA_M
        for (nombreCapa in VIAS) {
            val capa = mapa.capa(nombreCapa) ?: continue
            // Passing mejorD as the radius narrows each later search to the best distance found so
            // far. With strict <, a tie keeps the earlier candidate, so layers earlier in VIAS win
            // ties.
            for ((elemento, d) in cercanos(capa, p, mejorD)) {
                if (elemento.nombre.isNotBlank() && d < mejorD) {
                    mejorD = d
                    mejor = elemento.nombre
                }
            }
        }
        return mejor
    }

    /**
     * Lugar habitado más cercano con nombre (ciudad/pueblo/aldea) al punto, con su distancia, en qué
     * lado queda respecto del rumbo y el tipo de lugar. Devuelve null si no hay ninguno a menos de
     * [DISTANCIA_MAXIMA_LUGAR_M].
     */
    fun lugarCercano(mapa: MapaBase?, p: Posicion): LugarCercano? {
        if (mapa == null) return null
        var mejor: LugarCercano? = null
        for (nombreCapa in LUGARES) {
            val capa = mapa.capa(nombreCapa) ?: continue
            for (lugar in enCaja(capa, p, DISTANCIA_MAXIMA_LUGAR_M)) {
                // Places need a name and at least one point, because only point 0 is used as their
                // position.
                if (lugar.nombre.isBlank() || lugar.cantidadPuntos == 0) continue
                val d = Geodesia.distanciaM(p.latitud, p.longitud, lugar.lat(0), lugar.lon(0))
                // d stays at most the same margin used for the box. Ties keep the place found
                // first.
                if (d <= DISTANCIA_MAXIMA_LUGAR_M && (mejor == null || d < mejor.distanciaM)) {
                    mejor = LugarCercano(lugar.nombre, d, ladoDe(p, lugar.lat(0), lugar.lon(0)), nombreCapa)
                }
            }
        }
        return mejor
    }

    /** De qué lado queda el lugar respecto del rumbo, o null si está casi al frente/atrás (o sin rumbo). */
    private fun ladoDe(p: Posicion, lat: Double, lon: Double): Boolean? {
        val rumbo = p.rumboGrados ?: return null
        val haciaLugar = Geodesia.rumboGrados(p.latitud, p.longitud, lat, lon)
        // Kotlin's % keeps the sign of the dividend, so dif lies in (-360, 360) and the two
        // adjustments bring it into [-180, 180]. Example: heading 350, bearing 10 gives -340, then
        // 20, which is right of the heading.
        var dif = (haciaLugar - rumbo) % 360f
        if (dif > 180f) dif -= 360f
        if (dif < -180f) dif += 360f
        return when {
            // Within 20° of straight ahead or behind, no side is reported.
            abs(dif) < 20f -> null
            abs(dif) > 160f -> null
            else -> dif > 0f
        }
    }

    /** Trazados de la capa que tocan la ventana [p ± radioM], con su distancia real al punto
     *  (filtrada a [radioM]). */
    private fun cercanos(
        capa: CapaMapa, p: Posicion, radioM: Double,
    ): List<Pair<ElementoMapa, Double>> {
        val salida = ArrayList<Pair<ElementoMapa, Double>>(4)
        for (e in enCaja(capa, p, radioM)) {
            val d = distanciaATrazado(e, p)
            if (d <= radioM) salida.add(e to d)
        }
        return salida
    }

    /** Elementos de la capa registrados en la ventana cuadrada de [radioM] alrededor de [p] (filtro
     *  por MBR del trazado). */
    private fun enCaja(capa: CapaMapa, p: Posicion, radioM: Double): List<ElementoMapa> {
        val dLat = Geodesia.metrosAGradosLat(radioM)
        val dLon = Geodesia.metrosAGradosLon(radioM, p.latitud)
        // Bounds use the grid's integer units. Example: longitude -3.7 becomes -370000. This puts
        // the box check below in the same units.
        val minX = ((p.longitud - dLon) * ESCALA_COORDENADAS).toInt()
        val maxX = ((p.longitud + dLon) * ESCALA_COORDENADAS).toInt()
        val minY = ((p.latitud - dLat) * ESCALA_COORDENADAS).toInt()
        val maxY = ((p.latitud + dLat) * ESCALA_COORDENADAS).toInt()
        // The grid can return elements whose bounding box lies outside the window, so they are
        // filtered again.
        return capa.rejilla.cercanos(minX, minY, maxX, maxY).filter {
            it.maxLon >= minX && it.minLon <= maxX && it.maxLat >= minY && it.minLat <= maxY
        }
    }

    /** Distancia de [p] al trazado completo en metros, en el plano local de la latitud del punto.
     *  Un elemento de un solo punto devuelve su distancia directa. */
    private fun distanciaATrazado(e: ElementoMapa, p: Posicion): Double {
        if (e.cantidadPuntos == 1) {
            return Geodesia.distanciaM(p.latitud, p.longitud, e.lat(0), e.lon(0))
        }
        // These are metres per degree at the point's latitude, a flat approximation suited to
        // short radii like 45 m.
        val mX = Geodesia.metrosAGradosLon(1.0, p.latitud).let { 1.0 / it }
        val mY = 1.0 / Geodesia.metrosAGradosLat(1.0)
        var mejor = Double.MAX_VALUE
        // With zero points the loop does not run and MAX_VALUE is returned, which the radius
        // filter discards.
        for (i in 0 until e.cantidadPuntos - 1) {
            val ax = (e.lon(i) - p.longitud) * mX
            val ay = (e.lat(i) - p.latitud) * mY
            val bx = (e.lon(i + 1) - p.longitud) * mX
            val by = (e.lat(i + 1) - p.latitud) * mY
            val d = distanciaAlSegmento(ax, ay, bx, by)
            mejor = min(mejor, d)
        }
        return mejor
    }

    /** Distancia del origen (en el mismo plano métrico local) al segmento [a]-[b]. */
    private fun distanciaAlSegmento(ax: Double, ay: Double, bx: Double, by: Double): Double {
        val dx = bx - ax
        val dy = by - ay
        val largoCuadrado = dx * dx + dy * dy
        if (largoCuadrado == 0.0) return hypot(ax, ay)
        // The origin is projected onto the line and clamped to the segment. Example: a=(-3,4),
        // b=(3,4) gives t=0.5, point (0,4), distance 4.
        var t = -(ax * dx + ay * dy) / largoCuadrado
        if (t < 0) t = 0.0 else if (t > 1) t = 1.0
        return hypot(ax + t * dx, ay + t * dy)
    }
}
