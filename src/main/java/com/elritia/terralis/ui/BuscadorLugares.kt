package com.elritia.terralis.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elritia.terralis.domain.Lugar

// Placeholder: the main-screen work replaces it.
@Composable
internal fun BuscadorLugares(vmMapa: MapaViewModel, onElegir: (Lugar) -> Unit, modifier: Modifier = Modifier) {
}
