/*
 * Builds the screen state from the tracking triple, saved points, loaded divisions, settings and a
 * positional extra list. Settings fields are copied one to one. Extra values are read by fixed
 * index and cast, so their order must match combinarAlertaYResto, which puts alert, target id,
 * base map and limits at indices 0–3.
 */
package com.elritia.terralis.ui

import com.elritia.terralis.data.MapaBase
import com.elritia.terralis.domain.Alerta
import com.elritia.terralis.domain.Comuna
import com.elritia.terralis.domain.LimitesMapa
import com.elritia.terralis.domain.PuntoGuardado
import com.elritia.terralis.domain.SeguimientoDestino
import com.elritia.terralis.domain.Ubicacion

/**
 * extra needs at least eight entries. A shorter list throws IndexOutOfBoundsException, and indices
 * 3, 6 and 7 must be non-null or their casts throw.
 */
internal fun construirEstadoPantalla(seguimiento: Triple<Ubicacion?, Boolean, Boolean>,
                                    puntos: List<PuntoGuardado>,
                                    comunasCargadas: List<Comuna>,
                                    ajustesActuales: MapaViewModel.Ajustes,
                                    extra: List<Any?>
): EstadoPantalla {
    val (ubicacion, siguiendo, cargando) = seguimiento
    // cargandoMapa is true when extra[6] is true. It is also true when cargando is true and no
    // divisions have loaded yet, even if extra[6] is false.
    return EstadoPantalla(
        ubicacion = ubicacion,
        puntos = puntos,
        comunas = comunasCargadas,
        limites = extra[3] as LimitesMapa,
        mapaBase = extra[2] as MapaBase?,
        cargandoMapa = extra[6] as Boolean || (cargando && comunasCargadas.isEmpty()),
        etapaCarga = extra[7] as String,
        siguiendo = siguiendo,
        icono = ajustesActuales.icono,
        umbralM = ajustesActuales.umbralM,
        avisosActivos = ajustesActuales.avisosActivos,
        estadisticasActivas = ajustesActuales.estadisticasActivas,
        modoAvion = ajustesActuales.modoAvion,
        mostrarNombres = ajustesActuales.mostrarNombres,
        segundoPlanoActivo = ajustesActuales.segundoPlanoActivo,
        destino = ajustesActuales.destino,
        seguimientoDestino = extra[5] as SeguimientoDestino?,
        alejandoseDelLimite = extra[4] as Boolean?,
        alertaVisible = extra[0] as Alerta?,
        objetivoId = extra[1] as Long?
    )
}
