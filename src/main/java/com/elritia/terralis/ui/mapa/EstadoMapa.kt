package com.elritia.terralis.ui.mapa

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.elritia.terralis.domain.Coordenada

import kotlin.math.abs

import org.locationtech.jts.geom.Envelope

/**
 * Estado de la vista del mapa.
 *
 * • Desplazamiento: la latitud se acota a los polos y la longitud se normaliza. Con material
 *   cargado y un zoom por debajo de [ZOOM_SIN_ATADURAS], el centro además queda acotado a los
 *   límites del material más una holgura.
 * • El zoom está acotado entre [ZOOM_MAS_CERCA] y el zoom máximo que reporta el tablero
 *   (a lo sumo [ZOOM_MAS_LEJOS]).
 *
 * [centro] == null significa "seguir la ubicación del usuario".
 */
class EstadoMapa {

    var zoom by mutableFloatStateOf(ZOOM_INICIAL)
        private set

    /** Centro manual. null = siguiendo al usuario. */
    var centro by mutableStateOf<Coordenada?>(null)
        private set

    val siguiendoUsuario: Boolean get() = centro == null

    var animarZoom by mutableStateOf(false)
        private set

    /** Centro real de la cámara, informado por el tablero. */
    var centroVisible by mutableStateOf<Coordenada?>(null)
        private set

    /** ¿El usuario queda dentro de la vista? */
    var usuarioALaVista by mutableStateOf(true)
        private set

    /** Si el tablero ya tiene listo su dibujo; lo informa [registrarDibujoListo]. */
    var dibujoListo by mutableStateOf(false)
        private set

    fun registrarUsuarioALaVista(visible: Boolean) {
        if (usuarioALaVista != visible) usuarioALaVista = visible
    }

    fun registrarDibujoListo(listo: Boolean) {
        if (dibujoListo != listo) dibujoListo = listo
    }

    /**
     * El tablero reporta el centro efectivamente usado para su imagen; solo se actualiza si
     * difiere del actual más que la tolerancia de [casiIgualA].
     */
    fun registrarCentroEfectivo(latitud: Double, longitud: Double) {
        val nuevo = Coordenada(latitud, longitud)
        // A null centroVisible yields null here, so the first report is always stored.
        if (centroVisible?.casiIgualA(nuevo) != true) centroVisible = nuevo
    }

    /** Extensión del material cargado; sirve para acotar el desplazamiento en [acotar]. */
    private var limites: Envelope? = null
    fun registrarLimites(nuevos: Envelope?) {
        limites = nuevos
    }

    /** Fija el tope al alejar; ignora cambios menores al 2 % y reduce el zoom si lo excede. */
    fun registrarZoomMaximo(metrosPorPixel: Float) {
        val nuevo = metrosPorPixel.coerceIn(ZOOM_MAS_CERCA, ZOOM_MAS_LEJOS)
        // Changes smaller than 2 % of the new cap are ignored, e.g. with the cap at 40000, a
        // report of 39500 differs by 500 < 790 and is dropped.
        if (abs(nuevo - zoomMaximoReal) < nuevo * 0.02f) return
        zoomMaximoReal = nuevo
        // A lowered cap pulls the current zoom down at once, without animation.
        if (zoom > nuevo) fijarZoom(nuevo, animado = false)
    }

    /**
     * Starts at the widest zoom until the tablero reports its own cap.
     */
    private var zoomMaximoReal = ZOOM_MAS_LEJOS

    // ── Zoom ──────────────────────────────────────────────────

    /** Más cerca = menos metros por pixel. */
    fun acercar() = fijarZoom(zoom / 2f, animado = true)

    fun alejar() = fijarZoom(zoom * 2f, animado = true)

    fun fijarZoom(valor: Float, animado: Boolean = true) {
        // The flag is set on every call, so a later non-animated call clears it.
        animarZoom = animado
        // The upper bound is the cap reported by the tablero, not ZOOM_MAS_LEJOS.
        zoom = valor.coerceIn(ZOOM_MAS_CERCA, zoomMaximoReal)
    }

    /** Gesto de pellizco: escala continua (sin animación). */
    fun escalar(factor: Float) = fijarZoom(zoom / factor, animado = false)

    // ── Desplazamiento ────────────────────────────────────────

    fun arrastrar(nuevoCentro: Coordenada) {
        centro = acotar(nuevoCentro)
    }

    fun irA(destino: Coordenada) {
        centro = acotar(destino)
    }

    /** Vuelve a seguir la ubicación del usuario. */
    fun centrarEnUsuario() {
        centro = null
    }

    /** Acota a los polos y normaliza la longitud; cerca, también a los límites del material. */
    private fun acotar(punto: Coordenada): Coordenada {
        var lon = Proyeccion.normalizarLongitud(punto.longitud)
        val lat = punto.latitud.coerceIn(-LATITUD_MAXIMA, LATITUD_MAXIMA)

        // Con material cargado y zoom cercano, el centro no se aleja del material más que la holgura.
        val env = limites
        // From zoom 120 upward only the poles bound the centre. Below it the current zoom decides,
        // so a pan is bounded by the zoom in effect at that moment.
        if (env != null && zoom < ZOOM_SIN_ATADURAS) {
            // Half of a 1200 px screen, in degrees. For example, at zoom 12 this is 12 × 600 /
            // 111320 ≈ 0.065°.
            val mediaGrados = (zoom * PANTALLA_PX / 2.0) / METROS_POR_GRADO
            // The slack is the largest of 60 % of the material's size, half a screen and 0.2°, so
            // small material still allows some panning.
            val holguraLat = maxOf(env.height * HOLGURA, mediaGrados, HOLGURA_MINIMA_GRADOS)
            val holguraLon = maxOf(env.width * HOLGURA, mediaGrados, HOLGURA_MINIMA_GRADOS)

            val latMin = (env.minY - holguraLat).coerceAtLeast(-LATITUD_MAXIMA)
            val latMax = (env.maxY + holguraLat).coerceAtMost(LATITUD_MAXIMA)
            return Coordenada(lat.coerceIn(latMin, latMax), lon.coerceIn(env.minX - holguraLon, env.maxX + holguraLon))
        }
        return Coordenada(lat, lon)
    }

    private companion object {
        const val PANTALLA_PX = 1200
        const val LATITUD_MAXIMA = 85.0
        // Holgura mínima en grados y fracción del material visible que se permite salir.
        const val HOLGURA_MINIMA_GRADOS = 0.2
        const val HOLGURA = 0.6

        /**
         * Zoom (metros por pixel) desde el cual el centro ya no se acota a los límites del
         * material, solo a los polos.
         */
        const val ZOOM_SIN_ATADURAS = 120f
    }
}

/**
 * Approximate metres per degree, applied alike to latitude and longitude.
 */
private const val METROS_POR_GRADO = 111320.0

/**
 * The same instance is kept across recompositions, but not across configuration changes.
 */
@Composable
fun recordarEstadoMapa(): EstadoMapa = remember { EstadoMapa() }

/** Zoom inicial, en metros por píxel. */
const val ZOOM_INICIAL = 12f

/** Tope al acercar (0,5 m/px). */
const val ZOOM_MAS_CERCA = 0.5f

/** Tope al alejar: 40 km por píxel. */
const val ZOOM_MAS_LEJOS = 40_000f

/** Zoom de referencia para escala de calle. */
val ZOOM_CALLE = 2f
/** Zoom de referencia para escala de comuna/ciudad. */
val ZOOM_COMUNA = 45f
/** Zoom de referencia para escala de región/país. */
val ZOOM_REGION = 500f

/** Igualdad tolerante (evita forzar recomposiciones por decimales mínimos). */
fun Coordenada.casiIgualA(otra: Coordenada, toleranciaGrados: Double = 0.0002): Boolean =
    abs(latitud - otra.latitud) < toleranciaGrados && abs(longitud - otra.longitud) < toleranciaGrados
