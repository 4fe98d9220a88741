package com.elritia.terralis.ui

import com.elritia.terralis.domain.Destino
import com.elritia.terralis.domain.Posicion
import com.elritia.terralis.domain.Ubicacion

/** Origen y destino del seguimiento. */
internal fun posicionDestino(ubicacion: Ubicacion?,
                            destino: Destino?
): Pair<Posicion?, Destino?> = ubicacion?.posicion to destino
