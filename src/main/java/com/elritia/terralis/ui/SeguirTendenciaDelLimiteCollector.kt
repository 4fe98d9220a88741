package com.elritia.terralis.ui

import com.elritia.terralis.domain.Ubicacion
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.FlowCollector

// Sigue la tendencia del límite: ¿se acerca o se aleja? Compara la distancia al borde de la última muestra con la de hace cuatro y solo cambia el estado si la diferencia supera 15 m, para que no parpadee con el ruido del GPS. Sin distancia al borde, vacía la ventana y deja el estado en null.
class SeguirTendenciaDelLimiteCollector(
    private val historia: ArrayDeque<Double>,
    private val viewModel: MapaViewModel
) : FlowCollector<Ubicacion?> {
    override suspend fun emit(value: Ubicacion?) {
        val distancia = value?.distanciaAlBordeM
        if (distancia == null) {
            historia.clear(); viewModel.alejandose.value = null; return
        }
        historia.addLast(distancia)
        // Only the last four samples are kept, so the oldest is compared with the newest.
        while (historia.size > 4) historia.removeFirst()
        // With fewer than four samples the previous state stays as it is, which is null right
        // after a clear.
        if (historia.size < 4) return
        val cambio = historia.last() - historia.first()
        // A 100 m to 120 m change gives true. Changes within ±15 m keep the last state.
        viewModel.alejandose.value =
            if (cambio > 15) true else if (cambio < -15) false else viewModel.alejandose.value
    }
}
