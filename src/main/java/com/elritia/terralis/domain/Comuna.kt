package com.elritia.terralis.domain

import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.prep.PreparedGeometry
import org.locationtech.jts.operation.distance.IndexedFacetDistance

/** Comuna con su geometría y la versión preparada de ella para consultas de contención. */
data class Comuna(
    val codigo: String,
    val nombre: String,
    val provincia: String,
    val region: String,
    val pais: String,
    val geometria: Geometry,
    val preparada: PreparedGeometry,
) {
    /** Borde de la geometría, calculado una sola vez y recién cuando se lo pide. */
    val borde: Geometry by lazy { geometria.boundary }

    /** Índice del [borde] para consultar distancias, calculado una sola vez. */
    val indiceBorde: IndexedFacetDistance by lazy { IndexedFacetDistance(borde) }

    /** Centroide de la geometría como coordenada. */
    val centro: Coordenada by lazy {
        // JTS keeps longitude in x and latitude in y, so the centroid's y becomes the latitude
        // here.
        val c = geometria.centroid
        Coordenada(c.y, c.x)
    }
}
