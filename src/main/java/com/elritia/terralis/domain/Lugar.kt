package com.elritia.terralis.domain

/**
 * Un lugar poblado del mapa: su nombre, su tipo, sus coordenadas, la comuna y el país en que cae
 * (si se conocen) y la distancia al usuario (cuando se relativiza contra una posición).
 */
data class Lugar(
    val nombre: String,
    val tipo: TipoLugar,
    val latitud: Double,
    val longitud: Double,
    /** Comuna que contiene al lugar, o null si no se determinó. */
    val comuna: String? = null,
    /** País que contiene al lugar, o null si no se determinó. */
    val pais: String? = null,
    /** Distancia al punto de referencia, en metros. Null cuando se listó sin punto de referencia. */
    val distanciaM: Double? = null,
)
