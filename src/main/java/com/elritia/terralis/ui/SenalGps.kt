/*
 * Works out a GPS quality level from three things: whether tracking is on, how long ago the last
 * fix arrived and how accurate it is. That level then drives a four-bar indicator and a
 * dismissable warning card. The level from calidadDelGps feeds IndicadorSenalGps and
 * mensajeSenalEnTierra. mensajeSenalEnTierra checks its branches in order, so BUSCANDO after an
 * earlier fix gets the lost-signal text, and 1 to 3 satellites in use only matter while
 * senal.midiendo is true. TarjetaSenalGps shows the returned pair as titulo and detalle, with the
 * bars beside the title in the level's colour.
 */
package com.elritia.terralis.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elritia.terralis.domain.Ubicacion
import com.elritia.terralis.location.SenalSatelites
import kotlin.math.roundToInt

/**
 * Indicador de la calidad de señal del GPS y el aviso que la acompaña.
 */

// Umbrales de precisión (metros).
private const val PRECISION_JUSTA_M = 20f
/**
 * Both accuracy thresholds are strict greater-than checks, so exactly 20 m is still BUENA and
 * exactly 50 m is REGULAR.
 */
private const val PRECISION_MALA_M = 50f

// Antigüedad de la última posición para darla por retrasada o por perdida.
private const val RETRASO_MS = 10_000L
/**
 * Ages up to 10 s are judged by accuracy, ages from just over 10 s up to 30 s read as BUSCANDO,
 * and anything older reads as PERDIDA.
 */
private const val SIN_SENAL_MS = 30_000L

/**
 * Calidad actual a partir de qué tan reciente y precisa es la última posición.
 */
internal fun calidadDelGps(
    siguiendo: Boolean,
    ubicacion: Ubicacion?,
    recibidaMs: Long?,
    ahoraMs: Long,
): CalidadGps = when {
    // Tracking being off is checked first, so a stopped tracker reads as PERDIDA even when it
    // holds a fresh fix.
    !siguiendo -> CalidadGps.PERDIDA
    // A fix with no receive time is treated like no fix at all, since its age cannot be measured.
    ubicacion == null || recibidaMs == null -> CalidadGps.BUSCANDO
    else -> {
        // Example: a fix received 12,000 ms before ahoraMs has retraso 12,000, which is above
        // 10,000 but not above 30,000, so the result is BUSCANDO whatever its accuracy. Age is
        // checked before accuracy, so an old but precise fix never shows as BUENA.
        val retraso = ahoraMs - recibidaMs
        when {
            retraso > SIN_SENAL_MS -> CalidadGps.PERDIDA
            retraso > RETRASO_MS -> CalidadGps.BUSCANDO
            // Example: precisionM 35 is not above 50 but is above 20, so the result is REGULAR.
            ubicacion.posicion.precisionM > PRECISION_MALA_M -> CalidadGps.DEBIL
            ubicacion.posicion.precisionM > PRECISION_JUSTA_M -> CalidadGps.REGULAR
            else -> CalidadGps.BUENA
        }
    }
}

// Cuánto se espera antes de mostrar el aviso de señal.
internal const val ESPERA_AVISO_SENAL_MS = 15_000L

@Composable
internal fun IndicadorSenalGps(calidad: CalidadGps, modifier: Modifier = Modifier) {
    // Cuatro barras de altura creciente; se encienden tantas como indique la calidad.
    Row(
        modifier = modifier.semantics(mergeDescendants = false) {
            // Screen readers announce the level's label instead of the individual bars.
            contentDescription = "Señal del GPS: ${calidad.etiqueta}"
        },
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Bar i is lit when i is below calidad.barras, and bar heights grow 5, 8, 11 and 14 dp. A
        // barras of 0 leaves every bar in surfaceVariant, and a value of 4 or more lights all
        // four.
        repeat(4) { i ->
            val encendida = i < calidad.barras
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height((5 + i * 3).dp)
                    .clip(RoundedCornerShape(1.dp))
                    .background(
                        if (encendida) calidad.color
                        else MaterialTheme.colorScheme.surfaceVariant
                    ),
            )
        }
    }
}

/**
 * Título y texto del aviso de señal según la calidad del GPS.
 */
internal fun mensajeSenalEnTierra(
    calidad: CalidadGps,
    senal: SenalSatelites,
    precisionM: Float?,
    huboPosicion: Boolean,
): Pair<String, String> = when {
    // Sin posiciones recientes, o dejaron de llegar después de haber tenido una.
    calidad == CalidadGps.PERDIDA ||
        (calidad == CalidadGps.BUSCANDO && huboPosicion) ->
        "Se perdió la señal del GPS" to
            "Hace un rato que no llega ninguna posición. Pasa en túneles, " +
            "estacionamientos o bajo techo; vuelve sola al salir a cielo abierto."

    // El GPS ya ve satélites, pero todavía no los suficientes para ubicarse.
    calidad == CalidadGps.BUSCANDO && senal.midiendo &&
        senal.enUso in 1..3 ->
        "Buscando tu posición" to
            "El GPS ya encontró satélites y le faltan pocos para ubicarte. Si " +
            "estás bajo techo, acércate a una puerta o a un lugar despejado."

    // Todavía no hubo ninguna posición.
    calidad == CalidadGps.BUSCANDO ->
        "Buscando tu posición" to
            "El GPS todavía no te ubica. Bajo techo o entre edificios altos " +
            "cuesta mucho más: sal a un lugar con cielo abierto."

    else ->
        "Señal del GPS muy débil" to
            "La posición llega con mucho error" +
            (precisionM?.let { " (±${it.roundToInt()} m)" } ?: "") +
            ". Cerca de un límite la app podría equivocarse de lado hasta " +
            "que mejore."
}

/**
 * The card holds no state of its own; hiding it is up to the caller through onCerrar.
 */
@Composable
internal fun TarjetaSenalGps(
    calidad: CalidadGps,
    titulo: String,
    detalle: String,
    onCerrar: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TarjetaVidrio(modifier = modifier) {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) lets the text column take all width left over, which keeps the close
            // button pinned to the end edge however long the text is.
            Column(
                modifier = Modifier.weight(1f).padding(vertical = 12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IndicadorSenalGps(calidad)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        titulo,
                        fontWeight = FontWeight.SemiBold,
                        color = calidad.color,
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    detalle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The 40 dp button gives a larger tap area around the 20 dp icon.
            IconButton(onClick = onCerrar, modifier = Modifier.size(40.dp)) {
                Icon(Icons.Filled.Close, contentDescription = "Cerrar",
                    modifier = Modifier.size(20.dp))
            }
        }
    }
}
