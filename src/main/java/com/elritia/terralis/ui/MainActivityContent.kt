/*
 * Builds the app's root Compose screen: the main screen, fed by two view models and by the
 * activity's permission flags and action callbacks, with a start screen drawn over it. The start
 * screen's visibility flag starts true, and a one-time effect sets it false, so the start screen
 * fades out over 450 ms once the effect has run.
 */
package com.elritia.terralis.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Wraps the activity so the composable can read its permission flags and pass its methods on as
 * callbacks without holding them itself.
 */
internal class MainActivityContent(
    private val activity: MainActivity
) {
    /**
     * Marking invoke as an operator lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        // ── Estado global ─────────────────────────────────────────────────
        val vm: MapaViewModel = viewModel()
        // viewModel() scopes both models to the nearest ViewModelStoreOwner, so the same instances
        // come back across recompositions and configuration changes.
        val vmZonas: ZonasViewModel = viewModel()

        // Controla la visibilidad de la pantalla de inicio
        val mostrandoInicio = remember { mutableStateOf(true) }

        // Oculta la pantalla de inicio una vez lanzado el efecto
        LaunchedEffect(Unit) { mostrandoInicio.value = false }

        // ── UI ────────────────────────────────────────────────────────────
        // Contenedor central de la aplicación.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Pantalla principal.
            PantallaPrincipal(
                vmMapa        = vm,
                vmZonas       = vmZonas,
                tienePermiso             = activity.permisoUbicacion,
                tienePermisoSegundoPlano = activity.permisoSegundoPlano,
                sinAhorroBateria         = activity.sinAhorroDeBateria,
                alCerrar              = activity::cerrarApp,
                alPedirPermiso        = activity::pedirPermisoUbicacion,
                alExencionBateria     = activity::pedirExencionBateria,
                alCompartir           = activity::compartirPuntos,
                alWebAutor            = activity::abrirWebAutor,
                alPermisoSegundoPlano = activity::pedirPermisoSegundoPlano
            )

            // Pantalla de inicio superpuesta al mapa
            AnimatedVisibility(
                visible = mostrandoInicio.value,
                // Sin animación de entrada.
                enter = EnterTransition.None,
                exit = fadeOut(animationSpec = tween(durationMillis = 450)) // Desvanecimiento al cerrar
            ) {
                // Declared after PantallaPrincipal in the Box, so it is drawn on top of the main
                // screen while visible.
                PantallaInicio()
            }
        }
    }
}
