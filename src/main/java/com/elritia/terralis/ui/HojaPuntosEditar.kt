/*
 * Callable handler that marks its point as being edited by storing it in the shared editing state.
 */
package com.elritia.terralis.ui

import androidx.compose.runtime.MutableState
import com.elritia.terralis.domain.PuntoGuardado

internal class HojaPuntosEditar(
    private val punto: PuntoGuardado,
    private val editando: MutableState<PuntoGuardado?>,
) : () -> Unit {
    override fun invoke() { editando.value = punto }
}
