/*
 * Shows a dialog that either collects a free comment with an optional contact or a report about a
 * wrongly drawn border, and sends it through ClienteReportes from a coroutine tied to the dialog.
 * All input lives in remembered state. enviar checks that input, picks the place for a border
 * report, launches the matching call and then writes the server's answer into aviso. The place
 * comes from the live fix in estado when there is one; otherwise it comes from the marked point,
 * whose division produceState looks up.
 */
package com.elritia.terralis.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elritia.terralis.data.ClienteReportes
import com.elritia.terralis.domain.Comuna
import com.elritia.terralis.domain.Coordenada
import kotlinx.coroutines.launch

/**
 * Shown both as the refusal in enviar and as the place line in border mode, so the warning reads
 * the same before and after pressing Enviar.
 */
private const val SIN_LUGAR = "Sin posición ni punto marcado: toca el mapa donde está el error."

/**
 * Comentario libre o reporte de un límite mal dibujado, enviados al servidor con
 * [ClienteReportes]. El reporte va con la posición actual o, sin ella, con [puntoMarcado].
 */
@Composable
internal fun DialogoComentario(vmMapa: MapaViewModel, estado: EstadoPantalla, puntoMarcado: PuntoMarcado?, onCerrar: () -> Unit) {
    // Starts in comment mode. modo decides which fields are drawn and, through enviar, which of
    // the two ClienteReportes calls is made.
    var modo by remember { mutableStateOf(Modo.COMENTARIO) }
    // Both modes edit this one text, so what was typed as a comment stays in the field after
    // switching to a border report, and the other way round.
    var texto by remember { mutableStateOf("") }
    // Sent only with a comment: a border report leaves it out even when it was filled in before
    // switching modes.
    var contacto by remember { mutableStateOf("") }
    // Read only by a border report, where an empty field is sent as an empty string; it is cleared
    // together with texto after a successful send.
    var comunaReal by remember { mutableStateOf("") }
    // While true the Enviar button is disabled, so one request must come back before another can
    // start.
    var enviando by remember { mutableStateOf(false) }
    // The message under the fields: the server's answer, or why nothing was sent. The flag colours
    // it as an error.
    var aviso by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // This scope is cancelled when the dialog leaves the composition, so closing the dialog
    // mid-request also cancels the coroutine that would write enviando and aviso.
    val alcance = rememberCoroutineScope()

    // The place a border report is about, with the division the app gives there. The live fix
    // already carries its division; a marked point asks the view model (comunaEn).
    val enPuntoMarcado by produceState<Pair<Coordenada, Comuna?>?>(null, puntoMarcado) {
        // Restarts whenever puntoMarcado changes. Until the lookup returns, the value is null, so
        // in border mode without a live fix the dialog briefly shows SIN_LUGAR even though a point
        // is marked.
        value = puntoMarcado?.let { Coordenada(it.latitud, it.longitud) to vmMapa.comunaEn(it.latitud, it.longitud) }
    }
    // The live fix wins: with both a fix and a marked point, the report is about where the user is
    // and the marked point is ignored.
    val lugar: Pair<Coordenada, Comuna?>? = estado.ubicacion
        ?.let { Coordenada(it.posicion.latitud, it.posicion.longitud) to it.comuna }
        ?: enPuntoMarcado

    // A local function rebuilt on every recomposition, so when pressed it reads the current modo,
    // texto and lugar.
    fun enviar() {
        // isBlank also refuses text made only of spaces. The message names what is missing in the
        // current mode.
        if (texto.isBlank()) {
            aviso = false to if (modo == Modo.COMENTARIO) "Escribe tu comentario antes de enviarlo."
            else "Describe qué está mal en el límite antes de enviarlo."
            return
        }
        // Without a place the report says nothing the server could check, so it is not sent.
        val (punto, comuna) = if (modo == Modo.LIMITE) {
            // The return inside run leaves enviar itself, so nothing is launched and enviando
            // stays false. In comment mode the pair is null to null, and that null punto is what
            // selects the comment branch below.
            lugar ?: run {
                aviso = false to SIN_LUGAR
                return
            }
        } else null to null
        // Set before launching, so the old message disappears and "Enviando…" shows at once.
        enviando = true
        aviso = null
        alcance.launch {
            // Only a border report carries a place.
            val resultado = if (punto == null) {
                // Text and contact are trimmed; an empty contact is still sent, as an empty
                // string.
                ClienteReportes.enviarComentario(texto.trim(), contacto.trim())
            } else {
                // With no division at that place, the report names it "Sin comuna" and sends an
                // empty region.
                ClienteReportes.enviarReporteLimite(
                    punto.latitud,
                    punto.longitud,
                    comuna?.nombre ?: "Sin comuna",
                    comunaReal.trim(),
                    texto.trim(),
                    comuna?.region.orEmpty(),
                )
            }
            // Reset whatever the outcome, so a failed send can be retried.
            enviando = false
            // The flag is the negation of ok. A failure is drawn in the error colour and a success
            // in Paleta.marca, and the server's message is shown either way.
            aviso = !resultado.ok to resultado.mensaje
            // Emptied once delivered, so a second press is refused instead of sending it twice.
            if (resultado.ok) { texto = ""; comunaReal = "" }
        }
    }

    // A tap outside or the back button also calls onCerrar, even while a request is still running.
    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text("Escríbenos") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per Modo entry, in declaration order. Picking a mode clears aviso,
                    // so an error about the other mode does not linger.
                    Modo.entries.forEach { opcion ->
                        FilterChip(
                            selected = modo == opcion,
                            onClick = { modo = opcion; aviso = null },
                            label = { Text(opcion.etiqueta) },
                        )
                    }
                }
                when (modo) {
                    Modo.COMENTARIO -> {
                        OutlinedTextField(
                            value = texto,
                            onValueChange = { texto = it },
                            label = { Text("Tu comentario o sugerencia") },
                            minLines = 3,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = contacto,
                            onValueChange = { contacto = it },
                            label = { Text("Contacto (opcional)") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Modo.LIMITE -> {
                        // With a live fix in division A of region R, this reads "Donde estás, la
                        // app dice: A, R."; without a division it says "Sin comuna" and adds no
                        // region.
                        Text(
                            if (lugar == null) SIN_LUGAR
                            else (if (estado.ubicacion != null) "Donde estás" else "En el punto marcado") +
                                ", la app dice: ${lugar.second?.nombre ?: "Sin comuna"}" +
                                (lugar.second?.region?.let { ", $it" } ?: "") + ".",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        OutlinedTextField(
                            value = comunaReal,
                            onValueChange = { comunaReal = it },
                            label = { Text("¿Dónde es en realidad?") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = texto,
                            onValueChange = { texto = it },
                            label = { Text("Qué está mal") },
                            minLines = 3,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            "El reporte no lleva tu nombre ni tu correo: solo este lugar y lo que escribas.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                if (enviando) Text("Enviando…", style = MaterialTheme.typography.bodySmall)
                aviso?.let { (esError, mensaje) ->
                    Text(
                        mensaje,
                        color = if (esError) MaterialTheme.colorScheme.error else Paleta.marca,
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = ::enviar, enabled = !enviando) { Text("Enviar") }
        },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cerrar") } },
    )
}
