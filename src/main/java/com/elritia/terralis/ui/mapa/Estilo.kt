package com.elritia.terralis.ui.mapa

import androidx.compose.ui.graphics.Color

/**
 * Estilo visual de un trazo del mapa.
 *
 * @param desdeMpp cota de zoom (metros/píxel) asociada al trazo.
 * @param contorno color del contorno exterior. null = sin contorno.
 * @param grosorContorno grosor base del contorno.
 * @param punteado true = línea punteada; false = línea continua.
 * @param etiquetaDesdeMpp cota de zoom propia para etiquetar vías de este estilo.
 * @param opacidad del trazo (0..1).
 */
internal data class Estilo(
    val color: Color,
    val grosor: Float,
    val desdeMpp: Double,
    val contorno: Color? = null,
    val grosorContorno: Float = 0f,
    val punteado: Boolean = false,
    val etiquetaDesdeMpp: Double = 0.0,
    val opacidad: Float = 1f,
)
