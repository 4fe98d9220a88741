package com.elritia.terralis.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.elritia.terralis.domain.Alerta
import com.elritia.terralis.domain.Coordenada
import com.elritia.terralis.domain.Geodesia
import com.elritia.terralis.domain.Vocabulario
import com.elritia.terralis.location.SenalSatelites
import com.elritia.terralis.ui.mapa.MapaCanvas
import com.elritia.terralis.ui.mapa.recordarEstadoMapa

import kotlinx.coroutines.delay

/**
 * Pantalla principal: el mapa con el panel de «dónde estoy», el seguimiento, los avisos y la
 * señal del GPS, y desde ella el buscador, el punto marcado, el destino y las hojas de puntos,
 * ajustes, zonas y comentarios.
 */
@Composable
fun PantallaPrincipal(
    vmMapa: MapaViewModel,
    vmZonas: ZonasViewModel,
    tienePermiso: Boolean,
    tienePermisoSegundoPlano: Boolean,
    sinAhorroBateria: Boolean,
    alCerrar: () -> Unit,
    alPedirPermiso: () -> Unit,
    alExencionBateria: () -> Unit,
    alCompartir: () -> Unit,
    alWebAutor: () -> Unit,
    alPermisoSegundoPlano: () -> Unit,
) {
    val estado by vmMapa.estado.collectAsStateWithLifecycle()
    val senal by vmMapa.senal.collectAsStateWithLifecycle()
    val listoParaSeguir by vmMapa.mapaListoParaSeguir.collectAsStateWithLifecycle()
    val estadoMapa = recordarEstadoMapa()
    var puntoMarcado by remember { mutableStateOf<PuntoMarcado?>(null) }
    // The word of the bottom control whose sheet or dialog is open; null when none is.
    var abierta by remember { mutableStateOf<String?>(null) }

    // Resuming needs the divisions loaded, or the first fixes would find no division.
    LaunchedEffect(listoParaSeguir) { if (listoParaSeguir) vmMapa.reanudarSiCorresponde() }

    // No new fix means no new state, so a clock ticks to let the quality age towards "lost".
    val ahora by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(1_000)
            value = System.currentTimeMillis()
        }
    }
    val calidad = calidadDelGps(estado.siguiendo, estado.ubicacion, estado.ubicacion?.posicion?.momento, ahora)
    // A stopped tracker also rates as lost, but then there is nothing to warn about.
    val senalMala = estado.siguiendo && calidad.esMuyMala
    var avisoSenal by remember { mutableStateOf(false) }
    // Keyed on the bad/good switch, so a closed card stays closed until the signal recovers and
    // drops again, and a short dip never raises it.
    LaunchedEffect(senalMala) {
        avisoSenal = false
        if (senalMala) {
            delay(ESPERA_AVISO_SENAL_MS)
            avisoSenal = true
        }
    }

    Box(Modifier.fillMaxSize()) {
        MapaCanvas(
            ubicacion = estado.ubicacion,
            comunas = estado.comunas,
            contornos = estado.limites,
            mapaBase = estado.mapaBase,
            puntos = estado.puntos,
            icono = estado.icono,
            objetivo = estado.objetivo,
            umbralM = estado.umbralM,
            estadoMapa = estadoMapa,
            mostrarNombres = estado.mostrarNombres,
            modoAvion = estado.modoAvion,
            destino = estado.destino,
            centroInicial = vmMapa.ultimaPosicionConocida,
            puntoTocado = puntoMarcado?.let { Coordenada(it.latitud, it.longitud) },
            onTocarMapa = { puntoMarcado = PuntoMarcado.deUnToque(it) },
            modifier = Modifier.fillMaxSize(),
        )

        // The top stack scrolls when the screen is short, so it never runs under the bottom
        // controls; the gap between the two stays free for the map's gestures.
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                estado.alertaVisible?.let { BandaAlerta(it, onDescartar = vmMapa::descartarAlerta) }
                BuscadorLugares(
                    vmMapa,
                    onElegir = { lugar ->
                        puntoMarcado = PuntoMarcado.deUnaBusqueda(lugar)
                        estadoMapa.irA(Coordenada(lugar.latitud, lugar.longitud))
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                if (estado.cargandoMapa || estado.etapaCarga.isNotEmpty()) {
                    TarjetaVidrio {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(10.dp))
                            Text(estado.etapaCarga.ifEmpty { "Cargando el mapa" }, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // Above the panel, whose figures it calls into doubt.
                if (avisoSenal) {
                    val (titulo, detalle) = mensajeSenalEnTierra(
                        calidad, senal, estado.ubicacion?.posicion?.precisionM, huboPosicion = estado.ubicacion != null,
                    )
                    TarjetaSenalGps(calidad, titulo, detalle, onCerrar = { avisoSenal = false }, Modifier.fillMaxWidth())
                }
                PanelUbicacion(estado, calidad, senal, vmMapa.gpsFrio)
            }

            Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                puntoMarcado?.let { TarjetaPuntoMarcado(vmMapa, it, onCerrar = { puntoMarcado = null }) }
                if (estado.destino != null) TarjetaDestino(vmMapa, estado)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = {
                            when {
                                estado.siguiendo -> vmMapa.detenerSeguimiento()
                                // The activity starts tracking itself once the permission is granted.
                                !tienePermiso -> alPedirPermiso()
                                else -> vmMapa.iniciarSeguimiento()
                            }
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(if (estado.siguiendo) Icons.Filled.Stop else Icons.Filled.PlayArrow, null)
                        Spacer(Modifier.width(8.dp))
                        Text(if (estado.siguiendo) "Dejar de seguir" else "Empezar a seguir")
                    }
                    if (!estadoMapa.siguiendoUsuario) {
                        FilledTonalIconButton(onClick = estadoMapa::centrarEnUsuario) {
                            Icon(Icons.Filled.MyLocation, "Volver a tu posición")
                        }
                    }
                    FilledTonalIconButton(onClick = estadoMapa::alejar) { Icon(Icons.Filled.Remove, "Alejar") }
                    FilledTonalIconButton(onClick = estadoMapa::acercar) { Icon(Icons.Filled.Add, "Acercar") }
                }
                TarjetaVidrio(Modifier.fillMaxWidth()) {
                    Row {
                        listOf(
                            "Puntos" to Icons.Filled.Place,
                            "Zonas" to Icons.Filled.Map,
                            "Ajustes" to Icons.Filled.Settings,
                            "Comentar" to Icons.Filled.Feedback,
                        ).forEach { (palabra, icono) ->
                            BotonBarra(palabra, icono, Modifier.weight(1f)) { abierta = palabra }
                        }
                    }
                }
            }
        }
    }

    val cerrar = { abierta = null }
    when (abierta) {
        "Puntos" -> HojaPuntos(vmMapa, estado, alCompartir = alCompartir, onCerrar = cerrar)
        "Zonas" -> HojaZonas(vmZonas, onCerrar = cerrar)
        "Ajustes" -> HojaAjustes(
            vmMapa, estado, tienePermisoSegundoPlano, sinAhorroBateria,
            alPermisoSegundoPlano = alPermisoSegundoPlano,
            alExencionBateria = alExencionBateria,
            alWebAutor = alWebAutor,
            alCerrarApp = alCerrar,
            onCerrar = cerrar,
        )
        "Comentar" -> DialogoComentario(vmMapa, estado, puntoMarcado, onCerrar = cerrar)
    }
}

/** Dónde estás: división, límite, alrededores y marcha; sin posición, lo que falta para tenerla. */
@Composable
private fun PanelUbicacion(estado: EstadoPantalla, calidad: CalidadGps, senal: SenalSatelites, gpsFrio: Boolean) {
    val u = estado.ubicacion
    // Without a division or a world country the vocabulary falls back to the Chilean "comuna".
    val pais = u?.pais.orEmpty()
    TarjetaVidrio(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (u?.comuna != null) Vocabulario.unidad(pais).replaceFirstChar { it.uppercase() } else "Dónde estás",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                IndicadorSenalGps(calidad)
            }
            Text(
                when {
                    u == null -> "Sin posición todavía"
                    u.comuna == null -> Vocabulario.sinReconocida(pais)
                    else -> u.nombreComuna
                },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            if (u == null) {
                if (!estado.siguiendo) Dato("Empieza a seguir para saber dónde estás.")
            } else {
                if (u.comuna != null) Dato("Provincia de ${u.provincia}")
                Dato(listOfNotNull(u.region, u.pais).joinToString(" · "))
                u.distanciaAlBordeM?.let { d ->
                    val cerca = u.enElLimite || d <= estado.umbralM
                    Text(
                        when {
                            u.enElLimite -> "Estás sobre el límite"
                            cerca -> Vocabulario.cercaDelLimite(pais)
                            else -> Vocabulario.bienAdentro(pais)
                        },
                        fontWeight = FontWeight.SemiBold,
                        color = if (cerca) Paleta.aviso else Paleta.marca,
                    )
                    val tendencia = when (estado.alejandoseDelLimite) {
                        true -> "te alejas"
                        false -> "te acercas"
                        null -> ""
                    }
                    Dato(
                        listOf("Límite a ${Geodesia.formatearDistancia(d)}", Geodesia.textoDelLado(u.ladoDelBorde), tendencia)
                            .filter { it.isNotEmpty() }.joinToString(" · ")
                    )
                }
                if (u.vecinasCercanas.isNotEmpty()) {
                    Dato("Vecinas: " + u.vecinasCercanas.take(3).joinToString { "${it.comuna.nombre} (${Geodesia.formatearDistancia(it.distanciaM)})" })
                }
                u.cruceAdelante?.let { c ->
                    Dato(
                        "Adelante, a ${Geodesia.formatearDistancia(c.distanciaM)}: " +
                            (c.siguiente?.nombre ?: "fuera de las zonas descargadas") +
                            if (c.cambiaDePais) " (otro país)" else ""
                    )
                }
                u.viaActual?.let { Dato("Por $it") }
                u.lugarCercano?.let { l ->
                    Dato(
                        if (l.estasDentro) "En ${l.nombre}"
                        else "${l.nombre} a ${Geodesia.formatearDistancia(l.distanciaM)}" + when (l.aLaDerecha) {
                            true -> ", a tu derecha"
                            false -> ", a tu izquierda"
                            null -> ""
                        }
                    )
                }
                val p = u.posicion
                Dato(
                    "${Geodesia.formatearVelocidad(p.velocidadMs)} · rumbo ${p.rumboGrados?.let(Geodesia::cardinal) ?: "—"}" +
                        " · altitud ${Geodesia.formatearAltitud(p.altitudM)}"
                )
            }
            // Both explain a wait, so they only make sense while tracking and still without a
            // usable fix.
            if (calidad == CalidadGps.BUSCANDO) {
                Dato(senal.explicacion)
                if (gpsFrio) Dato("El GPS lleva horas sin usarse: la primera posición puede tardar unos minutos.")
            }
        }
    }
}

@Composable
private fun Dato(texto: String) {
    Text(texto, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun BandaAlerta(alerta: Alerta, onDescartar: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Paleta.avisoFuerte,
        contentColor = Paleta.sobreClaro,
    ) {
        Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                Text(alerta.titulo, fontWeight = FontWeight.Bold)
                Text(alerta.detalle, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = onDescartar) { Icon(Icons.Filled.Close, "Descartar aviso") }
        }
    }
}

@Composable
private fun BotonBarra(palabra: String, icono: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    // Four words share a narrow screen's width, so the button's default side padding goes.
    TextButton(onClick = onClick, modifier = modifier, contentPadding = PaddingValues(4.dp)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The word below names the control, so the icon needs no description of its own.
            Icon(icono, null)
            Text(palabra, style = MaterialTheme.typography.labelSmall)
        }
    }
}
