/*
 * Draws the whole map in one Compose Canvas and turns taps, pinches and drags into map coordinates
 * and EstadoMapa updates. Each frame first picks a center and snaps the zoom and center to an
 * anchored frame. If no finished Dibujo matches that frame's key, it launches a background build
 * through actualizarDibujo. Meanwhile it shows the last finished drawing, scaled and shifted to
 * the live view. construirDibujo projects comuna, base-map and boundary geometry into a CacheMapa
 * that later frames read, and agregarA with its helpers turns JTS geometry into Paths. Labels, the
 * user, saved points and on-screen aids are drawn live on top each frame, with labels competing
 * for space through one ColocadorEtiquetas.
 */
package com.elritia.terralis.ui.mapa

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp

import com.elritia.terralis.data.MapaBase
import com.elritia.terralis.domain.Comuna
import com.elritia.terralis.domain.Coordenada
import com.elritia.terralis.domain.Destino
import com.elritia.terralis.domain.Geodesia
import com.elritia.terralis.domain.IconoUsuario
import com.elritia.terralis.domain.LimiteRegion
import com.elritia.terralis.domain.LimitesMapa
import com.elritia.terralis.domain.PuntoGuardado
import com.elritia.terralis.domain.Ubicacion
import com.elritia.terralis.location.Prediccion

import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

import org.locationtech.jts.algorithm.Orientation
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Polygon

/**
 * Mapa dibujado con [Canvas]: comunas, mapa base, límites, etiquetas, puntos guardados y la
 * posición del usuario.
 *
 * La geometría se proyecta en segundo plano sobre un encuadre anclado a escalones de zoom; el
 * dibujo ya listo se estira y desplaza para seguir el zoom y el centro actuales mientras se
 * prepara el siguiente.
 */
@Composable
fun MapaCanvas(
    ubicacion: Ubicacion?,
    comunas: List<Comuna>,
    contornos: LimitesMapa,
    mapaBase: MapaBase?,
    puntos: List<PuntoGuardado>,
    icono: IconoUsuario,
    objetivo: PuntoGuardado?,
    umbralM: Double,
    estadoMapa: EstadoMapa,
    mostrarNombres: Boolean = true,
    modoAvion: Boolean = false,
    /** Destino marcado en el mapa. */
    destino: Destino? = null,
    /** Centro de reserva mientras no hay GPS. */
    centroInicial: Coordenada? = null,
    /** Último punto tocado en el mapa, que queda señalado. */
    puntoTocado: Coordenada? = null,

    /** Toque (corto o largo) sobre el mapa, en coordenadas terrestres. */
    onTocarMapa: ((Coordenada) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Measures every label drawn below; its 160-entry layout cache serves repeated measurements of
    // the same text and style from frame to frame.
    val medidor = rememberTextMeasurer(cacheSize = 160)
    // Live cache handed to the world-name and base-label passes; it is re-keyed with the frame key
    // each frame and is separate from the cache owned by each finished Dibujo.
    val cache = remember { CacheMapa() }

    // El último dibujo terminado en segundo plano.
    val dibujoEstado = remember { mutableStateOf<Dibujo?>(null) }
    // One-element arrays act as mutable holders written from the draw phase; unlike snapshot
    // state, writing them does not invalidate composition or drawing. This one holds the Job of
    // the current background build.
    val construccion = remember { arrayOfNulls<Job>(1) }

    // Clave del dibujo que se está construyendo ahora.
    val claveEnCurso = remember { arrayOfNulls<List<Any>>(1) }

    // Generación de la geografía cargada: sube cada vez que cambian los datos.
    val contadorGeneraciones = remember { intArrayOf(0) }
    // Keyed on the three geography inputs, so each new combination increments the counter once and
    // gets a higher number. Builds and finished drawings carry this number so the code can tell
    // which geography is newest.
    val generacion = remember(comunas, mapaBase, contornos) {
        contadorGeneraciones[0]++
        contadorGeneraciones[0]
    }

    // Generación de la construcción en curso.
    val generacionEnCurso = remember { intArrayOf(-1) }

    // Construcción con geografía nueva que se deja terminar aunque cambie la clave.
    val conservado = remember { arrayOfNulls<Job>(1) }

    // Recomputed only when comunas or centroInicial change, not every frame.
    val centroDeReserva = remember(comunas, centroInicial) {
        centroDeReserva(comunas, centroInicial)
    }

    // Scope for builds launched from the draw phase; its jobs are cancelled when this composable
    // leaves composition.
    val alcance = rememberCoroutineScope()

    // Estado de las etiquetas entre fotogramas (posiciones y fundidos).
    val registro = remember { RegistroEtiquetas() }

    // Con datos nuevos, las etiquetas anteriores ya no sirven.
    LaunchedEffect(comunas, mapaBase) { registro.vaciar() }

    // Se activa si la construcción se queda sin memoria; vale hasta que cambien los datos.
    val modoLigero = remember(comunas, mapaBase) { booleanArrayOf(false) }

    // Mientras haya etiquetas fundiéndose, se pide un fotograma tras otro.
    val pulsoFundido = remember { mutableStateOf(0) }
    // Keyed on the registry, which is remembered once, so this loop lives as long as the
    // composable.
    LaunchedEffect(registro) {
        while (true) {
            // Suspends until a label fade starts, so no frames are requested while everything is
            // settled.
            snapshotFlow { registro.hayFundidos }.first { it }
            while (registro.hayFundidos) {
                // Waits for the next frame, then bumps the pulse that the Canvas reads, so the
                // canvas redraws once per frame until the last fade ends.
                withFrameNanos { }
                pulsoFundido.value++
            }
        }
    }

    // La última proyección dibujada, para convertir los gestos en coordenadas.
    val ultimaProyeccion = remember { arrayOfNulls<Proyeccion>(1) }

    // The value is in metres per pixel: the Canvas uses the animated value as mpp, so a larger
    // value shows more ground.
    val zoom = estadoMapa.zoom
    val zoomAnimado = animateFloatAsState(
        targetValue = zoom,
        animationSpec = if (estadoMapa.animarZoom) {
            // Animated changes ease over 180 ms; otherwise the value jumps straight to the target.
            tween(durationMillis = 180)
        } else {
            snap()
        },
        label = "zoom",
    )

    val velocidadMs = ubicacion?.posicion?.velocidadMs
    // A missing speed counts as 0, so prediction runs only with a reported speed of at least 0.7
    // m/s.
    val enMovimiento = (velocidadMs ?: 0f) >= VELOCIDAD_PARA_PREDECIR

    // En movimiento, un reloj cada 100 ms hace avanzar la posición predicha entre lecturas.
    var relojMovimiento by remember { mutableStateOf(0L) }
    // Restarted whenever enMovimiento flips; once it is false the loop ends and the clock stops
    // changing.
    LaunchedEffect(enMovimiento) {
        while (enMovimiento) {
            relojMovimiento = System.currentTimeMillis()
            delay(100)
        }
    }
    // relojMovimiento is a key here, so every 100 ms tick recomputes the predicted position from
    // the last real reading; when stopped, the raw reading is drawn.
    val ubicacionDibujo = remember(ubicacion, relojMovimiento, modoAvion) {
        if (enMovimiento && ubicacion != null) {
            ubicacion.copy(posicion = Prediccion.avanzar(ubicacion.posicion, relojMovimiento, modoAvion))
        } else {
            ubicacion
        }
    }

    // Union of all comuna envelopes, or null when there are no comunas.
    val limites = remember(comunas) {
        if (comunas.isEmpty()) null else Envelope().also { env ->
            comunas.forEach { env.expandToInclude(it.geometria.envelopeInternal) }
        }
    }
    // Reported on every recomposition, not only when the bounds change.
    estadoMapa.registrarLimites(limites)

    // pointerInput is keyed on this callback, so a new callback restarts tap detection with it.
    val onTocar = onTocarMapa
    Box(
        modifier = modifier
            .pointerInput(onTocar) {
                // Taps and long presses share one handler; before the first frame stores a
                // projection, taps are dropped.
                val alTocar: (Offset) -> Unit = { punto ->
                    ultimaProyeccion[0]?.let { onTocar?.invoke(it.aCoordenada(punto)) }
                }
                detectTapGestures(
                    onLongPress = alTocar,
                    onTap = alTocar,
                )
            }
            .pointerInput(Unit) {
                // With panZoomLock off, a single gesture can both pan and scale.
                detectTransformGestures(panZoomLock = false) { _, pan, escalaGesto, _ ->
                    if (escalaGesto != 1f) estadoMapa.escalar(escalaGesto)
                    // Pans under half a pixel on both axes are ignored. The new center comes from
                    // the last drawn projection, so a drag follows the map as the user sees it.
                    if (abs(pan.x) > 0.5f || abs(pan.y) > 0.5f) {
                        ultimaProyeccion[0]?.let {
                            estadoMapa.arrastrar(it.centroTrasArrastrar(pan))
                        }
                    }
                }
            }
    ) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        // El zoom animado se lee en la fase de dibujo.
        val mpp = zoomAnimado.value.toDouble()

        // Centro fijado en el estado, si no el GPS, si no el de reserva.
        val centro = calcularCentro(estadoMapa, ubicacionDibujo, centroDeReserva)
        // With no fixed center, GPS fix or fallback, only the background is painted and no build
        // starts.
        if (centro == null) {
            drawRect(color = PaletaMapa.FONDO)
            return@Canvas
        }

        // The effective center is reported every frame, whichever of the three sources it came
        // from.
        estadoMapa.registrarCentroEfectivo(centro.latitud, centro.longitud)

        // Clamped at 0.05 so the longitude step below, which divides by it, stays finite near the
        // poles.
        val cosLat = cos(Math.toRadians(centro.latitud)).coerceAtLeast(0.05)

        // El encuadre de trazado se ancla a un escalón de zoom y a una rejilla de medio lado de
        // pantalla, para que la misma clave sirva mientras el centro y el zoom se mueven poco.
        val mppTrazado = escalonDeZoom(mpp)
        // Half the shorter canvas side, at least 0.5 px, so the steps below are never zero.
        // Example: a 1080×2000 canvas gives paso = 540 px; at mppTrazado = 2.83, pasoLat =
        // 540·2.83/111320 ≈ 0.0137°.
        val paso = size.minDimension.coerceAtLeast(1f) / 2f
        val pasoLat = paso * mppTrazado / METROS_POR_GRADO
        val pasoLon = paso * mppTrazado / (METROS_POR_GRADO * cosLat)
        // The center is rounded to the nearest grid multiple, so moves under half a step keep the
        // same anchor and key. Latitude is also held inside the projection's limit.
        val anclaLat = (Math.round(centro.latitud / pasoLat) * pasoLat).coerceIn(-Proyeccion.LATITUD_MAXIMA, Proyeccion.LATITUD_MAXIMA)
        val anclaLon = Math.round(centro.longitud / pasoLon) * pasoLon

        // Any change here forces a new build: the zoom step, the anchor, the canvas size, the
        // identity (not the content) of each geography input, or the switch to light mode after
        // running out of memory.
        val clave = listOf(
            mppTrazado, anclaLat, anclaLon, size.width, size.height,
            System.identityHashCode(comunas),
            System.identityHashCode(mapaBase),
            System.identityHashCode(contornos),
            modoLigero[0],
        )
        val proyeccionAnclada = Proyeccion(anclaLat, anclaLon, mppTrazado, size)

        // Margen para que el dibujo anclado cubra la pantalla al estirarse y desplazarse.
        val margen = size.maxDimension / 2f * (TOPE_ESCALON - 1f) + paso + 200f
        // Example for margen: maxDimension 2000 and paso 540 give 1000·(1.414−1) + 540 + 200 ≈
        // 1154 px beyond each edge. That covers the stretch within one step and the offset between
        // anchor and center.
        val areaDibujada = proyeccionAnclada.areaVisible(margen)

        cache.preparar(clave)

        val listo = dibujoEstado.value
        // A build starts only if neither the finished drawing nor the build in flight already has
        // this key, so steady frames launch nothing.
        if (listo?.clave != clave && claveEnCurso[0] != clave) {
            val enCurso = construccion[0]

            // Una construcción en curso con geografía más nueva que la dibujada se conserva.
            val traeNovedad = enCurso != null && enCurso.isActive &&
                generacionEnCurso[0] != generacion &&
                generacionEnCurso[0] > (listo?.generacion ?: -1)
            // The running build is kept when its generation differs from the current one yet is
            // newer than the finished drawing's. Example: drawing at 3, build at 4, data now at 5;
            // the build is kept so generation-4 data can appear before 5 is ready.
            if (traeNovedad) {
                // Only one build is kept aside: an older kept one is cancelled unless it is this
                // same job.
                conservado[0]?.takeIf { it != enCurso }?.cancel()
                conservado[0] = enCurso
            } else {
                // Otherwise the running build is cancelled, since its key no longer matches what
                // the frame wants.
                enCurso?.cancel()
            }

            // Recorded before the launch so the following frames see this key as in flight and do
            // not launch it again.
            claveEnCurso[0] = clave
            generacionEnCurso[0] = generacion
            // Captured as a local so the coroutine keeps this generation even after later frames
            // change the shared holder.
            val suGeneracion = generacion
            construccion[0] = alcance.launch {
                actualizarDibujo(
                    suGeneracion, claveEnCurso, clave, proyeccionAnclada, anclaLon, mppTrazado,
                    areaDibujada, comunas, mapaBase, contornos, modoLigero, dibujoEstado,
                )
            }
        }

        // Live projection at the exact center and animated zoom. It uses the finished drawing's
        // longitude reference, or the new anchor when none is ready, so gestures and overlays line
        // up with the stretched layers.
        val proyeccion = Proyeccion(
            centro.latitud, centro.longitud, mpp, size,
            lonReferencia = listo?.anclaLon ?: anclaLon,
        )
        ultimaProyeccion[0] = proyeccion
        // Reports the zoom that fills the canvas width, taken from the live projection.
        estadoMapa.registrarZoomMaximo(proyeccion.metrosPorPixelParaLlenarElAncho().toFloat())
        val actual = ubicacionDibujo?.comuna

        dibujarFondo()

        // El dibujo listo se estira y desplaza hasta el zoom y el centro actuales.
        if (listo != null) {
            // Ratio of the live scale to the scale the drawing was built at; it is 1 when they
            // match.
            val estirado = (proyeccion.pixelesPorRadian / listo.proyeccion.pixelesPorRadian).toFloat()
            // Where the live center falls in the drawing's own frame; its distance from the screen
            // middle is the shift still needed.
            val centroAnclado = listo.proyeccion.aPantalla(centro.latitud, centro.longitud)
            val residuo = Offset(
                size.width / 2f - centroAnclado.x,
                size.height / 2f - centroAnclado.y,
            )
            // A Lienzo over the finished drawing's frame, area and cache, but with the current
            // mpp; lienzo.grosor multiplies the stroke widths below.
            val lienzo = Lienzo(
                listo.proyeccion,
                mpp,
                listo.mppTrazado,
                listo.area,
                listo.cache,
                1f / estirado,
            )
            // Projected comunas from the finished drawing; an empty list if the build cached none.
            val trazos = listo.cache.comunas { emptyList() }
            val pivot = Offset(size.width / 2f, size.height / 2f)
            // The translate acts first on the content and moves the live center to the screen
            // middle; the scale around that middle then keeps it there.
            withTransform({
                scale(estirado, estirado, pivot)
                translate(residuo.x, residuo.y)
            }) {
                // The call order sets the stacking: world, comuna fills, base map, comuna borders,
                // regional limits, and country borders on top.
                dibujarMundoAlrededor(mapaBase, lienzo, trazos)
                dibujarRellenoComunas(trazos, actual, mpp)
                dibujarMapaBase(mapaBase, lienzo, modoLigero[0])
                dibujarBordesComunas(trazos, actual, mpp, lienzo.grosor)
                dibujarLimitesRegionales(listo.cache.trazo("limites-region") { Path() }, lienzo.grosor)
                dibujarFronterasDePais(listo.cache.trazo("limites-pais") { Path() }, lienzo.grosor)
            }
        }

        // The map counts as ready only once a finished drawing exists and comunas are loaded.
        estadoMapa.registrarDibujoListo(listo != null && comunas.isNotEmpty())

        // The grid, labels and overlays below are drawn live with the current projection, outside
        // the stretch transform.
        dibujarRejilla(proyeccion, mpp)

        // Leerlo suscribe el dibujo a los fotogramas del fundido de etiquetas.
        @Suppress("UNUSED_EXPRESSION") pulsoFundido.value
        // Each frame's label placement is bracketed by iniciarFotograma and terminarFotograma on
        // the same registry, with a fresh placer over it.
        registro.iniciarFotograma(System.nanoTime())
        val colocador = ColocadorEtiquetas(registro)

        // Tested against the margin-extended anchored area, so comunas just off screen remain
        // candidates; dibujarEtiquetas then drops those whose center is off screen.
        val comunasALaVista = comunas.filter {
            it.geometria.envelopeInternal.intersects(areaDibujada)
        }
        // Dos rondas de colocación de etiquetas.
        for (ronda in 0..1) {
            // Every label pass runs in both rounds with the round number set on the placer. All
            // label kinds share the one placer and are offered in this order.
            colocador.ronda = ronda

            // Region names appear only at or beyond the regional scale.
            if (mpp >= PaletaMapa.ESCALA_REGIONAL_MPP) {
                dibujarEtiquetasRegionales(contornos.regiones, proyeccion, medidor, colocador)
            }

            dibujarEtiquetas(comunasALaVista, actual, proyeccion, medidor, mpp, colocador)

            dibujarNombresDeMundo(mapaBase, proyeccion, mpp, areaDibujada, medidor, colocador, cache)

            // Base-map labels can be switched off with mostrarNombres; world names cannot.
            if (mostrarNombres) dibujarEtiquetasBase(mapaBase, proyeccion, mpp, areaDibujada, medidor, colocador, cache)
        }
        registro.terminarFotograma()

        // Overlays follow in stacking order: nearest-edge line, warning ring, destination, saved
        // points, tapped point, then the route and the user icon on top.
        dibujarBordeMasCercano(ubicacionDibujo, umbralM, proyeccion, medidor)
        dibujarAnilloDeAviso(ubicacionDibujo, umbralM, proyeccion)

        dibujarDestino(destino, proyeccion, medidor)
        dibujarPuntosGuardados(puntos, objetivo, proyeccion, medidor)

        dibujarPuntoTocado(puntoTocado, proyeccion)

        if (ubicacionDibujo != null) {
            val pos = ubicacionDibujo.posicion
            // Screen position of the user, which may be the predicted one.
            val enPantalla = proyeccion.aPantalla(pos.latitud, pos.longitud)

            // El margen evita que parpadee al pasar por el borde.
            estadoMapa.registrarUsuarioALaVista(
                enPantalla.x > -MARGEN_USUARIO_PX && enPantalla.y > -MARGEN_USUARIO_PX &&
                    enPantalla.x < size.width + MARGEN_USUARIO_PX && enPantalla.y < size.height + MARGEN_USUARIO_PX,
            )

            // La ruta al punto, debajo del icono.
            objetivo?.let { dibujarRutaAlObjetivo(pos.latitud, pos.longitud, it, proyeccion) }
            // The accuracy radius is converted from metres at the live scale.
            dibujarUsuario(
                centro = enPantalla,
                icono = icono,
                rumbo = pos.rumboGrados,
                radioPrecisionPx = proyeccion.pixelesDeMetros(pos.precisionM.toDouble()),
            )
        }

        // Compass and scale bar come last, above everything else.
        dibujarBrujula()
        dibujarEscala(medidor, mpp)
    }

    }

}

/** Escalones de zoom de trazado por cada duplicación de la escala. */
private const val ESCALONES_POR_OCTAVA = 2.0

/** Lo más que se estira un dibujo dentro de su escalón. */
private val TOPE_ESCALON = 2.0.pow(1.0 / ESCALONES_POR_OCTAVA).toFloat()

/**
 * Divides natural logarithms into base-2 octaves.
 */
private val LN2 = ln(2.0)

/** Redondea los metros por píxel hacia abajo al escalón de trazado. */
private fun escalonDeZoom(metrosPorPixel: Double): Double {
    // Non-positive input has no logarithm and maps to 1 m/px.
    if (metrosPorPixel <= 0.0) return 1.0
    val octavas = ln(metrosPorPixel) / LN2
    // Example with two steps per octave: 3 m/px is 1.585 octaves; ×2 gives 3.17, floored to 3, /2
    // gives 1.5, so the result is 2^1.5 ≈ 2.83. Every value from 2.83 up to 4 maps to 2.83.
    return 2.0.pow(floor(octavas * ESCALONES_POR_OCTAVA) / ESCALONES_POR_OCTAVA)
}

/**
 * Proyecta y cachea en segundo plano las capas del encuadre anclado. Si se queda sin memoria,
 * vuelve a intentarlo una vez en modo ligero.
 */
internal suspend fun construirDibujo(
    clave: List<Any>,
    proyeccion: Proyeccion,
    anclaLon: Double,
    mppTrazado: Double,
    area: Envelope,
    comunas: List<Comuna>,
    mapaBase: MapaBase?,
    contornos: LimitesMapa,
    modoLigero: BooleanArray,
): Dibujo {
    // The context is captured once so the lambda passed to prepararMapaBase can check for
    // cancellation as well.
    val contexto = coroutineContext
    // Each build fills its own fresh cache, so a cancelled or failed build never touches the
    // finished drawing's cache.
    val cache = CacheMapa()
    // Built at mppTrazado with a factor of 1, so the layers are projected exactly at the step's
    // scale.
    val lienzo = Lienzo(proyeccion, mppTrazado, mppTrazado, area, cache, 1f)
    try {
        // Comunas whose envelope touches the area are projected whole, not clipped to the area.
        val trazos = cache.comunas {
            comunas.filter { it.geometria.envelopeInternal.intersects(area) }
                .map { it to aPath(it.geometria, proyeccion) }
        }
        // Cancellation checks between steps let a superseded build stop before its next costly
        // step.
        contexto.ensureActive()
        // The frame may show this drawing at up to TOPE_ESCALON times mppTrazado. So the world
        // layer and silhouette are prepared whenever that top of the step reaches MUNDO_DESDE_MPP,
        // the threshold dibujarMundoAlrededor checks.
        if (TOPE_ESCALON * mppTrazado >= MUNDO_DESDE_MPP) {
            prepararMundo(mapaBase, lienzo)
            if (trazos.isNotEmpty()) {
                // Same cache key that dibujarMundoAlrededor reads, so the silhouette is built only
                // once.
                cache.trazo("silueta-descargado") {
                    val destino = Path()
                    trazos.forEach { (_, forma) -> destino.addPath(forma) }
                    destino
                }
            }
        }
        contexto.ensureActive()
        prepararMapaBase(mapaBase, lienzo, modoLigero[0]) { contexto.ensureActive() }
        contexto.ensureActive()
        // Boundary paths keep only the contour parts that touch the area.
        cache.trazo("limites-region") { unirContornos(contornos.regiones.map { it.contorno }, lienzo) }
        cache.trazo("limites-pais") { unirContornos(contornos.paises.map { it.contorno }, lienzo) }
    } catch (e: OutOfMemoryError) {
        cache.vaciar()
        if (!modoLigero[0]) {
            modoLigero[0] = true
            return construirDibujo(clave, proyeccion, anclaLon, mppTrazado, area, comunas, mapaBase, contornos, modoLigero)
        }
    }
    // Marked read-only before it is handed to the draw phase.
    cache.soloLectura = true
    return Dibujo(clave, proyeccion, anclaLon, mppTrazado, area, cache)
}

/** Dibuja el mundo fuera de la silueta de las comunas cargadas. */
private fun DrawScope.dibujarMundoAlrededor(
    mapaBase: MapaBase?,
    lienzo: Lienzo,
    trazos: List<Pair<Comuna, Path>>,
) {
    // Draws nothing while zoomed in closer than MUNDO_DESDE_MPP or without a base map.
    if (mapaBase == null || lienzo.mpp < MUNDO_DESDE_MPP) return
    if (trazos.isEmpty()) {
        dibujarMundo(mapaBase, lienzo)
        return
    }
    // Reused from the drawing's cache when the build prepared it; otherwise built here from the
    // same paths.
    val silueta = lienzo.cache.trazo("silueta-descargado") {
        val destino = Path()
        trazos.forEach { (_, forma) -> destino.addPath(forma) }
        destino
    }
    // Difference clipping paints the world only outside the union of comuna shapes, so it never
    // covers them.
    clipPath(silueta, clipOp = ClipOp.Difference) {
        dibujarMundo(mapaBase, lienzo)
    }
}

/**
 * Merges all contours into a single Path for one stroke pass, keeping only the parts that touch
 * the Lienzo's area.
 */
private fun unirContornos(contornos: List<Geometry>, lienzo: Lienzo): Path {
    val destino = Path()
    contornos.forEach { agregarA(it, destino, lienzo.proyeccion, lienzo.area) }
    return destino
}

/**
 * Priority order: the center fixed in the state, then the GPS position, then the fallback; the
 * result is null only when all three are missing.
 */
private fun calcularCentro(estadoMapa: EstadoMapa, ubicacion: Ubicacion?, reserva: Coordenada?): Coordenada? {
    estadoMapa.centro?.let { return it }
    ubicacion?.posicion?.let { return Coordenada(it.latitud, it.longitud) }
    return reserva
}

/**
 * El centro inicial, o el medio de las comunas si cae dentro de alguna; si no, el medio de
 * la primera.
 */
private fun centroDeReserva(comunas: List<Comuna>, centroInicial: Coordenada?): Coordenada? {
    // An explicit initial center always wins.
    centroInicial?.let { return it }
    if (comunas.isEmpty()) return null
    val env = Envelope()
    comunas.forEach { env.expandToInclude(it.geometria.envelopeInternal) }
    // A JTS Coordinate holds x = longitude and y = latitude, so the order is swapped when building
    // a Coordenada.
    val medio = Coordinate((env.minX + env.maxX) / 2, (env.minY + env.maxY) / 2)
    // The middle of the overall envelope can fall between separate comunas; it is used only when
    // some comuna's envelope contains it.
    if (comunas.any { it.geometria.envelopeInternal.contains(medio) }) {
        return Coordenada(medio.y, medio.x)
    }
    // Example: comunas in two distant groups put the middle between the groups, so the center of
    // the first comuna's envelope is used instead.
    val primera = comunas.first().geometria.envelopeInternal
    return Coordenada((primera.minY + primera.maxY) / 2, (primera.minX + primera.maxX) / 2)
}

private fun DrawScope.dibujarDestino(destino: Destino?, proyeccion: Proyeccion, medidor: TextMeasurer) {
    if (destino == null) return
    val centro = proyeccion.aPantalla(destino.latitud, destino.longitud)
    val radio = proyeccion.pixelesDeMetros(destino.radioAvisoM)
    // The dashed ring shows only between 12 px and three screen sizes across; the pin and name are
    // always drawn.
    if (radio > 12f && radio < size.maxDimension * 3) {
        drawCircle(color = PaletaMapa.OBJETIVO, radius = radio, center = centro, alpha = 0.1f)
        drawCircle(
            color = PaletaMapa.OBJETIVO,
            radius = radio,
            center = centro,
            alpha = 0.55f,
            style = Stroke(width = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))),
        )
    }
    with(PinMarca) {
        dibujarPin(centro, 28f, PaletaMapa.OBJETIVO, true)
    }
    textoConHalo(medidor, destino.nombre, Offset(centro.x, centro.y + 12f), 11f, PaletaMapa.OBJETIVO, negrita = true)
}

private fun DrawScope.dibujarFondo() {
    // Vertical gradient from the background colour to water and back again.
    drawRect(
        brush = Brush.verticalGradient(listOf(PaletaMapa.FONDO, PaletaMapa.AGUA, PaletaMapa.FONDO)),
    )
}

/** Rejilla de latitud y longitud con el paso más fino que deje más de 90 px entre líneas. */
private fun DrawScope.dibujarRejilla(proyeccion: Proyeccion, metrosPorPixel: Double) {
    // Example: at 50 m/px, 0.01° spans 22 px and 0.05° spans 111 px, so 0.05° is used. Above about
    // 1237 m/px even 1° is too dense, and no grid is drawn.
    val paso = listOf(0.001, 0.005, 0.01, 0.05, 0.1, 0.5, 1.0)
        .firstOrNull { METROS_POR_GRADO * it / metrosPorPixel > 90.0 } ?: return
    val area = proyeccion.areaVisible(0f)
    // Lines start at the multiple at or below the visible edge, so they stay on fixed degree
    // values while panning.
    var lat = floor(area.minY / paso) * paso
    while (lat <= area.maxY) {
        // Each line spans the whole canvas width; only its y comes from projecting the latitude.
        val y = proyeccion.aPantalla(lat, area.minX).y
        drawLine(
            color = PaletaMapa.REJILLA,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 1f,
        )
        lat += paso
    }
    var lon = floor(area.minX / paso) * paso
    while (lon <= area.maxX) {
        val x = proyeccion.aPantalla(area.minY, lon).x
        drawLine(
            color = PaletaMapa.REJILLA,
            start = Offset(x, 0f),
            end = Offset(x, size.height),
            strokeWidth = 1f,
        )
        lon += paso
    }
}

private fun DrawScope.dibujarRellenoComunas(
    trazos: List<Pair<Comuna, Path>>,
    actual: Comuna?,
    metrosPorPixel: Double,
) {
    // The current comuna is matched by code, not by object identity.
    for ((comuna, path) in trazos) {
        drawPath(path, PaletaMapa.relleno(comuna, comuna.codigo == actual?.codigo, metrosPorPixel))
    }
}

private fun DrawScope.dibujarBordesComunas(
    trazos: List<Pair<Comuna, Path>>,
    actual: Comuna?,
    metrosPorPixel: Double,
    grosor: Float,
) {
    // One zoom-dependent opacity applies to all ordinary borders.
    val opacidad = PaletaMapa.opacidadBordeComuna(metrosPorPixel)
    for ((comuna, path) in trazos) {
        val esActual = comuna.codigo == actual?.codigo
        // The current comuna gets a 14× translucent glow, then a fully opaque 3.5× line; the
        // others get 1.6×.
        if (esActual) {
            // Resplandor bajo el borde de la comuna actual.
            drawPath(
                path,
                PaletaMapa.BORDE_ACTUAL,
                alpha = 0.22f,
                style = Stroke(width = grosor * 14f, cap = StrokeCap.Round),
            )
        }
        drawPath(
            path,
            PaletaMapa.borde(comuna, esActual),
            alpha = if (esActual) 1f else opacidad,
            style = Stroke(width = (if (esActual) 3.5f else 1.6f) * grosor, cap = StrokeCap.Round),
        )
    }
}

/**
 * A wide translucent halo goes under a narrower coloured line; both are scaled by grosor.
 */
private fun DrawScope.dibujarLimitesRegionales(contorno: Path, grosor: Float) {
    drawPath(
        contorno,
        PaletaMapa.TEXTO_HALO,
        alpha = 0.75f,
        style = Stroke(width = grosor * 6.5f, cap = StrokeCap.Round),
    )
    drawPath(
        contorno,
        PaletaMapa.BORDE_REGION,
        alpha = 0.92f,
        style = Stroke(width = grosor * 2.6f, cap = StrokeCap.Round),
    )
}

private fun DrawScope.dibujarFronterasDePais(contorno: Path, grosor: Float) {
    // The path is empty when no country contour touched the drawn area.
    if (contorno.isEmpty) return
    // A faint wide glow, then a halo band, then a solid core.
    drawPath(
        contorno,
        PaletaMapa.BORDE_PAIS,
        alpha = 0.22f,
        style = Stroke(width = grosor * 24f, cap = StrokeCap.Round),
    )
    drawPath(
        contorno,
        PaletaMapa.TEXTO_HALO,
        style = Stroke(width = grosor * 17f, cap = StrokeCap.Round),
    )
    drawPath(
        contorno,
        PaletaMapa.BORDE_PAIS,
        style = Stroke(width = grosor * 9f, cap = StrokeCap.Round),
    )
    // Halo-coloured dashes over the 9× core give alternating segments; dash lengths scale with
    // grosor so the pattern keeps its proportion.
    drawPath(
        contorno,
        PaletaMapa.TEXTO_HALO,
        alpha = 0.9f,
        style = Stroke(
            width = grosor * 9f,
            cap = StrokeCap.Butt,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * grosor, 13f * grosor)),
        ),
    )
}

/**
 * Nombres de las comunas que caben en pantalla, la actual primero y luego de mayor a menor
 * superficie.
 */
private fun DrawScope.dibujarEtiquetas(
    comunas: List<Comuna>,
    actual: Comuna?,
    proyeccion: Proyeccion,
    medidor: TextMeasurer,
    metrosPorPixel: Double,
    colocador: ColocadorEtiquetas,
) {
    // A candidate holds the projected center and on-screen envelope area, used for the ordering
    // below.
    data class Candidata(val comuna: Comuna, val centro: Offset, val area: Float, val esActual: Boolean)

    val candidatas = comunas.mapNotNull { comuna ->
        val env = comuna.geometria.envelopeInternal
        /**
         * Example at 50 m/px: an envelope 0.05° wide and 0.02° tall gives 0.05·111320·0.82/50 ≈ 91
         * px by 0.02·111320/50 ≈ 45 px, which just passes the 78 × 40 px minimum.
         */
        val anchoPx = (env.width * METROS_POR_GRADO * 0.82 / metrosPorPixel).toFloat()
        val altoPx = (env.height * METROS_POR_GRADO / metrosPorPixel).toFloat()
        if (anchoPx < 78f || altoPx < 40f) return@mapNotNull null
        val p = proyeccion.aPantalla(comuna.centro.latitud, comuna.centro.longitud)
        /**
         * Comunas whose label center is off screen are dropped.
         */
        if (p.x < 0f || p.y < 0f || p.x > size.width || p.y > size.height) return@mapNotNull null
        Candidata(comuna, p, anchoPx * altoPx, comuna.codigo == actual?.codigo)
    }.sortedWith(compareByDescending<Candidata> { it.esActual }.thenByDescending { it.area })

    // The current comuna and then larger areas are offered to the placer first.
    for (candidata in candidatas) {
        val tamano = if (candidata.esActual) 14f else 12f
        val estilo = TextStyle(
            color = PaletaMapa.TEXTO_MAPA,
            fontSize = tamano.sp,
            fontWeight = if (candidata.esActual) FontWeight.Bold else FontWeight.Medium,
        )
        // Uppercased with Locale.ROOT so the text does not depend on the device locale.
        val medido = medidor.measure(candidata.comuna.nombre.uppercase(Locale.ROOT), estilo)
        // The box is the text plus a 4 px margin on each side. It is reserved under a key built
        // from the code, so it stays the same from frame to frame.
        val caja = Rect(
            candidata.centro.x - medido.size.width / 2f - MARGEN_ETIQUETA,
            candidata.centro.y - medido.size.height / 2f - MARGEN_ETIQUETA,
            candidata.centro.x + medido.size.width / 2f + MARGEN_ETIQUETA,
            candidata.centro.y + medido.size.height / 2f + MARGEN_ETIQUETA,
        )
        // A null from reservar means no place this frame; otherwise the returned value is the
        // label's alpha.
        val alfa = colocador.reservar("c:${candidata.comuna.codigo}", caja) ?: continue
        textoConHalo(
            medidor,
            candidata.comuna.nombre.uppercase(Locale.ROOT),
            candidata.centro,
            tamano,
            if (candidata.esActual) PaletaMapa.BORDE_ACTUAL else PaletaMapa.TEXTO_MAPA,
            candidata.esActual,
            alfa,
        )
    }
}

private fun DrawScope.dibujarEtiquetasRegionales(
    limites: List<LimiteRegion>,
    proyeccion: Proyeccion,
    medidor: TextMeasurer,
    colocador: ColocadorEtiquetas,
) {
    for (limite in limites) {
        val p = proyeccion.aPantalla(limite.centro.latitud, limite.centro.longitud)
        // A region label is considered only when its center is on screen, and it is boxed with a 6
        // px margin.
        if (p.x < 0f || p.y < 0f || p.x > size.width || p.y > size.height) continue
        val texto = limite.region.uppercase(Locale.ROOT)
        val estilo = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold)
        val medido = medidor.measure(texto, estilo)
        val caja = Rect(
            p.x - medido.size.width / 2f - 6f,
            p.y - medido.size.height / 2f - 6f,
            p.x + medido.size.width / 2f + 6f,
            p.y + medido.size.height / 2f + 6f,
        )
        val alfa = colocador.reservar("r:${limite.region}", caja) ?: continue
        textoConHalo(medidor, texto, p, 13f, PaletaMapa.BORDE_REGION, true, alfa)
    }
}

/** Línea hasta el borde de comuna más cercano, si está a menos de cuatro veces el umbral. */
private fun DrawScope.dibujarBordeMasCercano(
    ubicacion: Ubicacion?,
    umbralM: Double,
    proyeccion: Proyeccion,
    medidor: TextMeasurer,
) {
    // Needs a position, the nearest edge point and the distance; if any is missing, nothing is
    // drawn.
    val pos = ubicacion?.posicion ?: return
    val borde = ubicacion.bordeMasCercano ?: return
    val distancia = ubicacion.distanciaAlBordeM ?: return
    // Shown up to four times the threshold. Example: with a 200 m threshold it appears within 800
    // m and turns to the alert colour below 200 m.
    if (distancia > 4 * umbralM) return
    val desde = proyeccion.aPantalla(pos.latitud, pos.longitud)
    val hasta = proyeccion.aPantalla(borde.latitud, borde.longitud)
    // Skipped when the two ends are less than 14 px apart on screen.
    if ((hasta - desde).getDistance() < 14f) return
    val cerca = distancia < umbralM
    val color = if (cerca) PaletaMapa.ALERTA else PaletaMapa.TEXTO_MAPA.copy(alpha = 0.55f)
    drawLine(
        color = color,
        start = desde,
        end = hasta,
        strokeWidth = 2.5f,
        cap = StrokeCap.Round,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 10f)),
    )
    drawCircle(color = color, radius = 5f, center = hasta)
    // A small dot in the background colour hollows out the end marker.
    drawCircle(color = PaletaMapa.FONDO, radius = 2f, center = hasta)
    // The distance label sits at the midpoint, 12 px above the line.
    textoConHalo(
        medidor,
        Geodesia.formatearDistancia(distancia),
        Offset((desde.x + hasta.x) / 2f, (desde.y + hasta.y) / 2f - 12f),
        11f,
        color,
        cerca,
    )
}

/** Anillo con el radio del umbral de aviso alrededor del usuario. */
private fun DrawScope.dibujarAnilloDeAviso(ubicacion: Ubicacion?, umbralM: Double, proyeccion: Proyeccion) {
    val pos = ubicacion?.posicion ?: return
    val radio = proyeccion.pixelesDeMetros(umbralM)
    // The ring is drawn only when the threshold radius is between 20 px and the larger screen
    // side.
    if (radio < 20f || radio > size.maxDimension) return
    val centro = proyeccion.aPantalla(pos.latitud, pos.longitud)
    // An unknown distance counts as far.
    val cerca = (ubicacion.distanciaAlBordeM ?: Double.MAX_VALUE) < umbralM
    drawCircle(
        color = if (cerca) PaletaMapa.ALERTA else PaletaMapa.ACENTO,
        radius = radio,
        center = centro,
        alpha = if (cerca) 0.55f else 0.25f,
        style = Stroke(width = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 12f))),
    )
}

private fun DrawScope.dibujarPuntosGuardados(
    puntos: List<PuntoGuardado>,
    objetivo: PuntoGuardado?,
    proyeccion: Proyeccion,
    medidor: TextMeasurer,
) {
    with(PinMarca) {
        for (punto in puntos) {
            val p = proyeccion.aPantalla(punto.latitud, punto.longitud)
            // A 60 px margin lets pins that are partly off screen still show.
            if (p.x < -60f || p.y < -60f || p.x > size.width + 60 || p.y > size.height + 60) continue
            // The target is matched by id and drawn larger in its own colour.
            val esObjetivo = objetivo != null && punto.id == objetivo.id
            val color = if (esObjetivo) PaletaMapa.OBJETIVO else PaletaMapa.PUNTO_GUARDADO
            val ancho = if (esObjetivo) 30f else 25f
            dibujarPin(p, ancho, color, esObjetivo)
            textoConHalo(medidor, punto.nombre, Offset(p.x, p.y + 12f), 11f, color)
        }
    }
}

private fun DrawScope.dibujarPuntoTocado(punto: Coordenada?, proyeccion: Proyeccion) {
    if (punto == null) return
    val p = proyeccion.aPantalla(punto.latitud, punto.longitud)
    // Same 60 px margin as saved points.
    if (p.x < -60f || p.y < -60f || p.x > size.width + 60 || p.y > size.height + 60) return
    drawCircle(
        color = PaletaMapa.BORDE_ACTUAL,
        radius = 13f,
        center = p,
        alpha = 0.35f,
        style = Stroke(width = 2f),
    )
    with(PinMarca) {
        dibujarPin(p, 30f, PaletaMapa.BORDE_ACTUAL, true)
    }
}

private fun DrawScope.dibujarRutaAlObjetivo(lat: Double, lon: Double, objetivo: PuntoGuardado, proyeccion: Proyeccion) {
    val desde = proyeccion.aPantalla(lat, lon)
    val hasta = proyeccion.aPantalla(objetivo.latitud, objetivo.longitud)
    // Straight dashed screen line from the user to the target.
    drawLine(
        color = PaletaMapa.OBJETIVO,
        start = desde,
        end = hasta,
        strokeWidth = 3.5f,
        cap = StrokeCap.Round,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(20f, 14f)),
        alpha = 0.8f,
    )
}

/** Círculo de precisión, cono de rumbo e icono del usuario girado según el rumbo. */
private fun DrawScope.dibujarUsuario(centro: Offset, icono: IconoUsuario, rumbo: Float?, radioPrecisionPx: Float) {
    // The accuracy circle is drawn only when it is wider than 8 px.
    if (radioPrecisionPx > 8f) {
        drawCircle(color = PaletaMapa.ACENTO, radius = radioPrecisionPx, center = centro, alpha = 0.1f)
        drawCircle(
            color = PaletaMapa.ACENTO,
            radius = radioPrecisionPx,
            center = centro,
            alpha = 0.3f,
            style = Stroke(width = 1.5f),
        )
    }
    if (rumbo != null) {
        // The cone is built pointing up from the center and rotated by the heading around it. Its
        // gradient is transparent at the far tip and tinted near the user.
        rotate(rumbo, centro) {
            val cono = Path().apply {
                moveTo(centro.x, centro.y)
                lineTo(centro.x - 26f, centro.y - 62f)
                lineTo(centro.x + 26f, centro.y - 62f)
                close()
            }
            drawPath(
                cono,
                Brush.verticalGradient(
                    listOf(Color.Transparent, PaletaMapa.ACENTO.copy(alpha = 0.35f)),
                    startY = centro.y - 62f,
                    endY = centro.y,
                ),
            )
        }
    }
    val lado = 46f
    // The icon fits a 46 px square centered on the user.
    val figura = FigurasIcono.crear(icono, lado)
    // Without a heading the icon is drawn unrotated.
    rotate(rumbo ?: 0f, centro) {
        translate(centro.x - lado / 2f, centro.y - lado / 2f) {
            // A dark wide outline first acts as a shadow, then come the fill, the optional detail,
            // and a white outline on top.
            drawPath(figura.contorno, Color.Black.copy(alpha = 0.45f), style = Stroke(width = 6f))
            drawPath(figura.contorno, PaletaMapa.ACENTO)
            figura.detalle?.let { drawPath(it, Color.White.copy(alpha = 0.92f)) }
            drawPath(figura.contorno, Color.White, style = Stroke(width = 2f))
        }
    }
}

private fun DrawScope.dibujarBrujula() {
    // Fixed position near the bottom-right corner.
    val centro = Offset(size.width - 34f, size.height - 96f)
    drawCircle(color = PaletaMapa.FONDO.copy(alpha = 0.65f), radius = 20f, center = centro)
    drawCircle(
        color = PaletaMapa.TEXTO_MAPA.copy(alpha = 0.35f),
        radius = 20f,
        center = centro,
        style = Stroke(width = 1.5f),
    )
    val aguja = Path().apply {
        moveTo(centro.x, centro.y - 13f)
        lineTo(centro.x - 6f, centro.y + 6f)
        lineTo(centro.x, centro.y + 2f)
        lineTo(centro.x + 6f, centro.y + 6f)
        close()
    }
    // The needle always points up, since nothing here rotates the map.
    drawPath(aguja, PaletaMapa.ALERTA)
}

/** Barra de escala con la distancia redonda más cercana al 28 % del ancho. */
private fun DrawScope.dibujarEscala(medidor: TextMeasurer, metrosPorPixel: Double) {
    // Example: a 1080 px width gives a 302 px target. At 10 m/px, 2000 m is 200 px and 5000 m is
    // 500 px, so 2000 m wins (102 px off versus 198).
    val anchoObjetivo = size.width * 0.28f
    val metros = listOf(
        10.0, 25.0, 50.0, 100.0, 250.0, 500.0, 1000.0, 2000.0, 5000.0,
        10000.0, 25000.0, 50000.0, 100000.0,
    ).minByOrNull { abs(it / metrosPorPixel - anchoObjetivo) } ?: 100.0
    val ancho = (metros / metrosPorPixel).toFloat()
    val y = size.height - 34f
    val x = 22f
    // A wider translucent background line goes under the bar as backing.
    drawLine(
        color = PaletaMapa.FONDO.copy(alpha = 0.7f),
        start = Offset(x, y),
        end = Offset(x + ancho, y),
        strokeWidth = 7f,
    )
    drawLine(color = PaletaMapa.TEXTO_MAPA, start = Offset(x, y), end = Offset(x + ancho, y), strokeWidth = 2.5f)
    // End ticks 12 px tall mark both ends of the bar.
    drawLine(color = PaletaMapa.TEXTO_MAPA, start = Offset(x, y - 6f), end = Offset(x, y + 6f), strokeWidth = 2.5f)
    drawLine(
        color = PaletaMapa.TEXTO_MAPA,
        start = Offset(x + ancho, y - 6f),
        end = Offset(x + ancho, y + 6f),
        strokeWidth = 2.5f,
    )
    textoConHalo(
        medidor,
        Geodesia.formatearDistancia(metros),
        Offset(x + ancho / 2f, y - 15f),
        11f,
        PaletaMapa.TEXTO_MAPA,
    )
}

/** Texto centrado en [centro] con un halo de ocho copias desplazadas detrás. */
fun DrawScope.textoConHalo(
    medidor: TextMeasurer,
    texto: String,
    centro: Offset,
    tamano: Float,
    color: Color,
    negrita: Boolean = false,
    alfa: Float = 1f,
) {
    // Nearly invisible text is skipped for both the halo and the main pass.
    if (alfa <= 0.01f) return
    val estilo = TextStyle(
        color = color,
        fontSize = tamano.sp,
        fontWeight = if (negrita) FontWeight.Bold else FontWeight.Medium,
    )
    val medido = medidor.measure(texto, estilo)
    val esquina = Offset(centro.x - medido.size.width / 2f, centro.y - medido.size.height / 2f)
    // The halo is measured separately because the colour is part of the measured style.
    val haloMedido = medidor.measure(texto, estilo.copy(color = PaletaMapa.TEXTO_HALO))
    // Eight copies offset 1.6 px around the text form the halo.
    val d = 1.6f
    listOf(
        Offset(-d, 0f), Offset(d, 0f), Offset(0f, -d), Offset(0f, d),
        Offset(-d, -d), Offset(d, -d), Offset(-d, d), Offset(d, d),
    ).forEach {
        drawText(haloMedido, topLeft = esquina + it, alpha = alfa)
    }
    // The main text goes last, above its halo.
    drawText(medido, topLeft = esquina, alpha = alfa)
}

/** Separación mínima, en píxeles, entre vértices consecutivos de un trazo. */
private const val SEPARACION_MINIMA_PX = 0.7f

/** Margen fuera de pantalla dentro del cual el usuario aún cuenta como a la vista. */
private const val MARGEN_USUARIO_PX = 40f

/** Metros por grado de latitud. */
private const val METROS_POR_GRADO = 111_320.0

/** Holgura alrededor de la caja de cada etiqueta de comuna. */
private const val MARGEN_ETIQUETA = 4f

/** Velocidad, en m/s, a partir de la cual se predice la posición entre lecturas. */
private const val VELOCIDAD_PARA_PREDECIR = 0.7f

/**
 * Projects the whole geometry, with no area filter.
 */
private fun aPath(geometry: Geometry, proyeccion: Proyeccion): Path {
    val path = Path()
    agregarA(geometry, path, proyeccion, area = null)
    return path
}

/** Añade al trazo los polígonos y líneas de la geometría; con [area], solo las partes que la tocan. */
private fun agregarA(geometry: Geometry, destino: Path, proyeccion: Proyeccion, area: Envelope?) {
    // Walks each part of a multi-geometry; with an area, parts whose envelope misses it are
    // skipped.
    for (i in 0 until geometry.numGeometries) {
        val parte = geometry.getGeometryN(i)
        if (area != null && !parte.envelopeInternal.intersects(area)) continue
        // Geometry types other than polygons and lines are ignored.
        when (parte) {
            is Polygon -> {
                // The exterior ring is marked as contour and each hole as not.
                agregarAnillo(destino, parte.exteriorRing.coordinates, proyeccion, true)
                for (j in 0 until parte.numInteriorRing) {
                    agregarAnillo(destino, parte.getInteriorRingN(j).coordinates, proyeccion, false)
                }
            }
            is LineString -> agregarLinea(destino, parte.coordinates, proyeccion)
            else -> Unit
        }
    }
}

/** Añade una línea omitiendo vértices demasiado juntos, salvo el último. */
private fun agregarLinea(path: Path, coordenadas: Array<Coordinate>, proyeccion: Proyeccion) {
    // Fewer than two points draw nothing.
    if (coordenadas.size < 2) return
    var ultimo = proyeccion.aPantalla(coordenadas[0].y, coordenadas[0].x)
    path.moveTo(ultimo.x, ultimo.y)
    for (i in 1 until coordenadas.size) {
        val c = coordenadas[i]
        val p = proyeccion.aPantalla(c.y, c.x)
        val ultimoDeTodos = i == coordenadas.size - 1
        // The last vertex is always kept, so the line ends exactly at its endpoint even when it is
        // close to the previous one.
        if (ultimoDeTodos || lejosDe(p, ultimo) >= SEPARACION_MINIMA_PX) {
            path.lineTo(p.x, p.y)
            ultimo = p
        }
    }
}

/**
 * Añade un anillo cerrado. El contorno exterior va en sentido antihorario y los huecos al
 * revés; los vértices demasiado juntos se omiten.
 */
private fun agregarAnillo(
    path: Path,
    coordenadas: Array<Coordinate>,
    proyeccion: Proyeccion,
    esContorno: Boolean,
) {
    if (coordenadas.size < 2) return
    // Orientation is tested only with at least four coordinates, three distinct plus the closing
    // point. A ring whose winding disagrees with its role is reversed, so exterior and holes wind
    // opposite ways and holes render empty under the path's default non-zero fill.
    val alReves = coordenadas.size >= 4 && Orientation.isCCW(coordenadas) != esContorno
    // Maps a loop index to the source index, reading backwards when reversed.
    fun enOrden(i: Int): Coordinate = coordenadas[if (alReves) coordenadas.size - 1 - i else i]

    var ultimo = proyeccion.aPantalla(enOrden(0).y, enOrden(0).x)
    path.moveTo(ultimo.x, ultimo.y)
    var puestos = 1
    // The bounding box tracks every projected vertex, including the ones skipped below.
    var minX = ultimo.x; var maxX = ultimo.x
    var minY = ultimo.y; var maxY = ultimo.y
    for (i in 1 until coordenadas.size) {
        val c = enOrden(i)
        val p = proyeccion.aPantalla(c.y, c.x)
        minX = min(minX, p.x); maxX = max(maxX, p.x)
        minY = min(minY, p.y); maxY = max(maxY, p.y)
        // Example: vertices 0.3 px apart are skipped until the |dx|+|dy| from the last kept vertex
        // reaches 0.7 px.
        if (lejosDe(p, ultimo) >= SEPARACION_MINIMA_PX) {
            path.lineTo(p.x, p.y)
            ultimo = p
            puestos++
        }
    }
    // Closing returns to the first vertex. If fewer than three vertices were kept, for example a
    // comuna less than a pixel across, a rectangle one pixel larger than the bounding box is added
    // so it still shows.
    path.close()
    // Un anillo que quedó en menos de tres vértices se dibuja como un rectángulo mínimo.
    if (puestos < 3) path.addRect(Rect(minX, minY, maxX + 1f, maxY + 1f))
}

/** Distancia Manhattan entre dos puntos de pantalla. */
private fun lejosDe(uno: Offset, otro: Offset): Float = abs(uno.x - otro.x) + abs(uno.y - otro.y)
