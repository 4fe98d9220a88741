package com.elritia.terralis.domain

/** Los contornos de las regiones y países cargados. Ambas listas quedan vacías por defecto. */
data class LimitesMapa(
    val regiones: List<LimiteRegion> = emptyList(),
    val paises: List<LimitePais> = emptyList(),
)
