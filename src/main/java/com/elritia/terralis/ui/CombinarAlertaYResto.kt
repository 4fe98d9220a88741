package com.elritia.terralis.ui

import com.elritia.terralis.data.MapaBase
import com.elritia.terralis.domain.Alerta
import com.elritia.terralis.domain.LimitesMapa

/**
 * Indices 0–3 hold alerta, momento, base, mapa; construirEstadoPantalla reads every entry by
 * position.
 */
internal fun combinarAlertaYResto(alerta: Alerta?,
                                 momento: Long?,
                                 base: MapaBase?,
                                 mapa: LimitesMapa,
                                 resto: List<Any?>
): List<Any?> = listOf(alerta, momento, base, mapa) + resto
