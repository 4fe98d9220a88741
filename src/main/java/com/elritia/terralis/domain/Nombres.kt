package com.elritia.terralis.domain

import java.util.Locale

/**
 * "Nombres propios" de los lugares.
 *
 * Corrige SOLO la capitalización de nombres escritos enteramente en
 * mayúsculas, conservando el resto del texto tal cual viene.
 *
 * Si el nombre contiene alguna minúscula, o no tiene ninguna letra, se
 * devuelve intacto.
 */
object Nombres {

    /** Partículas que van en minúscula dentro de un nombre ("de", "del", "y"...). */
    private val PARTICULAS = setOf(
        "de", "del", "da", "do", "das", "dos",
        "la", "las", "le", "les", "el", "lo", "los",
        "e", "y", "i", "a", "o", "as", "os", "em", "en", "der",
    )

    /** Pasa a nombre propio un texto en mayúsculas, o lo deja intacto si tiene alguna minúscula o ninguna letra. */
    fun propio(texto: String): String {
        if (texto.isBlank()) return texto
        // Si el nombre tiene alguna minúscula, su grafía ya viene trabajada:
        // lo dejamos intacto. El arreglo de capitalización solo actúa sobre
        // nombres escritos todos en mayúscula.
        if (texto.any { it.isLowerCase() }) return texto
        // Text with no letters, such as "123", is returned as is.
        if (texto.none { it.isLetter() }) return texto

        // Runs of spaces collapse to one and the ends are trimmed. Other whitespace stays inside
        // words.
        val palabras = texto.trim().split(' ').filter { it.isNotEmpty() }
        return palabras.mapIndexed { indice, palabra ->
            val enMinuscula = palabra.lowercase(Locale.ROOT)
            // Las partículas no se capitalizan, salvo que abran el nombre
            // ("La Plata", "El Calafate"): ahí también van en mayúscula.
            if (indice > 0 && enMinuscula in PARTICULAS) enMinuscula
            else enMinuscula.capitalizarPartes()
        }.joinToString(" ")
    }

    /**
     * Capitaliza cada pieza de una palabra separada por guiones, apóstrofes,
     * paréntesis o barras: "d'agostino" → "D'Agostino".
     *
     * Una pieza que, tras un separador, es entera una partícula queda en
     * minúscula: "lomas-del-sur" → "Lomas-del-Sur".
     */
    private fun String.capitalizarPartes(): String = buildString(this.length) {
        var inicioDePieza = true
        for (letra in this@capitalizarPartes) {
            append(if (inicioDePieza) letra.uppercaseChar() else letra)
            inicioDePieza = when (letra) {
                '-', '\'', '’', '(', '/' -> true
                else -> false
            }
            // Si la pieza siguiente es justo una partícula, queda en minúscula.
            if (inicioDePieza) {
                // Here length is the builder's, the count of characters appended so far, so resto
                // is the text after the separator: "del-sur" in "lomas-del-sur".
                val resto = this@capitalizarPartes.substring(length)
                val palabra = resto.takeWhile { it.isLetter() }
                // Only the letters before the next non-letter are compared. The text is already
                // lowercase, so it matches the set.
                if (palabra.isNotEmpty() && palabra in PARTICULAS) inicioDePieza = false
            }
        }
    }
}
