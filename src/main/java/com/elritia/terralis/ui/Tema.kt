package com.elritia.terralis.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier

/** Texto sobre acentos claros. */
private val SobreClaro = Paleta.sobreClaro

/**
 * Esquema de color de Terralis (modo oscuro), armado con la paleta propia
 * de la app (ver `ui/Paleta.kt`).
 */
private val esquema = darkColorScheme(
    primary = Paleta.marca,
    onPrimary = SobreClaro,
    primaryContainer = Paleta.verdeProfundo,
    onPrimaryContainer = Paleta.verdeClaro,
    secondary = Paleta.senal,
    onSecondary = SobreClaro,
    secondaryContainer = Paleta.azulProfundo,
    onSecondaryContainer = Paleta.azulClaro,
    tertiary = Paleta.azulClaro,
    background = Paleta.fondo,
    onBackground = Paleta.texto,
    surface = Paleta.superficie,
    onSurface = Paleta.texto,
    surfaceVariant = Paleta.superficieAlta,
    onSurfaceVariant = Paleta.textoSuave,
    error = Paleta.peligro,
    onError = SobreClaro,
    outline = Paleta.textoTenue,
)

/**
 * Tema de la app: Material 3 con el esquema de Terralis y una superficie
 * de fondo que ocupa toda la pantalla.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TemaTerralis(contenido: @Composable () -> Unit) {
    // Only the color scheme is replaced; typography and shapes keep the Material 3 defaults.
    MaterialTheme(
        colorScheme = esquema,
    ) {
        // Sin efecto de overscroll al llegar al borde del scroll.
        CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
            // This Surface fills the screen and sets the background color. It also makes
            // onBackground the default content color, so text and icons inside the content follow
            // the scheme without setting their own color.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = esquema.background,
                contentColor = esquema.onBackground,
                content = contenido,
            )
        }
    }
}
