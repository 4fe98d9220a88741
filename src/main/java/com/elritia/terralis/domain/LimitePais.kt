package com.elritia.terralis.domain

import org.locationtech.jts.geom.Geometry

/** Contorno de un país como geometría JTS, junto con su nombre. */
data class LimitePais(
    val pais: String,
    val contorno: Geometry,
)
