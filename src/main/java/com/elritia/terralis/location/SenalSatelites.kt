package com.elritia.terralis.location

/**
 * Estado de la señal de los satélites, tal como lo cuenta VigilanteSatelites.
 */
data class SenalSatelites(
    /** Si el vigilante está atento; apagado no sabe cómo anda nada. */
    val midiendo: Boolean = false,
    val aLaVista: Int = 0,
    /** De esos, los que ya contribuyen a la posición. */
    val enUso: Int = 0,
    /** La más fuerte, en dB-Hz. */
    val mejorFuerza: Float = 0f,
    val momento: Long = 0L,
) {
    /** Con cuatro en uso ya se ubica. */
    val hayPosicion: Boolean get() = enUso >= MINIMO_PARA_POSICION

    /**
     * Cuántas barras pintar, de 0 a 1, según los satélites en uso.
     */
    val fuerza: Float
        get() = when {
            // 4 in use gives 0.5, and 8 or more give 1. Without a fix the value is capped at 0.45,
            // so it always stays below a fixed signal.
            enUso >= MINIMO_PARA_POSICION -> (enUso / 8f).coerceIn(0.5f, 1f)
            // Satellites visible but none in use still show 1/8 = 0.125.
            aLaVista == 0 -> 0f
            else -> (enUso.coerceAtLeast(1) / 8f).coerceAtMost(0.45f)
        }

    /** El texto de debajo: traduce los números a algo que ayude a salir de ahí. */
    val explicacion: String
        get() = when {
            // This check must come first, because the default state also has zero satellites.
            !midiendo -> "Enciende el GPS para medir la señal"
            aLaVista == 0 -> "Ningún satélite a la vista: mueve el teléfono por la ventanilla"
            hayPosicion -> "Posición firme"
            // For example, 1 in use reads "faltan 3".
            enUso > 0 -> "Enganchando: faltan ${MINIMO_PARA_POSICION - enUso} para ubicarte"
            else -> "Se ven satélites pero llegan muy débiles: pega el teléfono al vidrio"
        }

    companion object {
        const val MINIMO_PARA_POSICION = 4
    }
}
