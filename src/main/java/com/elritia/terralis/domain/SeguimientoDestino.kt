/*
 * Pairs a destination phase with the distance, in meters.
 */
package com.elritia.terralis.domain

data class SeguimientoDestino(
    val fase: FaseDestino,
    val distanciaM: Double,
)
