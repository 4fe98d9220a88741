package com.elritia.terralis.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elritia.terralis.domain.Lugar
import kotlinx.coroutines.delay

/** Pausa de tecleo antes de buscar, en milisegundos. */
private const val ESPERA_TECLEO_MS = 300L

/**
 * Campo de búsqueda de lugares con sus resultados: tipo, división y distancia de cada uno.
 * Elegir uno lo entrega a [onElegir] y vacía la búsqueda.
 */
@Composable
internal fun BuscadorLugares(vmMapa: MapaViewModel, onElegir: (Lugar) -> Unit, modifier: Modifier = Modifier) {
    var consulta by remember { mutableStateOf("") }
    // Null means nothing was searched yet, so "no results" shows only after a real search.
    var resultados by remember { mutableStateOf<List<Lugar>?>(null) }
    val foco = LocalFocusManager.current

    // A new letter restarts this effect and cancels the pending search, so fast typing scans the
    // index once, after the pause, not once per letter.
    LaunchedEffect(consulta) {
        if (consulta.isBlank()) {
            resultados = null
            return@LaunchedEffect
        }
        delay(ESPERA_TECLEO_MS)
        resultados = vmMapa.buscarLugares(consulta)
    }

    TarjetaVidrio(modifier = modifier) {
        Column {
            TextField(
                value = consulta,
                onValueChange = { consulta = it },
                placeholder = { Text("Buscar un lugar") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = {
                    if (consulta.isNotEmpty()) {
                        IconButton(onClick = { consulta = "" }) {
                            Icon(Icons.Filled.Close, contentDescription = "Borrar la búsqueda")
                        }
                    }
                },
                singleLine = true,
                // The glass card already draws the background and the edge.
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                ),
                modifier = Modifier.fillMaxWidth(),
            )
            resultados?.let { lugares ->
                if (lugares.isEmpty()) {
                    Text(
                        "No se encontró ningún lugar con ese nombre.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp),
                    )
                }
                // Capped so a long list leaves the map visible below it.
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    items(lugares) { lugar ->
                        FilaLugar(lugar) {
                            foco.clearFocus()
                            consulta = ""
                            onElegir(lugar)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FilaLugar(lugar: Lugar, onElegir: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onElegir)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(lugar.nombre, fontWeight = FontWeight.SemiBold)
        // The marked point shows the same line, so the result and its mark read alike.
        Text(
            PuntoMarcado.deUnaBusqueda(lugar).detalle,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
