/*
 * Callable handler that passes its point's id to the objective callback when invoked.
 */
package com.elritia.terralis.ui

import com.elritia.terralis.domain.PuntoGuardado

internal class HojaPuntosObjetivo(
    private val onObjetivo: (Long) -> Unit,
    private val punto: PuntoGuardado,
) : () -> Unit {
    override fun invoke() = onObjetivo(punto.id)
}
