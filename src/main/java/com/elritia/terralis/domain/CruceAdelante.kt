package com.elritia.terralis.domain

/**
 * Próximo cruce de límites comunales por delante del usuario: a qué comuna entra,
 * a cuántos metros y si con eso cambia de país.
 */
data class CruceAdelante(
    val siguiente: Comuna?,
    val distanciaM: Double,
    val cambiaDePais: Boolean,
)
