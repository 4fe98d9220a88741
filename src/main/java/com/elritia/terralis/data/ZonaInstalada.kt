package com.elritia.terralis.data

/** Una zona ya instalada en el teléfono. */
data class ZonaInstalada(
    val codigo: String,
    val nombre: String,
    val comunas: Int,
    val version: String,
    val bytes: Long,
)
