package com.elritia.terralis.ui.mapa

import androidx.compose.ui.graphics.Path
import com.elritia.terralis.data.ElementoMapa
import com.elritia.terralis.domain.Comuna

/**
 * Memoriza, por capa, los elementos visibles y los trazos ya construidos, y
 * las comunas. Todo se descarta cuando cambia la clave dada a [preparar].
 */
class CacheMapa {

    /**
     * Returning this shared path doesn't store it, so the next call made outside read-only mode
     * still computes the layer.
     */
    private companion object {
        /** Trazo vacío que se devuelve en modo de solo lectura. */
        val VACIO = Path()
    }

    private val visiblesPorCapa = HashMap<String, List<ElementoMapa>>()

    private val trazoPorCapa = HashMap<String, Path>()

    /**
     * Null means not computed yet. An empty list from the calculation is kept and is not
     * recomputed.
     */
    private var comunas: List<Pair<Comuna, Path>>? = null

    /** Si está activo, lo que falta no se calcula: se devuelve vacío. */
    var soloLectura = false

    private var clave: Any? = null

    /** Descarta todo si cambió la clave. */
    fun preparar(nueva: Any) {
        // Compared with equals, so a new key equal to the current one keeps everything memorized.
        if (clave == nueva) return
        clave = nueva
        vaciar()
    }

    /** Vacía la memoria sin tocar la clave. */
    fun vaciar() {
        comunas = null
        trazoPorCapa.clear()
        visiblesPorCapa.clear()
    }

    /** Las comunas memorizadas, o las que da [calcular] si aún no hay. */
    fun comunas(calcular: () -> List<Pair<Comuna, Path>>): List<Pair<Comuna, Path>> =
        comunas
            ?: if (soloLectura) emptyList()
            else calcular().also { comunas = it }

    /**
     * Each layer's path is computed at most once per key. In read-only mode the empty path is
     * returned and not stored.
     */
    fun trazo(capa: String, calcular: () -> Path): Path =
        trazoPorCapa[capa]
            ?: if (soloLectura) VACIO
            else calcular().also { trazoPorCapa[capa] = it }

    fun visibles(capa: String, calcular: () -> List<ElementoMapa>): List<ElementoMapa> =
        visiblesPorCapa[capa]
            ?: if (soloLectura) emptyList()
            else calcular().also { visiblesPorCapa[capa] = it }
}
