/*
 * Filters a stream of alerts and hands only recent, still-relevant ones to the view model for
 * display.
 */
package com.elritia.terralis.ui

import com.elritia.terralis.domain.Alerta
import com.elritia.terralis.domain.TipoAlerta

import kotlinx.coroutines.flow.FlowCollector

class AlertaCollector(private val model: MapaViewModel) : FlowCollector<Alerta> {
    override suspend fun emit(value: Alerta) {
        // An alert whose momento is 31,000 ms older than the current clock time fails the
        // 30-second check and is dropped.
        if (value.tipo != TipoAlerta.LLEGANDO_AL_DESTINO && !value.retirar &&
            System.currentTimeMillis() - value.momento <= 30_000) {
            model.mostrarAlerta(value)
        }
    }
}
