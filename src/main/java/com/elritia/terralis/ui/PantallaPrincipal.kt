package com.elritia.terralis.ui

import androidx.compose.runtime.Composable

@Composable
fun PantallaPrincipal(
    vmMapa: MapaViewModel,
    vmZonas: ZonasViewModel,
    tienePermiso: Boolean,
    tienePermisoEnVivo: Boolean,
    sinAhorroBateria: Boolean,
    alCerrar: () -> Unit,
    alZonaEntrada: () -> Unit,
    alZonaSalida: () -> Unit,
    alLlegada: () -> Unit,
    alWazeLejos: () -> Unit,
    alSegundoPlano: () -> Unit,
) {
}
