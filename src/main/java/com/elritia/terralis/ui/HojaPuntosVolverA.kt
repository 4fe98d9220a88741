/*
 * Callable handler that passes its whole saved point to the return callback when invoked.
 */
package com.elritia.terralis.ui

import com.elritia.terralis.domain.PuntoGuardado

internal class HojaPuntosVolverA(
    private val onVolverA: (PuntoGuardado) -> Unit,
    private val punto: PuntoGuardado,
) : () -> Unit {
    override fun invoke() = onVolverA(punto)
}
