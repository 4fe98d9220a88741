package com.elritia.terralis.domain

/**
 * Coordenada destino: nombre y posición. [radioAvisoM] es el radio en metros dentro del
 * cual el destino dispara avisos. El radio es por-destino, no un valor global.
 */
data class Destino(
    val nombre: String,
    val latitud: Double,
    val longitud: Double,
    val radioAvisoM: Double,
)
