package com.elritia.terralis.domain

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Funciones puras de geodesia y formateo: distancia, rumbo y textos para mostrar.
 */
object Geodesia {

    /**
     * 2πR/360 with this radius gives the 111 195.08 m per degree used in metrosAGradosLat.
     */
    private const val RADIO_TIERRA_M = 6_371_008.8

    /** Distancia en metros entre dos coordenadas (entradas en grados, algoritmo de haversine). */
    fun distanciaM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2.0) * sin(dLat / 2.0) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2.0) * sin(dLon / 2.0)
        // Rounding can push sqrt(a) slightly above 1 for near-antipodal points, and asin would
        // then return NaN.
        val c = 2.0 * asin(minOf(1.0, sqrt(a)))
        return RADIO_TIERRA_M * c
    }

    /** Rumbo inicial en grados (0 = Norte, 90 = Este) desde (lat1,lon1) hacia (lat2,lon2). */
    fun rumboGrados(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val deltaLon = Math.toRadians(lon2 - lon1)
        val y = sin(deltaLon) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(deltaLon)
        // atan2 returns values from -180 to 180. Adding 360 and taking % 360 maps them to [0,
        // 360).
        return ((Math.toDegrees(atan2(y, x)) + 360.0) % 360.0).toFloat()
    }

    /** Desplazamiento en latitud: metros por grado sobre el radio medio terrestre. */
    fun metrosAGradosLat(metros: Double): Double = metros / 111_195.08023353292

    /** Desplazamiento en longitud compensado con la latitud, acotando el coseno cerca del polo. */
    fun metrosAGradosLon(metros: Double, lat: Double): Double =
        metrosAGradosLat(metros) / max(0.01, abs(cos(Math.toRadians(lat))))

    /**
     * Formato español de distancias: metros hasta 999, kilómetros con un decimal hasta
     * 9,9 km y kilómetros enteros desde 10 km.
     */
    fun formatearDistancia(metros: Double): String = when {
        // toInt truncates, so 999.9 m shows as "999 m".
        metros < 1_000.0 -> "${metros.toInt()} m"
        // 2 340 m gives "2,3 km". The '.' is swapped for ',' so the result uses the Spanish
        // decimal mark.
        metros < 10_000.0 -> "%.1f km".format(metros / 1_000).replace('.', ',')
        else -> "${(metros / 1_000).toInt()} km"
    }

    /**
     * Diferencia angular con signo de (hasta − desde) normalizada a [-180, 180]°:
     * negativo = hacia la izquierda, positivo = hacia la derecha.
     */
    fun diferenciaAngular(desde: Float, hasta: Float): Float {
        // Kotlin's % keeps the sign of the dividend, so the two folds below are still needed. For
        // example, from 350 to 10 gives -340, which folds to +20.
        var diff = (hasta - desde) % 360f
        if (diff > 180f) diff -= 360f
        if (diff < -180f) diff += 360f
        return diff
    }

    /** Lado desde el que aparece el destino según el rumbo hacia el punto. */
    enum class Lado { FRENTE, DERECHA, IZQUIERDA, ESPALDA }

    /**
     * Traduce el rumbo hacia el destino a un lado del usuario: dentro de ±45° es
     * "al frente" y a partir de ±135° "a tu espalda". Sin [rumbo] devuelve null.
     */
    fun ladoDe(rumbo: Float?, rumboAlPunto: Float): Lado? {
        if (rumbo == null) return null
        val diferencia = diferenciaAngular(rumbo, rumboAlPunto)
        return when {
            // Exactly ±45° counts as front and exactly ±135° as back.
            abs(diferencia) <= 45f -> Lado.FRENTE
            abs(diferencia) >= 135f -> Lado.ESPALDA
            diferencia > 0f -> Lado.DERECHA
            else -> Lado.IZQUIERDA
        }
    }

    /** Frase corta del lado; "" cuando no hay lado. */
    fun textoDelLado(lado: Lado?): String = when (lado) {
        Lado.FRENTE -> "al frente"
        Lado.DERECHA -> "a tu derecha"
        Lado.IZQUIERDA -> "a tu izquierda"
        Lado.ESPALDA -> "a tu espalda"
        null -> ""
    }

    /**
     * Tiempo aproximado de llegada al destino a la velocidad actual; null si la
     * velocidad es desconocida o menor a 0,5 m/s.
     */
    fun tiempoDeLlegada(metros: Double, velocidadMs: Float?): String? {
        if (velocidadMs == null || velocidadMs < 0.5f) return null
        val segundos = metros / velocidadMs
        return when {
            segundos < 60.0 -> "menos de 1 min"
            segundos < 3_600.0 -> "${(segundos / 60).toInt()} min"
            else -> {
                val horas = (segundos / 3_600.0).toInt()
                // 5 000 s gives 1 h and 1 400 s left over, which is shown as "1 h 23 min".
                val minutos = ((segundos % 3_600.0) / 60).toInt()
                if (minutos == 0) "$horas h" else "$horas h $minutos min"
            }
        }
    }

    /**
     * Punto a [metros] del origen, en dirección [rumboGrados] (0° = Norte). Usa
     * desplazamientos aproximados (suficiente para unos metros; no mezclarlo con
     * [distanciaM], que es el haversine).
     */
    fun desplazar(latitud: Double, longitud: Double, rumboGrados: Float, metros: Double): Coordenada {
        // cos of the bearing gives the northward component and sin gives the eastward one.
        val r = Math.toRadians(rumboGrados.toDouble())
        return Coordenada(
            latitud = latitud + metrosAGradosLat(metros * cos(r)),
            longitud = longitud + metrosAGradosLon(metros * sin(r), latitud),
        )
    }

    /** Punto cardinal de 45° ("N", "NE", "E"...) para la brújula legible. */
    fun cardinal(grados: Float): String {
        val puntos = listOf("N", "NE", "E", "SE", "S", "SO", "O", "NO")
        // Each label covers the 45° centred on its direction, [k·45° - 22.5°, k·45° + 22.5°), so
        // 22° is "N" and 23° is "NE". Negative angles wrap around, so -10° is "N" and -30° "NO".
        val indice = (((grados % 360f) + 360f + 22.5f) % 360f / 45f).toInt() % 8
        return puntos[indice]
    }

    /**
     * Velocidad en km/h, `—` sin dato o con valor negativo. Se **trunca** (no se redondea).
     */
    fun formatearVelocidad(metrosPorSegundo: Float?): String {
        if (metrosPorSegundo == null || metrosPorSegundo < 0f) return "—"
        // 3.6 converts m/s to km/h. For example, 2.9 m/s is 10.44 km/h and shows as "10 km/h".
        val kmh = (metrosPorSegundo * 3.6f).toInt()
        return "$kmh km/h"
    }

    /** Altitud compacta: entera bajo los 2 km y un decimal desde ahí, `—` sin dato. */
    fun formatearAltitud(metros: Double?): String = when {
        metros == null -> "—"
        // Negative altitudes also fall into this branch. 2 500 m gives "2,5 km".
        metros < 2_000.0 -> "${metros.toInt()} m"
        else -> "%.1f km".format(metros / 1_000).replace('.', ',')
    }
}
