package com.elritia.terralis.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elritia.terralis.domain.Lugar

// Placeholder: the main-screen work replaces it.
@Composable
internal fun DialogoComentario(estado: EstadoPantalla, puntoMarcado: PuntoMarcado?, onCerrar: () -> Unit) {
}
