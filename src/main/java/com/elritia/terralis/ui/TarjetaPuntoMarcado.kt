package com.elritia.terralis.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elritia.terralis.domain.Lugar

// Placeholder: the main-screen work replaces it.
@Composable
internal fun TarjetaPuntoMarcado(vmMapa: MapaViewModel, punto: PuntoMarcado, onCerrar: () -> Unit, modifier: Modifier = Modifier) {
}
