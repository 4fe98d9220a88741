package com.elritia.terralis.location

import com.elritia.terralis.domain.Geodesia
import com.elritia.terralis.domain.Posicion
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Filtra las posiciones crudas: descarta las de precisión inservible y los saltos
 * imposibles, decide si hay movimiento (con histéresis) y suaviza el rumbo.
 *
 * LA VELOCIDAD: si la posición no la trae, sale de la distancia y el tiempo entre
 * esta posición y la anterior.
 *
 * EL RUMBO: el del sensor solo se usa a partir de RUMBO_FIABLE_MS; por debajo se
 * calcula con las dos últimas posiciones, siempre que el avance supere el error.
 */
class FiltroMovimiento {

    private var anterior: Posicion? = null
    private var rumboX = 0f
    private var rumboY = 0f
    private var hayRumbo = false

    var enMovimiento = false
        private set
    var velocidadMs = 0f
        private set

    /**
     * En modo avión se aceptan precisiones peores y los saltos imposibles solo se
     * juzgan en huecos más cortos.
     */
    var modoAvion = false

    /**
     * rumboX and rumboY are left as they are; with hayRumbo false, the next heading overwrites
     * them.
     */
    fun reiniciar() {
        anterior = null
        hayRumbo = false
        enMovimiento = false
        velocidadMs = 0f
    }

    fun filtrar(cruda: Posicion): Posicion? {
        // Solo se descarta la señal que de verdad no sirve.
        val precisionInservible = if (modoAvion) PRECISION_INSERVIBLE_AVION_M else PRECISION_INSERVIBLE_M
        // The rejected fix does not replace anterior, so the next fix is compared with the last
        // accepted one.
        if (cruda.precisionM > precisionInservible) {
            return null
        }
        // Si el reloj retrocede más de lo tolerado, se empieza de cero con esta posición.
        var m = 0.0
        var dt = 0.0
        anterior?.let { prev ->
            dt = (cruda.momento - prev.momento) / 1000.0
            // After reiniciar, anterior is null, so the recursive call takes the first-fix path
            // and never recurses again.
            if (dt < -DESFASE_TOLERADO_S) {
                reiniciar()
                return filtrar(cruda)
            }
            // A repeated timestamp, or one up to 30 s earlier, is dropped without resetting the
            // filter.
            if (dt <= 0.0) return null
            m = Geodesia.distanciaM(prev.latitud, prev.longitud, cruda.latitud, cruda.longitud)
            val huecoLargo = if (modoAvion) HUECO_LARGO_AVION_S else HUECO_LARGO_S
            // Jumps are judged only within short gaps. For example, 5 km in 10 s is 500 m/s and is
            // dropped. Any distance is accepted after a gap of 30 s or more.
            if (dt < huecoLargo && m / dt > SALTO_IMPOSIBLE_MS) return null
        }

        // Sensor speed wins. On the first fix dt is 0, so the derived speed is 0.
        val vel = cruda.velocidadMs ?: if (dt > 0.0) (m / dt).toFloat() else 0f
        velocidadMs = vel.coerceAtLeast(0f)

        // Histéresis: entre QUIETO_MS y MOVIENDO_MS se conserva el estado anterior.
        enMovimiento = when {
            // For example, 0.5 m/s lies between the two thresholds and keeps the previous state,
            // so noise near one threshold does not flicker the state.
            velocidadMs >= MOVIENDO_MS -> true
            velocidadMs <= QUIETO_MS -> false
            else -> enMovimiento
        }

        val rumbo = estimarRumbo(cruda, anterior, m)
        anterior = cruda
        return cruda.copy(rumboGrados = rumbo, velocidadMs = velocidadMs)
    }

    private fun estimarRumbo(cruda: Posicion, prev: Posicion?, m: Double): Float? {
        val instantaneo: Float? = when {
            // El rumbo del sensor solo vale a partir de RUMBO_FIABLE_MS.
            cruda.rumboGrados != null && velocidadMs >= RUMBO_FIABLE_MS ->
                cruda.rumboGrados
            // Si no, el de las dos últimas posiciones, cuando el avance supera el error.
            prev != null && m > Math.max(AVANCE_MINIMO_M, cruda.precisionM * FACTOR_PRECISION) ->
                Geodesia.rumboGrados(prev.latitud, prev.longitud, cruda.latitud, cruda.longitud)
            else -> null
        }
        if (instantaneo == null) {
            // Sin rumbo nuevo se mantiene el suavizado, si lo hay.
            return if (hayRumbo) anguloDelVector() else null
        }
        // Smoothing the sin/cos vector avoids the wrap at north. Averaging 359° and 1° directly
        // would give 180°.
        val a = Math.toRadians(instantaneo.toDouble())
        val sin = sin(a).toFloat()
        val cos = cos(a).toFloat()
        if (!hayRumbo) {
            rumboX = sin; rumboY = cos; hayRumbo = true
            return instantaneo
        }
        // Suavizado: más peso al rumbo nuevo cuando se va rápido.
        val k = if (velocidadMs >= RUMBO_FIABLE_MS) PESO_RAPIDO else PESO_LENTO
        // The vector moves toward the new heading by the fraction k, 65% or 30% per fix.
        rumboX += (sin - rumboX) * k
        rumboY += (cos - rumboY) * k
        val mod = hypot(rumboX, rumboY)
        // Near-opposite headings can nearly cancel; dividing by a length close to zero is skipped.
        if (mod > 1e-4f) { rumboX /= mod; rumboY /= mod }
        return anguloDelVector()
    }

    private fun anguloDelVector(): Float =
        ((Math.toDegrees(atan2(rumboX.toDouble(), rumboY.toDouble())) + 360) % 360).toFloat()

    private companion object {
        /** Peor precisión (m) que se acepta. */
        const val PRECISION_INSERVIBLE_M = 200f
        /** Peor precisión (m) que se acepta en modo avión. */
        const val PRECISION_INSERVIBLE_AVION_M = 2000f
        const val HUECO_LARGO_AVION_S = 8.0
        const val FACTOR_PRECISION = 0.6f
        const val AVANCE_MINIMO_M = 4f
        /** Velocidad (m/s) desde la que se confía en el rumbo del sensor. */
        const val RUMBO_FIABLE_MS = 2.0f
        /** Velocidad (m/s) por encima de la cual un salto se descarta. */
        const val SALTO_IMPOSIBLE_MS = 400.0
        const val QUIETO_MS = 0.3f
        const val MOVIENDO_MS = 0.7f
        const val PESO_RAPIDO = 0.65f
        const val PESO_LENTO = 0.3f
        /** Cuánto puede retroceder el reloj antes de reiniciar el filtro. */
        const val DESFASE_TOLERADO_S = 30.0
        const val HUECO_LARGO_S = 30.0
    }
}
