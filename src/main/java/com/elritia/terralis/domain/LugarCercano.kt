package com.elritia.terralis.domain

/**
 * Lugar habitado más cercano al usuario: a qué distancia queda, de qué lado respecto del rumbo
 * (null si está de frente o de espaldas, o sin rumbo) y su tipo. El tipo se usa para medir si
 * estás adentro con el radio de ese tipo (ver [estasDentro]).
 */
data class LugarCercano(
    val nombre: String,
    val distanciaM: Double,
    val aLaDerecha: Boolean?,
    val tipo: String = "pueblo",
) {
    /** Si estás dentro del lugar, según su tipo: una ciudad tiene un radio de 4 km; un pueblo,
     *  1,8 km; una aldea, 900 m. */
    val estasDentro: Boolean get() = distanciaM <= when (tipo) {
        "ciudad" -> RADIO_CIUDAD_M
        "aldea" -> RADIO_ALDEA_M
        else -> RADIO_PUEBLO_M
    }

    /**
     * Any type other than ciudad or aldea uses the pueblo radius.
     */
    private companion object {
        const val RADIO_CIUDAD_M = 4_000.0
        const val RADIO_PUEBLO_M = 1_800.0
        const val RADIO_ALDEA_M = 900.0
    }
}
