package com.elritia.terralis.ui.mapa

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Coloca etiquetas sin que se pisen, recordando en el [RegistroEtiquetas]
 * cuáles se colocaron y dónde se anclaron.
 */
class ColocadorEtiquetas(private val registro: RegistroEtiquetas) {

    /** En la ronda 0 solo entran las etiquetas que ya estaban visibles. */
    var ronda = 0

    private val ocupados = mutableListOf<Rect>()
    private val yaColocadas = HashSet<String>()
    private val escritasPorCapa = HashMap<String, Int>()

    /** Margen fuera del lienzo dentro del que un ancla guardada sigue valiendo. */
    private companion object { const val MARGEN_SALIDA = 90f }

    /**
     * Reserva la caja para la etiqueta [id] si no choca con ninguna ya colocada
     * y queda cupo en su capa. Devuelve la opacidad que da el registro, o null.
     */
    fun reservar(id: String, caja: Rect, capa: String? = null, maximo: Int = 0): Float? {
        // An id is placed at most once per placer.
        if (id in yaColocadas) return null
        // Labels the registry doesn't mark as visible must wait for a later round.
        if (ronda == 0 && !registro.estabaVisible(id)) return null

        // Cupo por capa antes de mirar las cajas.
        if (capa != null && (escritasPorCapa[capa] ?: 0) >= maximo) return null

        // Boxes that only share an edge don't count as overlapping.
        if (ocupados.any { it.overlaps(caja) }) return null
        ocupados.add(caja)
        yaColocadas.add(id)
        capa?.let { escritasPorCapa[it] = (escritasPorCapa[it] ?: 0) + 1 }
        return registro.marcarColocada(id)
    }

    /** ¿Cabe una más de esta capa? */
    fun hayCupo(capa: String, maximo: Int): Boolean =
        (escritasPorCapa[capa] ?: 0) < maximo

    /**
     * Devuelve dónde cae el ancla de [id]: la guardada si aún cae cerca del
     * lienzo; si no, la que da [calcular], que queda guardada.
     */
    fun punto(
        id: String,
        proyeccion: Proyeccion,
        ancho: Float,
        alto: Float,
        calcular: () -> RegistroEtiquetas.Ancla?,
    ): Offset? {
        registro.ancla(id)?.let {
            val p = proyeccion.aPantalla(it.latitud, it.longitud)
            val c = MARGEN_SALIDA
            // Strict bounds. With a width of 1000, x must lie between -90 and 1090.
            if (p.x > -c && p.y > -c && p.x < ancho + c && p.y < alto + c) return p
        }
        // When the calculation gives null, nothing is stored and the label is skipped.
        val nueva = calcular() ?: return null
        // Stored so later frames reuse this anchor instead of recalculating it.
        registro.fijarAncla(id, nueva.latitud, nueva.longitud)
        return proyeccion.aPantalla(nueva.latitud, nueva.longitud)
    }
}
