/*
 * Bundles one saved point: id, name, note, coordinates, administrative names and moment.
 */
package com.elritia.terralis.domain

data class PuntoGuardado(
    val id: Long,
    val nombre: String,
    val nota: String,
    val latitud: Double,
    val longitud: Double,
    val comuna: String,
    val provincia: String,
    val region: String,
    val momento: Long,
)
