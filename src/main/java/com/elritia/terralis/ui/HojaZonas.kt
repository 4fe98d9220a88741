/*
 * Shows a modal bottom sheet listing downloadable map zones grouped by country, where each row
 * lets the user download, cancel, retry, update or delete its zone. HojaZonas reads the UI state
 * exposed by ZonasViewModel and sends every user action back to it as a call carrying the zone's
 * codigo. FilaZona draws one zone from its EstadoZona, and Aviso draws the tinted warning boxes.
 * Deleting takes two steps: the row's callback only stores the zone in local state, and the
 * ViewModel's eliminar is called after the user confirms in the dialog.
 */
package com.elritia.terralis.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.elritia.terralis.data.EstadoZona
import com.elritia.terralis.data.ZonaEnLista
import com.elritia.terralis.ui.mapa.PaletaMapa

/**
 * Formats a byte count as a short size text, using a comma as the decimal mark.
 */
private fun pesoLegible(bytes: Long): String =
    when {
        // Zero or a negative count shows a dash, so an unknown size never reads as "0 KB".
        bytes <= 0L -> "—"
        // Below 1 MiB the value is integer-divided by 1024, so 2048 gives "2 KB" and 500 gives "0
        // KB"; from 1048576 up, 1572864 gives "1.5 MB" and then "1,5 MB" after the replace.
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> "%.1f MB".format(bytes / 1048576.0).replace('.', ',')
    }

/** Catálogo de zonas y descargas. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HojaZonas(vm: ZonasViewModel, onCerrar: () -> Unit) {
    // The state is collected with lifecycle awareness, so the sheet stops reading updates while
    // the app is in the background.
    val estado by vm.estado.collectAsStateWithLifecycle()
    // Holds the zone waiting for delete confirmation; a non-null value is what makes the dialog
    // below appear.
    val aEliminar = remember { mutableStateOf<ZonaEnLista?>(null) }
    // Consultar la lista al abrir.
    LaunchedEffect(Unit) { vm.refrescarCatalogo() }

    // Skipping the partially expanded state makes the sheet open straight to full height.
    val estadoHoja = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onCerrar,
        sheetState = estadoHoja,
    ) {
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Closing through this button and dismissing the sheet both call the same
                // onCerrar.
                IconButton(onClick = onCerrar, modifier = Modifier.size(34.dp)) { Icon(Icons.Default.Close, null) }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Zonas del mapa", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text(
                        "Descarga las que necesites, país por país. Una vez bajadas funcionan sin internet.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Refresh is disabled while a fetch is running, so taps cannot start overlapping
                // catalog requests.
                IconButton(onClick = { vm.refrescarCatalogo() }, enabled = !estado.cargando) {
                    Icon(Icons.Default.Refresh, null)
                }
            }

            Spacer(Modifier.height(10.dp))

            // This warning depends only on the ViewModel's servidorConfigurado flag and appears
            // alongside any fetch error, not in place of it.
            if (!vm.servidorConfigurado) {
                Aviso(
                    "Falta configurar el servidor",
                    "Todavía no se ha puesto la dirección de tu sitio en la app, así que no hay de dónde descargar zonas.",
                )
                Spacer(Modifier.height(10.dp))
            }
            estado.error?.let {
                Aviso("No se pudo consultar el catálogo", it)
                Spacer(Modifier.height(10.dp))
            }

            // The spinner appears only while loading with at most one zone known, so a refresh
            // over an existing list keeps the list visible instead of blanking it.
            if (estado.cargando && estado.zonas.size <= 1) {
                Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }

            // The height cap gives the lazy list a bounded size inside the non-scrolling Column of
            // the sheet.
            LazyColumn(
                modifier = Modifier.heightIn(max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Headers are added whenever the country changes from the previous zone, so the
                // zones of one country must be contiguous in the list; a second run of the same
                // country would emit another header with the same key, and LazyColumn rejects
                // duplicate keys.
                var paisAnterior: String? = null
                for (zona in estado.zonas) {
                    if (zona.pais != paisAnterior) {
                        paisAnterior = zona.pais
                        item(key = "encabezado-${zona.pais}") {
                            Text(zona.pais, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        }
                    }
                    // Keying rows by codigo lets Compose keep each row's state across reorders;
                    // codes must be unique and must not equal any "encabezado-" key.
                    item(key = zona.codigo) {
                        FilaZona(
                            zona,
                            onDescargar = { vm.descargar(zona.codigo) },
                            onCancelar = { vm.cancelarDescarga(zona.codigo) },
                            onEliminar = { aEliminar.value = zona },
                        )
                    }
                }
            }

            // The total is hidden when nothing is stored, which also avoids showing the dash that
            // pesoLegible returns for zero.
            if (estado.espacioUsadoBytes > 0) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "Espacio usado por las zonas descargadas: ${pesoLegible(estado.espacioUsadoBytes)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // The dialog sits outside the sheet content so it shows above the sheet; confirming deletes by
    // code and then clears the pending zone, and any dismissal just clears it.
    aEliminar.value?.let { zona ->
        AlertDialog(
            onDismissRequest = { aEliminar.value = null },
            title = { Text("¿Borrar ${zona.nombre}?") },
            text = {
                Text("Se liberarán ${pesoLegible(zona.bytes)}. Podrás volver a descargarla cuando tengas internet.")
            },
            confirmButton = {
                Button(onClick = { vm.eliminar(zona.codigo); aEliminar.value = null }) { Text("Borrar") }
            },
            dismissButton = { TextButton(onClick = { aEliminar.value = null }) { Text("Cancelar") } },
        )
    }
}

/**
 * Draws one zone card: a summary line, action buttons chosen by the zone's state, and an extra
 * status line for states that need one.
 */
@Composable
private fun FilaZona(
    zona: ZonaEnLista,
    onDescargar: () -> Unit,
    onCancelar: () -> Unit,
    onEliminar: () -> Unit,
) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Column(Modifier.padding(start = 14.dp, top = 12.dp, end = 6.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(zona.nombre, fontWeight = FontWeight.SemiBold)
                    // Only the facts that apply are joined with a dot separator, so 12 units,
                    // 3145728 bytes and a full country give "12 unidades  ·  3,0 MB  ·  país
                    // completo".
                    val datos = buildString {
                        if (zona.comunas > 0) append("${zona.comunas} unidades")
                        if (zona.bytes > 0) {
                            if (isNotEmpty()) append("  ·  ")
                            append(pesoLegible(zona.bytes))
                        }
                        if (zona.esPaisCompleto) {
                            if (isNotEmpty()) append("  ·  ")
                            append("país completo")
                        }
                        if (zona.incluidaEnLaApp) {
                            if (isNotEmpty()) append("  ·  ")
                            append("incluida en la app")
                        }
                    }
                    Text(datos, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Each state gets its own actions; because the when is exhaustive over EstadoZona,
                // every new state added there must be handled here.
                when (zona.estado) {
                    is EstadoZona.NoInstalada ->
                        IconButton(onClick = onDescargar) {
                            Icon(
                                when {
                                    // A full-country zone gets the globe icon even if it is also a
                                    // group, since that check comes first.
                                    zona.esPaisCompleto -> Icons.Default.Language
                                    zona.esGrupo -> Icons.Default.CloudDownload
                                    else -> Icons.Default.Download
                                },
                                contentDescription = "Descargar",
                            )
                        }
                    is EstadoZona.Instalada -> {
                        // The check icon uses the map palette colour, linking installed zones to
                        // the map styling.
                        Icon(Icons.Default.CheckCircle, "Descargada", tint = PaletaMapa.BORDE_ACTUAL, modifier = Modifier.size(22.dp))
                        // Las incluidas en la app no se pueden borrar.
                        if (!zona.incluidaEnLaApp) {
                            IconButton(onClick = onEliminar) {
                                Icon(
                                    if (zona.esPaisCompleto) Icons.Default.Delete else Icons.Default.DeleteSweep,
                                    contentDescription = "Borrar",
                                )
                            }
                        } else Spacer(Modifier.width(12.dp))
                    }
                    is EstadoZona.ActualizacionDisponible -> {
                        // An update reuses onDescargar, so the ViewModel decides that downloading
                        // an installed zone replaces its current version.
                        IconButton(onClick = onDescargar) { Icon(Icons.Default.SystemUpdateAlt, "Actualizar") }
                        // This delete button is shown without checking incluidaEnLaApp, unlike the
                        // installed case above.
                        IconButton(onClick = onEliminar) { Icon(Icons.Default.Delete, "Borrar versión actual") }
                    }
                    is EstadoZona.EnEspera, is EstadoZona.Descargando ->
                        TextButton(onClick = onCancelar) { Text("Cancelar") }
                    is EstadoZona.Fallida ->
                        TextButton(onClick = onDescargar) { Text("Reintentar") }
                }
            }
            // A second when adds the detail line under the row; Instalada and NoInstalada fall
            // into the empty branch and add nothing.
            when (val estado = zona.estado) {
                is EstadoZona.EnEspera -> {
                    Spacer(Modifier.height(6.dp))
                    Text("En espera · se descargan de una en una", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                is EstadoZona.Descargando -> {
                    Spacer(Modifier.height(8.dp))
                    // Sin avance conocido se muestra una barra indeterminada.
                    if (estado.avance >= 0f) {
                        LinearProgressIndicator(progress = { estado.avance }, modifier = Modifier.fillMaxWidth().height(5.dp))
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(5.dp))
                    }
                    Spacer(Modifier.height(4.dp))
                    // The received count is shown in either case, so progress stays visible even
                    // when no percentage can be computed.
                    Text("Descargando… ${pesoLegible(estado.bytesRecibidos)}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                is EstadoZona.ActualizacionDisponible -> {
                    Spacer(Modifier.height(4.dp))
                    Text("Hay una versión más nueva disponible", style = MaterialTheme.typography.labelSmall, color = PaletaMapa.OBJETIVO)
                }
                is EstadoZona.Fallida -> {
                    Spacer(Modifier.height(4.dp))
                    // The failure reason is shown as given in the state, in the error colour.
                    Text(estado.motivo, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
                }
                else -> {}
            }
        }
    }
}

/**
 * Warning box with a title and a detail text, used both for the unconfigured server and for
 * catalog errors.
 */
@Composable
private fun Aviso(titulo: String, detalle: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.error.copy(alpha = 0.15f),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(titulo, fontWeight = FontWeight.SemiBold)
            Text(detalle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
