/*
 * Holds the zone list state; by default it is not loading, has no error or zones, and uses zero
 * bytes.
 */
package com.elritia.terralis.ui

import com.elritia.terralis.data.ZonaEnLista

data class EstadoZonas(
    val cargando: Boolean = false,
    val error: String? = null,
    val zonas: List<ZonaEnLista> = emptyList(),
    val espacioUsadoBytes: Long = 0,
)
