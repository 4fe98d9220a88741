package com.elritia.terralis.domain

/**
 * El nombre de la unidad administrativa según el país.
 */
object Vocabulario {

    private data class Info(val unidad: String, val femenino: Boolean)

    /**
     * Keys must match exactly, accents included: "Peru" without the accent falls to the default,
     * the feminine "comuna".
     */
    private fun infoDe(pais: String): Info = when (pais) {
        "Italia"     -> Info("comuna", femenino = true)
        "Argentina"  -> Info("departamento", femenino = false)
        "Perú"       -> Info("distrito", femenino = false)
        "Portugal"   -> Info("concelho", femenino = false)
        "España"     -> Info("municipio", femenino = false)
        else         -> Info("comuna", femenino = true)
    }

    /** Unidad base en minúscula. */
    fun unidad(pais: String): String = infoDe(pais).unidad

    /** Cuando no hay una unidad reconocida en el punto. */
    fun sinReconocida(pais: String): String {
        val i = infoDe(pais)
        // "Sin comuna reconocida", pero "Sin departamento reconocido".
        return if (i.femenino) "Sin comuna reconocida en este punto"
        else "Sin ${i.unidad} reconocido en este punto"
    }

    /**
     * Con unidad femenina, "de la comuna"; si no, "del" y la unidad.
     */
    fun cercaDelLimite(pais: String): String {
        val i = infoDe(pais)
        // The feminine branch writes "comuna" literally, because it is the only feminine unit in
        // the table.
        return if (i.femenino) "Estás cerca del límite de la comuna"
        else "Estás cerca del límite del ${i.unidad}"
    }

    /**
     * Same article rule as above: "del municipio" for España, "de la comuna" for Italia.
     */
    fun bienAdentro(pais: String): String {
        val i = infoDe(pais)
        return if (i.femenino) "Bien adentro de la comuna" else "Bien adentro del ${i.unidad}"
    }
}
