package com.elritia.terralis.ui.mapa

/**
 * Estilo de un lugar del mapa: un punto más una etiqueta de texto.
 *
 * @param radio radio base del punto.
 * @param tamanoTexto tamaño base de la etiqueta.
 * @param desdeMpp cota de zoom (metros/píxel) asociada al lugar.
 */
internal data class EstiloLugar(
    val radio: Float,
    val tamanoTexto: Float,
    val desdeMpp: Double,
)
