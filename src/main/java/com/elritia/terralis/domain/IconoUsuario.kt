package com.elritia.terralis.domain

/**
 * Ícono que el usuario elige para marcar su posición en el mapa.
 */
enum class IconoUsuario(val etiqueta: String) {
    /**
     * etiqueta holds the accented Spanish name, while the constant names are unaccented.
     */
    TRIANGULO("Triángulo"),
    PERSONA("Persona"),
    AUTO("Auto"),
    BUS("Bus"),
    AVION("Avión"),
    BICICLETA("Bicicleta"),
    BARCO("Barco"),
}
