/*
 * Draws a static splash screen: the brand logo, the name and a tagline centered over the palette
 * background, with a faint brand-colored gradient along the bottom. A single boolean state starts
 * false and is set to true once after the first composition. Two animated floats follow it: one
 * scales the logo and the other fades in every text. Nothing here reacts to input.
 */
package com.elritia.terralis.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elritia.terralis.R

/** Duración de la pantalla de inicio, en milisegundos. */
const val DURACION_INICIO_MS = 1100L

/**
 * Pantalla de inicio de la app: el logo de marca y el nombre
 * *Terralis* sobre el fondo de la paleta.
 *
 * Entra con una transición suave: el logo crece ligeramente hasta su
 * tamaño y los textos aparecen con opacidad.
 *
 * No lleva botones ni cajetines.
 */
@Composable
fun PantallaInicio() {
    // Starting false makes the first frame draw the start values; if it began true, both
    // animations would already sit at their targets and nothing would move.
    var animar by remember { mutableStateOf(false) }
    // Logo scale goes from 0.92 to 1 over 700 ms, so the 120 dp logo starts drawn at about 110.4
    // dp.
    val escala by animateFloatAsState(
        targetValue = if (animar) 1f else 0.92f,
        animationSpec = tween(700),
        label = "escala",
    )
    // Text opacity waits 180 ms and then rises from 0 to 1 over 500 ms, reaching full at 680 ms,
    // just before the logo finishes at 700 ms.
    val opacidadTexto by animateFloatAsState(
        targetValue = if (animar) 1f else 0f,
        animationSpec = tween(500, delayMillis = 180),
        label = "texto",
    )
    // The Unit key runs this once per entry into composition, after the first frame; flipping the
    // flag changes both targets and starts both animations together.
    LaunchedEffect(Unit) { animar = true }

    // Children draw in order, so the gradient sits behind the centered column and the
    // bottom-aligned label.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Paleta.fondo),
        contentAlignment = Alignment.Center,
    ) {
        // Degradado muy sutil con el color de marca en la parte inferior.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(300.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            Paleta.marca.copy(alpha = 0.08f)
                        )
                    )
                )
        )
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Scale is applied after size, so it only changes drawing; the layout slot stays 120
            // dp and the texts below never shift.
            Image(
                painter = painterResource(R.drawable.logo_marca),
                contentDescription = "Terralis",
                modifier = Modifier
                    .size(120.dp)
                    .scale(escala),
            )
            Spacer(Modifier.height(18.dp))
            // Title, tagline and bottom label all read the same opacity, so they fade in together.
            Text(
                text = "Terralis",
                modifier = Modifier.alpha(opacidadTexto),
                color = Paleta.texto,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FuenteMarca,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "¿Dónde estoy?",
                modifier = Modifier.alpha(opacidadTexto),
                color = Paleta.marca,
                fontSize = 13.sp,
            )
        }
        // Versión de la app.
        Text(
            text = "v0.26",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 34.dp)
                .alpha(opacidadTexto),
            color = Paleta.textoTenue,
            fontSize = 11.sp,
        )
    }
}
