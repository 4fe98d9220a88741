package com.elritia.terralis.data

/**
 * Direcciones del servidor con el que habla la app.
 */
object Configuracion {

    const val SERVIDOR = "https://servidor.example"

    val URL_MANIFIESTO: String get() = "$SERVIDOR/datos/manifiesto.json"
    val URL_PAQUETES: String get() = "$SERVIDOR/datos"
    val URL_COMENTARIO: String get() = "$SERVIDOR/api/comentario.php"
    val URL_REPORTE: String get() = "$SERVIDOR/api/reporte.php"
    val URL_ESTADISTICA: String get() = "$SERVIDOR/api/estadistica.php"

    /** Página pública de privacidad. */
    val URL_PRIVACIDAD: String get() = "$SERVIDOR/privacidad.html"

    /** ¿El servidor está realmente configurado? */
    val configurado: Boolean
        get() = SERVIDOR.startsWith("https://") &&
                !SERVIDOR.contains("CAMBIAR-POR-TU-DOMINIO")
}
