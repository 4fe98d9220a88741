package com.elritia.terralis.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elritia.terralis.domain.Lugar

// Placeholder: the main-screen work replaces it.
@Composable
internal fun HojaAjustes(vmMapa: MapaViewModel, estado: EstadoPantalla, tienePermisoEnVivo: Boolean, sinAhorroBateria: Boolean, alPermisoSegundoPlano: () -> Unit, alExencionBateria: () -> Unit, alWebAutor: () -> Unit, alCerrarApp: () -> Unit, onCerrar: () -> Unit) {
}
