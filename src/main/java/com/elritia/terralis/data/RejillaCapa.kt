package com.elritia.terralis.data

/**
 * Índice espacial mínimo para consultar una capa sin recorrerla entera: una
 * rejilla de casillas cuadradas.
 */
class RejillaCapa(private val elementos: List<ElementoMapa>) {

    /** Elementos que ocupan demasiadas casillas; se devuelven en toda consulta. */
    private val grandes = ArrayList<Int>()
    private val casillas = HashMap<Long, MutableList<Int>>()

    init {
        elementos.forEachIndexed { indice, elemento ->
            val desdeX = elemento.minLon / LADO
            val hastaX = elemento.maxLon / LADO
            val desdeY = elemento.minLat / LADO
            val hastaY = elemento.maxLat / LADO
            // The product is taken as a Long so that very wide elements cannot overflow Int.
            val celdas = (hastaX - desdeX + 1).toLong() * (hastaY - desdeY + 1)
            if (celdas > MAXIMO_CASILLAS) {
                grandes += indice
            } else {
                for (x in desdeX..hastaX) {
                    for (y in desdeY..hastaY) {
                        casillas.getOrPut(clave(x, y)) { ArrayList(4) } += indice
                    }
                }
            }
        }
    }

    fun cercanos(minLon: Int, minLat: Int, maxLon: Int, maxLat: Int): List<ElementoMapa> {
        // The set removes duplicates for elements listed in several cells. The result is a list of
        // candidates, not an exact overlap test.
        val indices = mutableSetOf<Int>().apply { addAll(grandes) }
        for (x in (minLon / LADO)..(maxLon / LADO)) {
            for (y in (minLat / LADO)..(maxLat / LADO)) {
                casillas[clave(x, y)]?.let { indices.addAll(it) }
            }
        }
        return indices.map { elementos[it] }
    }

    /** Empaqueta las dos coordenadas de casilla en un único Long. */
    private fun clave(x: Int, y: Int): Long = (x.toLong() shl 32) or (y.toLong() and 0xffffffffL)

    private companion object {
        const val LADO = 5_000
        const val MAXIMO_CASILLAS = 64
    }
}
