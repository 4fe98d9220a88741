/*
 * Draws the settings as a modal bottom sheet that keeps no setting of its own. Every value it
 * shows comes from EstadoPantalla and every change goes to a MapaViewModel method, so a chip or
 * switch moves only once the view model publishes a new estado. Permissions, the battery
 * exemption, the author's page and closing the app are left to callbacks from the caller, while
 * the background section is built by HojaAjustesContenido. Titulo and FilaInterruptor give the
 * sections one shared heading style and one shared switch row.
 */
package com.elritia.terralis.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elritia.terralis.data.Configuracion
import com.elritia.terralis.domain.Geodesia
import com.elritia.terralis.domain.IconoUsuario

/** Distancias al límite, en metros, entre las que se elige el aviso previo. */
private val UMBRALES_M = listOf(100.0, 300.0, 500.0, 1_000.0)

/** Ajustes de la app: ícono, aviso previo, interruptores, segundo plano, mapas y enlaces. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun HojaAjustes(
    vmMapa: MapaViewModel,
    estado: EstadoPantalla,
    tienePermisoSegundoPlano: Boolean,
    sinAhorroBateria: Boolean,
    alPermisoSegundoPlano: () -> Unit,
    alExencionBateria: () -> Unit,
    alWebAutor: () -> Unit,
    alCerrarApp: () -> Unit,
    onCerrar: () -> Unit,
) {
    // The activity has no action for the privacy page, so it opens through Compose's URI handler,
    // which starts the browser's VIEW intent.
    val manejadorEnlaces = LocalUriHandler.current
    // skipPartiallyExpanded opens the sheet straight to full height with no half-open stop, so a
    // swipe down hides it at once.
    val estadoHoja = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onCerrar,
        sheetState = estadoHoja,
    ) {
        // The settings are longer than a phone screen, so the column scrolls inside the sheet.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The close button calls the same onCerrar as swiping the sheet away, so both
                // paths close it alike.
                IconButton(onClick = onCerrar, modifier = Modifier.size(34.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "Cerrar")
                }
                Spacer(Modifier.width(12.dp))
                Text("Ajustes", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(12.dp))
            Titulo("Tu ícono en el mapa")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per IconoUsuario entry, selected by comparing it with estado.icono. A
                // tap only sends the choice to the view model, and the chip lights up from the
                // next estado.
                IconoUsuario.entries.forEach { icono ->
                    FilterChip(
                        selected = estado.icono == icono,
                        onClick = { vmMapa.elegirIcono(icono) },
                        label = { Text(icono.etiqueta) },
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            Titulo("Avisar antes del límite")
            Text(
                "A qué distancia del borde empieza el aviso de que te acercas.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // selected compares Doubles exactly, so a stored threshold that is not in
                // UMBRALES_M, say 200.0, leaves every chip unselected.
                UMBRALES_M.forEach { metros ->
                    FilterChip(
                        selected = estado.umbralM == metros,
                        onClick = { vmMapa.cambiarUmbral(metros) },
                        label = { Text(Geodesia.formatearDistancia(metros)) },
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            // toggleable passes the new value, that is !activo, straight to the view model's
            // toggle.
            FilaInterruptor(
                "Avisos al cruzar",
                "Notificación y vibración al acercarte a un límite y al cruzarlo.",
                estado.avisosActivos,
                vmMapa::alternarAvisos,
            )
            FilaInterruptor(
                "Nombres en el mapa",
                "Muestra los nombres de las divisiones, calles y lugares.",
                estado.mostrarNombres,
                vmMapa::alternarNombres,
            )
            FilaInterruptor(
                "Modo avión",
                "Para viajar en avión: acepta posiciones menos precisas y saltos largos entre ellas, " +
                    "y deja de lado calles y lugares cercanos.",
                estado.modoAvion,
                vmMapa::alternarModoAvion,
            )
            FilaInterruptor(
                "Estadísticas de uso",
                "Envía datos anónimos de uso, sin tu ubicación, para mejorar la app.",
                estado.estadisticasActivas,
                vmMapa::alternarEstadisticas,
            )

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // HojaAjustesContenido's content is a ColumnScope extension, so it needs a column
            // around it.
            Column {
                // Built again on every recomposition with the current estado and permission flags,
                // then invoked in this Column's scope.
                with(
                    HojaAjustesContenido(
                        estado,
                        tienePermisoSegundoPlano,
                        alPermisoSegundoPlano,
                        sinAhorroBateria,
                        alExencionBateria,
                        vmMapa::alternarSegundoPlano,
                    )
                ) { invoke() }
            }

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Titulo("Mapas")
            Text(
                "Vuelve a leer las divisiones, calles y zonas descargadas, por si algo se ve mal.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(6.dp))
            // A reload already running would be dropped halfway by a second one, so the button
            // waits until the stage text is empty again.
            OutlinedButton(
                onClick = vmMapa::recargarMapas,
                enabled = estado.etapaCarga.isEmpty(),
            ) { Text("Recargar los mapas") }
            // Shows which stage a running reload is at. Once the stage is empty again, this text
            // goes away and the button above is enabled.
            if (estado.etapaCarga.isNotEmpty()) {
                Text(
                    estado.etapaCarga,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // The privacy address comes from Configuracion. The author's page is not opened here;
            // it goes through the alWebAutor callback instead.
            TextButton(onClick = { manejadorEnlaces.openUri(Configuracion.URL_PRIVACIDAD) }) {
                Text("Política de privacidad")
            }
            TextButton(onClick = alWebAutor) { Text("Web del autor") }
            // Drawn in the error colour to set it apart from the links above; what closing
            // actually does is left to alCerrarApp.
            TextButton(onClick = alCerrarApp) {
                Text("Cerrar la app", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * Shared heading style for each section of the sheet.
 */
@Composable
private fun Titulo(texto: String) {
    Text(texto, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
}

/**
 * A switch row whose value and change both belong to the caller: activo is shown as it is, and
 * onCambio receives the new value.
 */
@Composable
private fun FilaInterruptor(
    titulo: String,
    detalle: String,
    activo: Boolean,
    onCambio: (Boolean) -> Unit,
) {
    // The whole row toggles, and the switch only shows the value: one touch target, read out as a
    // single switch with its title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = activo, role = Role.Switch, onValueChange = onCambio)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the texts all the width left after the switch, so a long detail wraps
        // instead of pushing the switch off the row.
        Column(Modifier.weight(1f).padding(end = 16.dp)) {
            Text(titulo, fontWeight = FontWeight.SemiBold)
            Text(
                detalle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Passing null rather than an empty lambda keeps the switch from taking clicks itself, so
        // a tap on it reaches the row's toggleable.
        Switch(checked = activo, onCheckedChange = null)
    }
}
