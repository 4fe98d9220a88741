/*
 * Shows a dialog with a name field and a note field, both seeded from the initial values and held
 * in local state until the user confirms. Guardar hands both back trimmed through onConfirmar,
 * while Cancelar and dismissal call onCancelar and return nothing. The dialog does not close
 * itself on either path, so the caller must stop showing it.
 */
package com.elritia.terralis.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Pide el nombre y la nota de un punto, para guardarlo o para editarlo. Un nombre vacío se
 * entrega tal cual: quien llama decide qué nombre poner en su lugar.
 */
@Composable
internal fun DialogoNombreNota(
    titulo: String,
    nombreInicial: String,
    notaInicial: String,
    onConfirmar: (nombre: String, nota: String) -> Unit,
    onCancelar: () -> Unit,
) {
    // remember has no keys, so the initial values are read only when the dialog first appears. A
    // later change to nombreInicial does not reach a field that is already shown.
    var nombre by remember { mutableStateOf(nombreInicial) }
    var nota by remember { mutableStateOf(notaInicial) }
    // Dismissing by tapping outside goes through onCancelar, so edits are dropped just as with
    // Cancelar.
    AlertDialog(
        onDismissRequest = onCancelar,
        title = { Text(titulo) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = nombre,
                    onValueChange = { nombre = it },
                    label = { Text("Nombre") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = nota,
                    onValueChange = { nota = it },
                    label = { Text("Nota (opcional)") },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            Button(onClick = { onConfirmar(nombre.trim(), nota.trim()) }) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = onCancelar) { Text("Cancelar") } },
    )
}
