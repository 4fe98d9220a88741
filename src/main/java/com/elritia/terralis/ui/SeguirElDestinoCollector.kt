package com.elritia.terralis.ui

import com.elritia.terralis.domain.Destino
import com.elritia.terralis.domain.FaseDestino
import com.elritia.terralis.domain.Geodesia
import com.elritia.terralis.domain.Posicion
import com.elritia.terralis.domain.SeguimientoDestino
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Vigila el rumbo al destino: distancia, mínima y si se pasó de largo (PASADO). Sin destino o sin posición, todo a null.
class SeguirElDestinoCollector(
    private val vigilado: Ref.ObjectRef<Destino?>,
    private val viewModel: MapaViewModel,
    private val minimaM: Ref.DoubleRef,
    private val dentro: Ref.BooleanRef,
    private val pasado: Ref.BooleanRef,
) : FlowCollector<Pair<Posicion?, Destino?>> {
    /**
     * The Ref holders keep tracking state between emissions, so each position updates the minimum
     * and the flags from earlier calls.
     */
    override suspend fun emit(value: Pair<Posicion?, Destino?>) {
        val (pos, destino) = value
        if (destino == null || pos == null) {
            // Clearing the watched destination makes the next non-null destination, even the same
            // one, reset the minimum and the flags.
            vigilado.element = null
            viewModel.seguimientoDestino.value = null
            return
        }

        // Any destination not equal to the watched one starts tracking from scratch.
        if (destino != vigilado.element) {
            vigilado.element = destino
            minimaM.element = Double.MAX_VALUE; dentro.element = false; pasado.element = false
        }

        val distancia =
            Geodesia.distanciaM(pos.latitud, pos.longitud, destino.latitud, destino.longitud)

        // Más allá de 1,5 veces el radio de aviso se reinicia el seguimiento y se vuelve a vigilar desde lejos.
        val radio = destino.radioAvisoM
        // Between the radius and 1.5 times the radius nothing is reset and `dentro` keeps its
        // value. With a 200 m radius, tracking resets only beyond 300 m.
        if (distancia > 1.5 * radio) {
            minimaM.element = Double.MAX_VALUE; dentro.element = false; pasado.element = false
        } else {
            if (distancia <= radio) dentro.element = true
            if (distancia < minimaM.element) minimaM.element = distancia
            // PASADO: se llegó cerca (mínima por debajo de 0,6 del radio) y luego se aleja más de 25 m de esa mínima.
            if (!pasado.element && minimaM.element < 0.6 * radio && distancia > minimaM.element + 25.0) {
                pasado.element = true
            }
        }

        // PASADO se mantiene hasta el reinicio; el resto sigue la distancia actual.
        val fase = when {
            pasado.element -> FaseDestino.PASADO
            // The 30 m arrival threshold is fixed and does not scale with the radius.
            dentro.element && distancia <= 30 -> FaseDestino.LLEGASTE
            dentro.element -> FaseDestino.ACERCANDOSE
            else -> FaseDestino.LEJOS
        }
        viewModel.seguimientoDestino.value = SeguimientoDestino(fase, distancia)
    }
}
