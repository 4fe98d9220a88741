/*
 * Builds the screen-off settings sheet: a row with a title, an explanation and a switch, plus a
 * checklist of requirements shown only while the setting is on. Every value comes in through the
 * constructor, so the sheet reads estado.segundoPlanoActivo and the two requirement flags but
 * never changes them. Each user action goes out through a callback and shows on screen only once
 * the caller passes updated values.
 */
package com.elritia.terralis.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class HojaAjustesContenido(
    private val estado: EstadoPantalla,
    private val tienePermisoSegundoPlano: Boolean,
    private val onPermisoSegundoPlano: () -> Unit,
    private val sinAhorroDeBateria: Boolean,
    private val onExencionBateria: () -> Unit,
    private val onSegundoPlano: (Boolean) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() { Column(modifier = Modifier.padding(14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all the width the Switch leaves, so long text wraps
            // instead of pushing the Switch out. The end padding keeps a gap before the Switch.
            Column(modifier = Modifier.weight(1f).padding(end = 16.dp)) {
                Text(
                    text = "Seguir con la pantalla apagada",
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "La app sigue midiendo y avisando aunque apagues la " +
                        "pantalla, cambies de app o la cierres. Apágalo si " +
                        "prefieres ahorrar batería: entonces solo funciona " +
                        "mientras la tengas abierta.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The Switch holds no state of its own: it shows estado.segundoPlanoActivo and passes
            // the requested value to onSegundoPlano. It flips back unless the caller updates
            // estado.
            Switch(
                checked = estado.segundoPlanoActivo,
                onCheckedChange = onSegundoPlano,
            )
        }

        // Lo que hay que conceder para que de verdad sobreviva a la
        // pantalla apagada. Se muestra en cuanto está activo.
        if (estado.segundoPlanoActivo) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = "Para que funcione de verdad",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(4.dp))

            // Each requirement pairs a flag with the callback meant to meet it. The flags are
            // fixed for each instance, so a change needs a new instance with new values.
            RequisitoSegundoPlano(
                completado = tienePermisoSegundoPlano,
                titulo = "Ubicación «todo el tiempo»",
                accion = "En los ajustes del sistema, «Permisos» → " +
                    "«Ubicación» → «Permitir todo el tiempo».",
                onAbrir = onPermisoSegundoPlano,
            )
            RequisitoSegundoPlano(
                completado = sinAhorroDeBateria,
                titulo = "Sin ahorro de batería",
                accion = "Muchos teléfonos duermen la app a los pocos minutos " +
                    "de apagar la pantalla. Esto la deja fuera de ese ahorro.",
                onAbrir = onExencionBateria,
            )
        }
    } }
}
