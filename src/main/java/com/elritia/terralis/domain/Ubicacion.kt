package com.elritia.terralis.domain

/**
 * Toda la información derivada de una posición, lista para pintarse.
 *
 * - [comuna]          comuna que contiene el punto; puede ser null si escapó
 *                    de las zonas descargadas.
 * - [distanciaAlBordeM] distancia en metros al borde compartido más cercano,
 *                    o null si no se pudo calcular.
 * - [bordeMasCercano] punto del borde compartido más cercano.
 * - [vecinasCercanas] comunas vecinas cercanas.
 */
data class Ubicacion(
    val posicion: Posicion,
    val comuna: Comuna?,
    val distanciaAlBordeM: Double?,
    val bordeMasCercano: Coordenada?,
    val vecinasCercanas: List<Vecina>,
    val flancoIzquierdo: Comuna? = null,
    val flancoDerecho: Comuna? = null,
    val comunasEnContacto: List<Comuna> = emptyList(),
    val viaActual: String? = null,
    val lugarCercano: LugarCercano? = null,
    val cruceAdelante: CruceAdelante? = null,
    // Hacia qué lado queda el borde. ESPALDA quiere decir que el borde queda atrás.
    val ladoDelBorde: Geodesia.Lado? = null,
    // País del mundo donde estás; se usa cuando no hay comuna.
    val paisDelMundo: String? = null,
    // Estás parado justo sobre un borde compartido.
    val enElLimite: Boolean = false,
    // Hace cuántos milisegundos cruzaste un límite, si se sabe.
    val cruzasteHaceMs: Long? = null,
    // Si te estás moviendo.
    val enMovimiento: Boolean = false
) {
    /** Dos comunas distintas, una de cada lado. */
    val flancosDistintos: Boolean
        get() = flancoIzquierdo != null && flancoDerecho != null &&
                flancoIzquierdo.codigo != flancoDerecho.codigo

    /** Un punto donde se tocan tres o más comunas. */
    val enConfluencia: Boolean
        get() = comunasEnContacto.size >= 3

    /**
     * Without a comuna, these getters return fixed display text instead of null, so the view can
     * print region, province and name directly.
     */
    val region: String get() = comuna?.region ?: "Fuera de las zonas descargadas"
    val provincia: String get() = comuna?.provincia ?: "—"
    val nombreComuna: String get() = comuna?.nombre ?: "Sin comuna"
    // Sin comuna (o sin país en ella), se usa el país del mundo.
    val pais: String? get() = comuna?.pais ?: paisDelMundo
    /**
     * True whenever comuna is null, even when paisDelMundo still names a country, so pais may be
     * non-null here.
     */
    val sinDatosDeLaZona: Boolean get() = comuna == null

    /** El borde no queda a la espalda (o no se sabe de qué lado queda). */
    val bordeAdelante: Boolean
        get() = ladoDelBorde == null || ladoDelBorde != Geodesia.Lado.ESPALDA
}
