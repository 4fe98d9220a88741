/*
 * Draws one requirement of background mode as a row: a check or warning icon, the title and, only
 * while the requirement is pending, the instruction text and an "Abrir" button that calls onAbrir.
 */
package com.elritia.terralis.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Un requisito del modo en segundo plano: cumplido, o con lo que hay que hacer y el botón que
 * abre el ajuste que lo concede.
 */
@Composable
internal fun RequisitoSegundoPlano(
    completado: Boolean,
    titulo: String,
    accion: String,
    onAbrir: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon, tint and content description all switch on completado together, so a screen reader
        // hears "Listo" or "Pendiente" to match the symbol shown.
        Icon(
            if (completado) Icons.Filled.CheckCircle else Icons.Filled.Warning,
            contentDescription = if (completado) "Listo" else "Pendiente",
            tint = if (completado) Paleta.marca else Paleta.aviso,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(10.dp))
        // The weight gives the text column all the width the icon and button leave, so long
        // instructions wrap instead of pushing the button off the row's end.
        Column(Modifier.weight(1f)) {
            Text(titulo, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            // Once granted, the explanation of how to grant it is no longer needed.
            if (!completado) Text(
                accion,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A completed requirement has nothing left to open, so its row shows no button.
        if (!completado) TextButton(onClick = onAbrir) { Text("Abrir") }
    }
}
