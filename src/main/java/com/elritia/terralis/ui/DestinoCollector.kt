/*
 * Wraps a settings collector so that only each settings value's destination, null included, is
 * emitted downstream.
 */
package com.elritia.terralis.ui

import com.elritia.terralis.domain.Destino

import kotlinx.coroutines.flow.FlowCollector

internal class DestinoCollector(private val collector: FlowCollector<Destino?>) :
        FlowCollector<MapaViewModel.Ajustes> {
    override suspend fun emit(value: MapaViewModel.Ajustes) = collector.emit(value.destino)
}
