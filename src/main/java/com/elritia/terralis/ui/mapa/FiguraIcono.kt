package com.elritia.terralis.ui.mapa

import androidx.compose.ui.graphics.Path

/**
 * Figura vectorial de un ícono.
 *
 * [contorno] es el trazo principal del ícono; [detalle] es un trazo secundario opcional.
 */
data class FiguraIcono(
    val contorno: Path,
    val detalle: Path? = null,
)
