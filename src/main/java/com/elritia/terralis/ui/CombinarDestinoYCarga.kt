package com.elritia.terralis.ui

import com.elritia.terralis.domain.SeguimientoDestino

/**
 * These four become indices 4–7 of the combined extra list.
 */
internal fun combinarDestinoYCarga(alejandose: Boolean?,
                                  destino: SeguimientoDestino?,
                                  cargando: Boolean,
                                  etapaCarga: String
): List<Any?> = listOf(alejandose, destino, cargando, etapaCarga)
