package com.elritia.terralis.data

/** País al que pertenece un área, derivado de su prefijo de código. */
fun paisDeCodigo(codigo: String): String = when {
    // Prefixes are case-sensitive and must include the hyphen, so "AR-x" or "ar" fall through to
    // Chile.
    codigo.startsWith("ar-") -> "Argentina"
    codigo.startsWith("pe-") -> "Perú"
    codigo.startsWith("es-") -> "España"
    codigo.startsWith("pt-") -> "Portugal"
    codigo.startsWith("it-") -> "Italia"
    else -> "Chile"
}
