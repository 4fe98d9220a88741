package com.elritia.terralis.data

/**
 * Una zona del catálogo junto con su estado en este teléfono.
 */
data class ZonaEnLista(
    val codigo: String,
    val nombre: String,
    val comunas: Int,
    val bytes: Long,
    val estado: EstadoZona,
    val incluidaEnLaApp: Boolean = false,
) {
    /**
     * This is recomputed from codigo on every read, so any code without a listed prefix reports
     * Chile.
     */
    val pais: String get() = paisDeCodigo(codigo)

    /** true si el código termina en "completo", es decir, la zona cubre un país entero. */
    val esPaisCompleto: Boolean get() = codigo.endsWith("completo")

    /** true si la zona reúne varias divisiones. */
    val esGrupo: Boolean get() = comunas > 1
}
