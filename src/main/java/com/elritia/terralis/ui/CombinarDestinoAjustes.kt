package com.elritia.terralis.ui

import com.elritia.terralis.domain.SeguimientoDestino

/**
 * These four become indices 4–7 of the combined extra list.
 */
internal fun combinarDestinoAjustes(primero: Boolean?,
                                   destino: SeguimientoDestino?,
                                   segundo: Boolean,
                                   texto: String
): List<Any?> = listOf(primero, destino, segundo, texto)
