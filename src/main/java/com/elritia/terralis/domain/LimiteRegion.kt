package com.elritia.terralis.domain

import org.locationtech.jts.geom.Geometry

/** Contorno de una región (geometría JTS) y su centro. */
data class LimiteRegion(
    val region: String,
    val contorno: Geometry,
    val centro: Coordenada,
)
