/*
 * Enumerates two modes, each paired with a Spanish text label.
 */
package com.elritia.terralis.ui

internal enum class Modo(val etiqueta: String) {
    COMENTARIO("Comentario"),
    LIMITE("Límite mal dibujado"),
}
