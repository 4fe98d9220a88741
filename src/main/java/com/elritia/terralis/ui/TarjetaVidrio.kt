package com.elritia.terralis.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Tarjeta translúcida que flota sobre el mapa. */
@Composable
internal fun TarjetaVidrio(
    modifier: Modifier = Modifier,
    contenido: @Composable () -> Unit,
) {
    // Partial alpha lets the map show through, and the faint border keeps the edge visible on it.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = Paleta.superficie.copy(alpha = 0.92f),
        contentColor = Paleta.texto,
        border = BorderStroke(1.dp, Paleta.borde),
        content = contenido,
    )
}
