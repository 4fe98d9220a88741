package com.elritia.terralis.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elritia.terralis.data.Preferencias
import com.elritia.terralis.domain.Geodesia

/** Radios de aviso que se ofrecen, en metros. */
// The default radius must be one of them, so a destination marked without choosing shows its
// radius selected.
private val RADIOS_M = listOf(300.0, 500.0, Preferencias.RADIO_DESTINO_POR_DEFECTO.toDouble(), 2_000.0, 5_000.0)

/** Radios de aviso del destino para elegir; el de [radioM] aparece marcado. */
@Composable
internal fun SelectorRadioDestino(radioM: Double, onElegir: (Double) -> Unit, modifier: Modifier = Modifier) {
    // Five chips don't fit a narrow phone's width, so the row scrolls instead of wrapping.
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        RADIOS_M.forEach { radio ->
            FilterChip(
                selected = radio == radioM,
                onClick = { onElegir(radio) },
                label = { Text(Geodesia.formatearDistancia(radio)) },
            )
        }
    }
}
