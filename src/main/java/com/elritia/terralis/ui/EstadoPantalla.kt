package com.elritia.terralis.ui

import com.elritia.terralis.data.MapaBase
import com.elritia.terralis.domain.Alerta
import com.elritia.terralis.domain.Comuna
import com.elritia.terralis.domain.Destino
import com.elritia.terralis.domain.IconoUsuario
import com.elritia.terralis.domain.LimitesMapa
import com.elritia.terralis.domain.MotorAlertas
import com.elritia.terralis.domain.PuntoGuardado
import com.elritia.terralis.domain.SeguimientoDestino
import com.elritia.terralis.domain.Ubicacion

/**
 * Estado de la pantalla del mapa.
 */
data class EstadoPantalla(
    // --- Mapa / ubicación ---
    val ubicacion: Ubicacion? = null,
    val puntos: List<PuntoGuardado> = emptyList(),
    val comunas: List<Comuna> = emptyList(),
    val limites: LimitesMapa = LimitesMapa(),
    val mapaBase: MapaBase? = null,
    val cargandoMapa: Boolean = true,
    val etapaCarga: String = "",

    // --- Configuración ---
    val siguiendo: Boolean = false,
    val icono: IconoUsuario = IconoUsuario.TRIANGULO,
    val umbralM: Double = MotorAlertas.UMBRAL_POR_DEFECTO_M,
    val avisosActivos: Boolean = true,
    val estadisticasActivas: Boolean = true,
    val modoAvion: Boolean = false,
    val mostrarNombres: Boolean = true,
    val segundoPlanoActivo: Boolean = true,

    // --- Navegación ---
    val destino: Destino? = null,
    val seguimientoDestino: SeguimientoDestino? = null,
    val alejandoseDelLimite: Boolean? = null,

    // --- Avisos / seguimiento ---
    val alertaVisible: Alerta? = null,
    val objetivoId: Long? = null,
) {
    /** Punto seguido por el objetivo continuo, si sigue existiendo. */
    val objetivo: PuntoGuardado? get() = puntos.firstOrNull { it.id == objetivoId }
}
