/*
 * Bundles location, active flag and loading flag into a Triple, in the order
 * construirEstadoPantalla destructures them.
 */
package com.elritia.terralis.ui

import com.elritia.terralis.domain.Ubicacion

internal fun combinarUbicacionEstado(ubicacion: Ubicacion?,
                                    activo: Boolean,
                                    cargando: Boolean
) = Triple(ubicacion, activo, cargando)
