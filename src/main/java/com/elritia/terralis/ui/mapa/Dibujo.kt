package com.elritia.terralis.ui.mapa

import org.locationtech.jts.geom.Envelope

/**
 * Lo preparado para dibujar: la proyección, el área y el caché de trazos,
 * junto con la clave que lo identifica.
 */
internal class Dibujo(
    /** Lo que identifica este dibujo. */
    val clave: List<Any?>,
    val proyeccion: Proyeccion,
    val anclaLon: Double,
    val mppTrazado: Double,
    val area: Envelope,
    val cache: CacheMapa,
) {
    var generacion = 0
}
