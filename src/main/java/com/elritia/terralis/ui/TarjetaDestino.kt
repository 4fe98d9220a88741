/*
 * Draws the floating card for the current destination inside TarjetaVidrio, reading only
 * EstadoPantalla and sending the user's two actions back to MapaViewModel. The name comes from the
 * destination itself. The status line depends on estado.seguimientoDestino, which carries the
 * phase and the remaining distance once tracking has a position. Removing the destination and
 * changing its alert radius both go through the view model, so the card keeps no state of its own
 * and redraws from the next state.
 */
package com.elritia.terralis.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elritia.terralis.domain.FaseDestino
import com.elritia.terralis.domain.Geodesia

/**
 * Tarjeta del destino marcado: cuánto falta, en qué fase va el viaje, el radio de aviso y cómo
 * quitarlo. Sin destino no muestra nada.
 */
@Composable
internal fun TarjetaDestino(vmMapa: MapaViewModel, estado: EstadoPantalla, modifier: Modifier = Modifier) {
    // An early return from a composable emits nothing, so with no destination in the state the
    // card takes no space at all.
    val destino = estado.destino ?: return
    TarjetaVidrio(modifier = modifier) {
        Column(Modifier.padding(start = 16.dp, end = 4.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Flag, contentDescription = null, tint = Paleta.destino, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                // The weight gives the text column all the width left after the flag and the close
                // button, so a long name wraps instead of pushing the button off the card.
                Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                    Text(destino.nombre, fontWeight = FontWeight.SemiBold)
                    Text(
                        // The tracking needs a fix; until one arrives there is no distance to give.
                        estado.seguimientoDestino
                            ?.let { "${textoFase(it.fase)} · a ${Geodesia.formatearDistancia(it.distanciaM)}" }
                            ?: "Esperando tu posición",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The card does not hide itself here; it goes away only when a later state comes
                // back without a destino.
                IconButton(onClick = vmMapa::quitarDestino, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Filled.Close, contentDescription = "Quitar el destino", modifier = Modifier.size(20.dp))
                }
            }
            Text("Avisar a", style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(4.dp))
            // The selector shows the radius stored in the destination, and each pick goes straight
            // to the view model. The dialog in TarjetaPuntoMarcado, by contrast, holds its pick
            // until the user confirms.
            SelectorRadioDestino(destino.radioAvisoM, onElegir = vmMapa::cambiarRadioDestino)
        }
    }
}

/**
 * This is an exhaustive when over FaseDestino, so adding a phase to the enum stops this from
 * compiling until the new phase gets a label.
 */
private fun textoFase(fase: FaseDestino): String = when (fase) {
    FaseDestino.LEJOS -> "Lejos"
    FaseDestino.ACERCANDOSE -> "Te estás acercando"
    FaseDestino.LLEGASTE -> "Llegaste"
    FaseDestino.PASADO -> "Te pasaste"
}
