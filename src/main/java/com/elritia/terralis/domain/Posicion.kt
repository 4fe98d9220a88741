package com.elritia.terralis.domain

/** Una lectura de posición. */
data class Posicion(
    val latitud: Double,
    val longitud: Double,
    /** Precisión en metros. */
    val precisionM: Float,
    /** Rumbo en grados (puede faltar). */
    val rumboGrados: Float?,
    /** Velocidad en m/s (puede faltar). */
    val velocidadMs: Float?,
    /** Altitud en metros (puede faltar). */
    val altitudM: Double?,
    /** Momento de la lectura. */
    val momento: Long,
)
