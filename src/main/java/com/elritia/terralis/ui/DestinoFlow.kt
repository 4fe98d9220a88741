package com.elritia.terralis.ui

import com.elritia.terralis.domain.Destino

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** El destino del seguimiento, tomado de los ajustes. */
internal class DestinoFlow(private val flow: Flow<MapaViewModel.Ajustes>) : Flow<Destino?> {
    /**
     * Each collect subscribes anew to the settings flow; repeated destinos are emitted again.
     */
    override suspend fun collect(collector: FlowCollector<Destino?>) =
            flow.collect(DestinoCollector(collector))
}
