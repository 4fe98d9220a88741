package com.elritia.terralis.ui

import com.elritia.terralis.data.MapaBase
import com.elritia.terralis.domain.Alerta
import com.elritia.terralis.domain.LimitesMapa

/**
 * Indices 0–3 hold alerta, objetivoId, mapaBase, limites; construirEstadoPantalla reads every entry
 * by position.
 */
internal fun combinarAlertaYResto(alerta: Alerta?,
                                 objetivoId: Long?,
                                 mapaBase: MapaBase?,
                                 limites: LimitesMapa,
                                 resto: List<Any?>
): List<Any?> = listOf(alerta, objetivoId, mapaBase, limites) + resto
