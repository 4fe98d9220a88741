package com.elritia.terralis.ui

import com.elritia.terralis.data.ZonaEnLista

private const val COMUNAS_INCLUIDAS = 30

/**
 * Orden de la lista de zonas: por país (según [ORDEN_PAIS]), el país
 * completo antes que sus regiones, y después por nombre.
 */
val COMPARADOR_ZONAS: Comparator<ZonaEnLista> =
    compareBy({ ORDEN_PAIS[it.pais] ?: 9 }, { if (it.esPaisCompleto) 0 else 1 }, { it.nombre })

/** La región del atlas incluido: código y nombre. */
private const val CODIGO_INCLUIDO = "region-del-maule"
private const val REGION_INCLUIDA = "Región del Maule"

/** Prioridad de cada país en la lista; los que no figuran van al final. */
private val ORDEN_PAIS = mapOf(
    "Chile" to 0,
    "Argentina" to 1,
    "Perú" to 2,
    "España" to 3,
    "Portugal" to 4,
    "Italia" to 5,
)
