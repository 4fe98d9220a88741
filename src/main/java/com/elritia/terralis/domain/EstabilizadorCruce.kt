package com.elritia.terralis.domain

import kotlin.math.abs

/**
 * Estabiliza el "próximo cruce de comuna" para que no salte por el ruido del GPS.
 *
 * Regla: el cruce NO se reemplaza de golpe. Se mantiene el último mostrado (avanzado
 * mecánicamente con el andado) y un dato nuevo solo lo reemplaza si o bien confirma al
 * esperado, o bien es un cambio persistente: el mismo candidato nuevo sostenido en
 * [CONFIRMACIONES] lecturas seguidas, con la distancia siguiendo el avance.
 */
internal class EstabilizadorCruce {
    private var publicado: CruceAdelante? = null
    private var candidato: CruceAdelante? = null
    private var vecesCandidato = 0
    private var vecesSinCruce = 0
    private var ultimaLat = 0.0
    private var ultimaLon = 0.0
    private var hayPrevia = false

    /**
     * The first reading has no previous fix, so the distance walked counts as 0 rather than the
     * distance from (0, 0).
     */
    fun estabilizar(nuevo: CruceAdelante?, posicion: Posicion): CruceAdelante? {
        val avance = if (hayPrevia) {
            Geodesia.distanciaM(ultimaLat, ultimaLon, posicion.latitud, posicion.longitud)
        } else {
            0.0
        }
        ultimaLat = posicion.latitud
        ultimaLon = posicion.longitud
        hayPrevia = true

        // El último mostrado, avanzado con el andado (se acerca al cruce mientras caminás).
        val arrastrado = publicado?.let { p ->
            (p.distanciaM - avance).takeIf { it > 0.0 }?.let { p.copy(distanciaM = it) }
        }

        if (nuevo == null) {
            // Sin cruce en esta lectura: sostener brevemente antes de borrar (evita parpadeo).
            vecesSinCruce++
            candidato = null
            vecesCandidato = 0
            // With CONFIRMACIONES = 3, two empty readings in a row still show the advanced
            // crossing, and the third clears it. It also clears early once the walked distance
            // reaches the crossing.
            publicado = if (vecesSinCruce < CONFIRMACIONES) arrastrado else null
            return publicado
        }
        vecesSinCruce = 0

        // Sin nada mostrado todavía: publicar sin trabas.
        if (arrastrado == null) {
            candidato = null
            vecesCandidato = 0
            publicado = nuevo
            return publicado
        }

        // 1) Confirma al mostrado (misma comuna siguiente y distancia dentro de la holgura):
        //    se acepta de una porque aporta la medición más fresca.
        if (encaja(nuevo, arrastrado)) {
            candidato = null
            vecesCandidato = 0
            publicado = nuevo
            return publicado
        }

        // 2) Dato nuevo incompatible. ¿Es el mismo candidato anterior (con su distancia
        //    avanzada también), o un candidato nuevo? Evalúa la compatibilidad contra el
        //    candidato ARRASTRADO para no marginar movimiento real.
        val candArrastrado = candidato?.let { c ->
            c.copy(distanciaM = c.distanciaM - avance)
        }
        if (encaja(nuevo, candArrastrado)) {
            vecesCandidato++
        } else {
            // A different candidate restarts the count at 1, so replacing a shown crossing takes
            // three consecutive compatible readings.
            vecesCandidato = 1
        }
        candidato = nuevo
        if (vecesCandidato >= CONFIRMACIONES) {
            // Cambio sostenido: se publica el candidato.
            publicado = nuevo
            candidato = null
            vecesCandidato = 0
            return publicado
        }

        // 3) Aún no confirmado el cambio: seguir mostrando el último mostrado.
        publicado = arrastrado
        return publicado
    }

    /**
     * ¿[nuevo] confirma a [esperado]? Misma comuna siguiente y distancia dentro de la
     * holgura (la mayor entre el 35 % de la esperada y 80 m).
     */
    private fun encaja(nuevo: CruceAdelante, esperado: CruceAdelante?): Boolean {
        if (esperado == null) return false
        // Two crossings with no next commune have equal null codes, so they count as the same
        // commune.
        if (nuevo.siguiente?.codigo != esperado.siguiente?.codigo) return false
        // The tolerance is 35 % of the expected distance, with 80 m as the minimum. For example,
        // 400 m expected gives 140 m of tolerance, and 100 m expected gives 80 m.
        val holgura = (esperado.distanciaM * HOLGURA_RELATIVA).coerceAtLeast(HOLGURA_MINIMA_M)
        return abs(nuevo.distanciaM - esperado.distanciaM) <= holgura
    }

    private companion object {
        const val HOLGURA_RELATIVA = 0.35
        const val HOLGURA_MINIMA_M = 80.0
        const val CONFIRMACIONES = 3
    }
}
