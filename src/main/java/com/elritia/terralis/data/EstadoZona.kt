package com.elritia.terralis.data

/** Estado de una zona del mapa respecto a su descarga. */
sealed interface EstadoZona {

    /** No hay datos descargados para esta zona. */
    data object NoInstalada : EstadoZona

    /** Hay una actualización disponible para esta zona. */
    data object ActualizacionDisponible : EstadoZona

    /** En espera de descarga. */
    data object EnEspera : EstadoZona

    /** Descarga en curso. */
    data class Descargando(val avance: Float, val bytesRecibidos: Long) : EstadoZona

    /** Datos descargados e instalados. */
    data object Instalada : EstadoZona

    /** La última descarga falló. */
    data class Fallida(val motivo: String) : EstadoZona
}
