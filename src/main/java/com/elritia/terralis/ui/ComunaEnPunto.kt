package com.elritia.terralis.ui

import com.elritia.terralis.domain.Comuna

/** División del mapa bajo una posición. */
suspend fun MapaViewModel.comunaEn(latitud: Double, longitud: Double): Comuna? =
    divisionEn(latitud, longitud)
