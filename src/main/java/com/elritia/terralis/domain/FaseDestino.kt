package com.elritia.terralis.domain

/**
 * Fase del viaje hacia el destino.
 */
enum class FaseDestino { LEJOS, ACERCANDOSE, LLEGASTE, PASADO }
