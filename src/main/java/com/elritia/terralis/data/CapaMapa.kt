package com.elritia.terralis.data

/** Una capa del mapa base ya construida y lista para dibujar. */
class CapaMapa(
        val nombre: String,
        val tipo: Int,
        val elementos: List<ElementoMapa>
) {
    // Rejilla espacial construida una sola vez, cuando se pide por primera vez.
    val rejilla: RejillaCapa by lazy { RejillaCapa(elementos) }
}
