package com.elritia.terralis.domain

/** Una comuna vecina con la distancia al borde compartido. */
data class Vecina(val comuna: Comuna, val distanciaM: Double)
