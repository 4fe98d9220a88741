/*
 * Describes an available zone: its counts, version, file, size and SHA-256 hash.
 */
package com.elritia.terralis.data

data class ZonaDisponible(
    val codigo: String,
    val nombre: String,
    val comunas: Int,
    val elementosMapa: Int,
    val version: String,
    val archivo: String,
    val bytes: Long,
    val sha256: String
)
