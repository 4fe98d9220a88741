/*
 * Shows a card for a point picked on the map, finds which division contains it, and offers three
 * actions: save the point, make it the destination, or explore nearby streets. The lookup runs
 * once per point in a LaunchedEffect. Every piece of local state is keyed on punto, so choosing
 * another point resets the lookup and closes any open dialog. Saving and marking open dialogs
 * whose confirm callbacks call the view model and then clear their own flag, while exploring calls
 * the view model directly.
 */
package com.elritia.terralis.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elritia.terralis.data.Preferencias
import com.elritia.terralis.domain.Comuna
import com.elritia.terralis.domain.Coordenada
import com.elritia.terralis.domain.Vocabulario
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tarjeta del punto marcado en el mapa, con su división y lo que se puede hacer con él:
 * guardarlo, volverlo destino o explorar las calles de alrededor.
 */
@Composable
internal fun TarjetaPuntoMarcado(vmMapa: MapaViewModel, punto: PuntoMarcado, onCerrar: () -> Unit, modifier: Modifier = Modifier) {
    // A null division is a real answer (off the loaded maps), so a separate flag tells it apart
    // from a lookup still running.
    var buscada by remember(punto) { mutableStateOf(false) }
    var division by remember(punto) { mutableStateOf<Comuna?>(null) }
    // Keyed on punto: if the point changes during the lookup, the running coroutine is cancelled
    // and a new one starts, so a slow answer for the old point never lands in the new state.
    LaunchedEffect(punto) {
        // Geometric work, kept off the main thread as guardarLugar does.
        division = withContext(Dispatchers.Default) { vmMapa.comunaEn(punto.latitud, punto.longitud) }
        // This is set after division, so by the time the text sees the flag as true, division
        // already holds the final answer.
        buscada = true
    }
    // Both dialog flags are keyed on punto as well, so selecting a new point while a dialog is
    // open drops that dialog.
    var guardando by remember(punto) { mutableStateOf(false) }
    var eligiendoRadio by remember(punto) { mutableStateOf(false) }

    TarjetaVidrio(modifier = modifier) {
        Column(Modifier.padding(start = 16.dp, end = 4.dp, bottom = 4.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f).padding(top = 12.dp)) {
                    Text(punto.titulo, fontWeight = FontWeight.SemiBold)
                    Text(punto.detalle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(2.dp))
                    // There are three outcomes: the lookup is still pending, it found a division
                    // (formatted by textoDivision), or it finished and returned null.
                    Text(
                        if (!buscada) "Buscando la división…"
                        else division?.let(::textoDivision) ?: "Fuera de las zonas descargadas",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                IconButton(onClick = onCerrar, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Filled.Close, contentDescription = "Cerrar", modifier = Modifier.size(20.dp))
                }
            }
            Row {
                TextButton(onClick = { guardando = true }) { Text("Guardar") }
                TextButton(onClick = { eligiendoRadio = true }) { Text("Destino") }
                // Exploring needs no dialog and leaves the card open. The coordinate is rebuilt
                // from the point's own latitude and longitude.
                TextButton(onClick = { vmMapa.explorarAlrededorDe(Coordenada(punto.latitud, punto.longitud)) }) {
                    Text("Explorar calles")
                }
            }
        }
    }

    // Saving starts from the point's suggested name and an empty note. The flag is cleared only
    // after guardarLugar has been called, and cancelling clears it without saving anything.
    if (guardando) {
        DialogoNombreNota(
            titulo = "Guardar el punto",
            nombreInicial = punto.nombreSugerido,
            notaInicial = "",
            onConfirmar = { nombre, nota ->
                vmMapa.guardarLugar(nombre, nota, punto.latitud, punto.longitud)
                guardando = false
            },
            onCancelar = { guardando = false },
        )
    }
    // Confirming passes the radius picked in DialogoDestino, together with the point and its
    // suggested name, to marcarDestino, and then closes the dialog.
    if (eligiendoRadio) {
        DialogoDestino(
            onMarcar = { radioM ->
                vmMapa.marcarDestino(Coordenada(punto.latitud, punto.longitud), punto.nombreSugerido, radioM)
                eligiendoRadio = false
            },
            onCancelar = { eligiendoRadio = false },
        )
    }
}

/** "Comuna de Talca · Región del Maule", con la palabra que use el país para su unidad. */
private fun textoDivision(comuna: Comuna): String =
    "${Vocabulario.unidad(comuna.pais).replaceFirstChar { it.uppercase() }} de ${comuna.nombre} · ${comuna.region}"

/**
 * Lets the user pick an alert radius before marking the destination. The pick lives in this
 * dialog's own state and reaches the caller only when the confirm button calls onMarcar.
 * Dismissing outside the dialog or pressing Cancelar both call onCancelar and discard the pick.
 */
@Composable
private fun DialogoDestino(onMarcar: (Double) -> Unit, onCancelar: () -> Unit) {
    // remember has no key here: the pick survives recomposition while the dialog is shown, and
    // because the caller removes the dialog on confirm or cancel, the next opening starts again
    // from the default radius converted to Double.
    var radioM by remember { mutableDoubleStateOf(Preferencias.RADIO_DESTINO_POR_DEFECTO.toDouble()) }
    AlertDialog(
        onDismissRequest = onCancelar,
        title = { Text("Marcar como destino") },
        text = {
            Column {
                Text("Avisarme al llegar a esta distancia:", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                SelectorRadioDestino(radioM, onElegir = { radioM = it })
            }
        },
        confirmButton = { Button(onClick = { onMarcar(radioM) }) { Text("Marcar destino") } },
        dismissButton = { TextButton(onClick = onCancelar) { Text("Cancelar") } },
    )
}
