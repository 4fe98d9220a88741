package com.elritia.terralis.location

import com.elritia.terralis.domain.Alerta
import com.elritia.terralis.domain.Ubicacion
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * El único sitio donde se deja la última posición conocida.
 * Se publica aquí y quien la necesite se suscribe a este flujo.
 */
object EstadoSeguimiento {

    /**
     * Stays null until the first position is published.
     */
    private val _ubicacion = MutableStateFlow<Ubicacion?>(null)
    val ubicacion: StateFlow<Ubicacion?> = _ubicacion.asStateFlow()

    private val _activo = MutableStateFlow(false)
    val activo: StateFlow<Boolean> = _activo.asStateFlow()

    /** True mientras se carga el mapa. */
    private val _cargandoMapa = MutableStateFlow(true)
    val cargandoMapa: StateFlow<Boolean> = _cargandoMapa.asStateFlow()

    /** Estado de los satélites: para enseñar, en la ventanilla, la señal y si ya ubica. */
    private val _senal = MutableStateFlow(SenalSatelites())
    val senal: StateFlow<SenalSatelites> = _senal.asStateFlow()

    /**
     * Replay 1 plus 8 extra slots gives nine buffered alerts before tryEmit starts failing for a
     * slow collector.
     */
    private val _alertas =
        MutableSharedFlow<Alerta>(replay = 1, extraBufferCapacity = 8)

    /**
     * Avisos con memoria. El replay de una garantiza que un suscriptor que llegue
     * después de emitirse la última alerta también la recibe.
     */
    val alertas: SharedFlow<Alerta> = _alertas.asSharedFlow()

    fun publicarUbicacion(nueva: Ubicacion) {
        // A StateFlow skips a value equal to the current one, so subscribers are not notified
        // again for an equal Ubicacion.
        _ubicacion.value = nueva
    }

    fun publicarSenal(nueva: SenalSatelites) {
        _senal.value = nueva
    }

    fun publicarAlerta(alerta: Alerta) {
        // tryEmit never suspends and its result is ignored, so the alert is dropped when the
        // buffer is full.
        _alertas.tryEmit(alerta)
    }

    fun marcarActivo(valor: Boolean) {
        _activo.value = valor
    }

    fun marcarCargandoMapa(valor: Boolean) {
        _cargandoMapa.value = valor
    }
}
