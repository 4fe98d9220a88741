package com.elritia.terralis.domain

/** Tipo de lugar, con su etiqueta visible y su peso. */
enum class TipoLugar(val etiqueta: String, val peso: Int) {
    /**
     * peso rises with declaration order, from 0 for CIUDAD to 5 for AGUA.
     */
    CIUDAD("Ciudad", 0),
    PUEBLO("Pueblo", 1),
    ALDEA("Localidad", 2),
    COMUNA("División", 3),
    VIA("Calle o ruta", 4),
    AGUA("Río o canal", 5),
}
