package com.elritia.terralis.ui.mapa

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Registro de las etiquetas del mapa para fundirlas al aparecer y al
 * desaparecer.
 *
 * Clave por **id estable**: el propietario guarda la posición de cada
 * elemento ([Ancla]) con [fijarAncla] y usa el mismo id para consultar
 * [estabaVisible]/[marcarColocada]. No conoce ni el texto ni el nivel.
 *
 * El ciclo de vida lo marca el propietario con [iniciarFotograma] al
 * arrancar cada fotograma, [marcarColocada] cada vez que coloca una
 * etiqueta (incrementa su alfa) y [terminarFotograma] al cerrar el
 * bucle (decae las ausentes y purga las fundidas).
 */
class RegistroEtiquetas {

    /** Posición de la etiqueta en el eje de su propietario. */
    data class Ancla(val latitud: Double, val longitud: Double)

    /** Posición y estado de fundido de una etiqueta. */
    private class Ficha(var latitud: Double, var longitud: Double) {
        var alfa: Float = 0f
        var ultimoFotograma: Long = 0L
    }

    private val fichas = HashMap<String, Ficha>()
    private var fotograma = 0L

    /**
     * `true` mientras queda alguna etiqueta a medio fundir; el propietario
     * lo lee para pedir el siguiente fotograma. Solo el registro lo
     * escribe, y solo al cambiar.
     */
    var hayFundidos by mutableStateOf(false)
        private set
    private var ultimoNanos = 0L
    private var paso = 1f

    /**
     * Marca el arranque del fotograma y actualiza el paso de fundido según
     * el tiempo transcurrido: un fundido completo dura [DURACION_FUNDIDO_S]
     * segundos (a 60 Hz `paso` ≈ 0,09), con el paso acotado entre 0,04 y 1.
     */
    fun iniciarFotograma(nanos: Long) {
        // The first frame has no earlier time, so dt is 0 and paso clamps to 0.04. A pause over
        // 0.18 s gives paso 1 and ends any fade at once. At 60 Hz, 16.7 ms / 0.18 s ≈ 0.093, about
        // 11 frames to full alpha.
        val dtNanos = if (ultimoNanos == 0L) 0L else nanos - ultimoNanos
        ultimoNanos = nanos
        fotograma++
        paso = (dtNanos / 1_000_000_000f / DURACION_FUNDIDO_S).coerceIn(0.04f, 1f)
    }

    /** Posición previa de [id], o `null` si aún no se ha visto. */
    fun ancla(id: String): Ancla? = fichas[id]?.let { Ancla(it.latitud, it.longitud) }

    /** Fija la posición de [id] (alta nueva o traslado de una ya conocida). */
    fun fijarAncla(id: String, latitud: Double, longitud: Double) {
        // An existing ficha keeps its alfa when moved, so relocating a label does not restart its
        // fade.
        val f = fichas.getOrPut(id) { Ficha(latitud, longitud) }
        f.latitud = latitud
        f.longitud = longitud
    }

    /** `true` si [id] ya se veía (alfa por encima de [UMBRAL_VETERANA]). */
    fun estabaVisible(id: String): Boolean = (fichas[id]?.alfa ?: 0f) > UMBRAL_VETERANA

    /** Sube la alfa de [id] un paso, hasta 1, y la devuelve; 1 si [id] no está registrada. */
    fun marcarColocada(id: String): Float {
        // An unregistered id is drawn fully opaque at once and is not tracked.
        val f = fichas[id] ?: return 1f
        f.ultimoFotograma = fotograma
        f.alfa = (f.alfa + paso).coerceAtMost(1f)
        return f.alfa
    }

    /**
     * Cierra el fotograma: atenúa las etiquetas que no se colocaron en él y
     * purga las que ya son invisibles y llevan más de [FOTOGRAMAS_DE_GRACIA]
     * fotogramas ausentes.
     */
    fun terminarFotograma() {
        var haya = false
        val muertas = ArrayList<String>()
        fichas.forEach { (id, f) ->
            if (f.ultimoFotograma != fotograma) {
                if (f.alfa > 0f) f.alfa -= paso
                // An absent label is purged only once it is invisible and was last placed over 90
                // frames ago, about 1.5 s at 60 Hz; until then ancla still returns its position.
                if (f.alfa <= 0f && fotograma - f.ultimoFotograma > FOTOGRAMAS_DE_GRACIA) {
                    muertas.add(id)
                    return@forEach
                }
                // Subtracting paso can drop below zero; the value is clamped only after the purge
                // check.
                if (f.alfa < 0f) f.alfa = 0f
            }
            if (f.alfa > 0f && f.alfa < 1f) haya = true
        }
        // Removal waits until after the loop, because removing from a HashMap while iterating it
        // throws ConcurrentModificationException.
        muertas.forEach(fichas::remove)
        if (hayFundidos != haya) hayFundidos = haya
    }

    /** Olvida todas las fichas y apaga [hayFundidos]. */
    fun vaciar() {
        if (fichas.isEmpty()) return
        fichas.clear()
        if (hayFundidos) hayFundidos = false
    }

    private companion object {
        const val DURACION_FUNDIDO_S = 0.18f
        const val UMBRAL_VETERANA = 0.02f
        /**
         * Fotogramas que una ficha ausente se conserva antes de purgarse
         * de la memoria.
         */
        const val FOTOGRAMAS_DE_GRACIA = 90
    }
}
