package com.elritia.terralis.ui

import androidx.compose.ui.graphics.Color

/**
 * Calidad aproximada de señal del GPS, con su etiqueta, número de barras y color para el
 * indicador.
 */
internal enum class CalidadGps(val etiqueta: String, val barras: Int) {
    /**
     * Bars drop by one per level, from 4 down to 0.
     */
    BUENA("Buena", 4),
    REGULAR("Regular", 3),
    DEBIL("Débil", 2),
    BUSCANDO("Buscando", 1),
    PERDIDA("Sin señal", 0);

    /**
     * The when has no else, so a new entry will not compile until it gets a color.
     */
    val color: Color
        get() = when (this) {
            BUENA -> Paleta.marca
            REGULAR -> Paleta.senal
            DEBIL -> Paleta.aviso
            BUSCANDO -> Paleta.aviso
            PERDIDA -> Paleta.peligro
        }

    /** `true` cuando la señal ya es mala (débil, perdida o buscando). */
    val esMuyMala: Boolean
        get() = this == DEBIL || this == BUSCANDO || this == PERDIDA
}
