package com.elritia.terralis.domain

/**
 * Un aviso del sistema hacia fuera: un aviso normal, uno con vibración,
 * o una retirada de un aviso anterior del mismo tipo.
 */
data class Alerta(
    val tipo: TipoAlerta,
    val titulo: String,
    val detalle: String,
    val momento: Long = System.currentTimeMillis(),
    /** true = aviso persistente. */
    val persistente: Boolean = false,
    /** true = entrega con vibración. */
    val vibrar: Boolean = false,
    /** true = el tipo ya NO está: se retira el aviso en vez de alertar. */
    val retirar: Boolean = false,
) {
    /**
     * Empty title and detail are enough because retirar = true removes the existing notice of this
     * type instead of showing a new one. momento is still set at creation, and persistente and
     * vibrar stay false.
     */
    companion object {
        /** Alerta vacía que retira el aviso del tipo dado. */
        fun retirada(tipo: TipoAlerta) = Alerta(
            tipo = tipo, titulo = "", detalle = "", retirar = true,
        )
    }
}
