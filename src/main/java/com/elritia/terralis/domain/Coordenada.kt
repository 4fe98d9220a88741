package com.elritia.terralis.domain

/** Coordenada geográfica: latitud y longitud. */
data class Coordenada(val latitud: Double, val longitud: Double)
