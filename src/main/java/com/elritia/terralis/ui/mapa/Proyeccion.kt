package com.elritia.terralis.ui.mapa

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.elritia.terralis.domain.Coordenada
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import org.locationtech.jts.geom.Envelope

/**
 * Proyección del mapa: convierte entre coordenadas geográficas (lat/lon) y
 * píxeles del lienzo.
 *
 * Se usa el escalado lineal de la **proyección Mercator web** (la de los
 * callejeros en línea, Google Maps y similares): el número de píxeles por
 * radián de longitud es el mismo en todo el globo, y la latitud se proyecta
 * en `ln(tan(π/4 + φ/2))`. La proyección incluye además un desplazamiento
 * en píxeles ([desplazamientoPx]); [conDesplazamiento] devuelve una copia
 * con otro desplazamiento.
 *
 * [pixelesPorRadian] se fija por latitud de referencia ([latEscala]): la
 * escala es 1 : [metrosPorPixel] exacta en ese paralelo.
 */
class Proyeccion internal constructor(
    private val latCentro: Double,
    private val lonCentro: Double,
    private val metrosPorPixel: Double,
    private val tamano: Size,
    /** Latitud a la que se fija el escalado. */
    private val latEscala: Double = latCentro,
    /**
     * Longitud de referencia respecto de la que se envuelven las longitudes
     * (ver [diferenciaDeLongitud]). [conDesplazamiento] la hereda.
     */
    private val lonReferencia: Double = lonCentro,
    private val desplazamientoPx: Offset = Offset.Zero,
) {
    /**
     * Píxeles por radián de longitud. Ajustado a la latitud de referencia
     * para que la escala sea exacta en esa franja, con |cos φ| acotado a
     * 0,02 como mínimo junto a los polos.
     */
    val pixelesPorRadian: Double =
        RADIO_TIERRA * maxOf(0.02, abs(cos(Math.toRadians(latEscala)))) / metrosPorPixel

    /**
     * This is cached so that the centre latitude maps to the vertical middle of the canvas.
     */
    private val yCentro = mercatorY(latCentro)

    /**
     * Desfase en grados de [lonCentro] respecto de [lonReferencia]: se resta
     * por igual a toda longitud al pasar a píxeles.
     */
    private val desfaseLonGrados = diferenciaDeLongitud(lonCentro, lonReferencia)

    /** Misma proyección con el desplazamiento [pixeles]. */
    fun conDesplazamiento(pixeles: Offset): Proyeccion =
        Proyeccion(
            latCentro, lonCentro, metrosPorPixel, tamano, latEscala, lonReferencia,
            desplazamientoPx = pixeles,
        )

    /**
     * Píxeles de la coordenada en Mercator web (la longitud, envuelta
     * alrededor de la de referencia). Sin envolver existe
     * [aPantallaSinEnvolver].
     */
    fun aPantalla(lat: Double, lon: Double): Offset {
        // Wrapping around lonReferencia keeps nearby points together across the antimeridian. With
        // reference 170, longitude -175 gives +15°, right of centre, not 345° to the left.
        val dx = Math.toRadians(diferenciaDeLongitud(lon, lonReferencia) - desfaseLonGrados) *
            pixelesPorRadian
        val dy = (mercatorY(lat) - yCentro) * pixelesPorRadian
        // Screen y grows downward, hence the minus on dy. desplazamientoPx is added after centring
        // and subtracted again in aCoordenada.
        return Offset((tamano.width / 2f + dx).toFloat() + desplazamientoPx.x,
                      (tamano.height / 2f - dy).toFloat() + desplazamientoPx.y)
    }

    /** Píxeles con la longitud tal cual, sin envolver. */
    fun aPantallaSinEnvolver(lat: Double, lon: Double): Offset {
        // Unwrapped, the same -175 against reference 170 lands 345° to the left.
        val dx = Math.toRadians(lon - lonReferencia - desfaseLonGrados) * pixelesPorRadian
        val dy = (mercatorY(lat) - yCentro) * pixelesPorRadian
        return Offset((tamano.width / 2f + dx).toFloat() + desplazamientoPx.x,
                      (tamano.height / 2f - dy).toFloat() + desplazamientoPx.y)
    }

    /** Longitud alineada con [lonReferencia] para emitir polígonos continuos. */
    fun longitudCercana(lon: Double): Double =
        lonReferencia + diferenciaDeLongitud(lon, lonReferencia)

    /**
     * Metros por píxel con los que una vuelta completa en longitud, en el
     * paralelo [latEscala], ocupa todo el ancho del lienzo.
     */
    fun metrosPorPixelParaLlenarElAncho(): Double =
        2 * PI * RADIO_TIERRA * maxOf(0.02, abs(cos(Math.toRadians(latEscala)))) /
            tamano.width

    /** Coordenada en tierra bajo un punto del lienzo (inversa de [aPantalla]). */
    fun aCoordenada(punto: Offset): Coordenada {
        val dx = (punto.x - desplazamientoPx.x - tamano.width / 2f) / pixelesPorRadian
        val dy = (tamano.height / 2f - (punto.y - desplazamientoPx.y)) / pixelesPorRadian
        // The round trip returns the normalised longitude: a point drawn from 190 comes back as
        // -170.
        return Coordenada(
            latitud = mercatorLatitud(yCentro + dy),
            longitud = normalizarLongitud(lonReferencia + desfaseLonGrados + Math.toDegrees(dx)),
        )
    }

    /** Píxeles que abarca una distancia en tierra a la escala [metrosPorPixel]. */
    fun pixelesDeMetros(metros: Double): Float = (metros / metrosPorPixel).toFloat()

    /** Coordenada que queda en el centro del lienzo tras arrastrar el mapa [pan]. */
    fun centroTrasArrastrar(pan: Offset): Coordenada =
        aCoordenada(
            Offset(tamano.width / 2f - pan.x, tamano.height / 2f - pan.y),
        )

    /**
     * Envelope (x = longitud, y = latitud) del área visible además de un
     * margen de píxeles, para filtrar geometrías antes de dibujarlas.
     *
     * Si la vista abarca media vuelta o más, o se sale de ±180° de longitud,
     * se devuelve la banda de longitud completa [-180, 180], sin envolver.
     */
    fun areaVisible(margenPx: Float = 200f): Envelope {
        // The top-left corner widened by the margin gives the north and west edges; the
        // bottom-right corner gives south and east.
        val norte = aCoordenada(Offset(-margenPx, -margenPx))
        val sur = aCoordenada(Offset(tamano.width + margenPx, tamano.height + margenPx))
        // Half the width plus margin, in degrees: width 1000, margin 200 and 1000 px per radian
        // give 0.7 rad, about 40.1°.
        val medioAnchoGrados = Math.toDegrees(((tamano.width / 2f) + margenPx) / pixelesPorRadian)
        // The bounds come from aCoordenada, which folds longitudes into (-180, 180]. A view
        // crossing the antimeridian would give a west edge greater than the east, so the whole
        // band is used instead. The test uses the longitude at the canvas centre: lonCentro, not
        // lonReferencia, moved by desplazamientoPx.
        val lonVista = lonCentro - Math.toDegrees(desplazamientoPx.x / pixelesPorRadian)
        val vueltaCompleta = medioAnchoGrados >= 180 ||
            lonVista - medioAnchoGrados < -180 ||
            lonVista + medioAnchoGrados > 180
        return Envelope(
            if (vueltaCompleta) -180.0 else norte.longitud,
            if (vueltaCompleta) 180.0 else sur.longitud,
            sur.latitud,
            norte.latitud,
        )
    }

    companion object {
        /**
         * Latitud máxima de la proyección Mercator web; más allá la
         * `tan(...)` diverge.
         */
        const val LATITUD_MAXIMA = 85.05

        /** Metros por grado sobre un meridiano (1° de arco terrestre). */
        const val METROS_POR_GRADO = 111320.0

        /** Radio ecuatorial de la Tierra, en metros. */
        private const val RADIO_TIERRA = 6_378_137.0

        /**
         * `ln(tan(π/4 + φ/2))` con la latitud acotada a ±[LATITUD_MAXIMA]
         * para que la fórmula no diverja junto a los polos.
         */
        private fun mercatorY(latitud: Double): Double {
            // Clamping first keeps tan finite, since at 90° its argument would reach π/2.
            val rad = Math.toRadians(latitud.coerceIn(-LATITUD_MAXIMA, LATITUD_MAXIMA))
            return Math.log(Math.tan(PI / 4 + rad / 2))
        }

        /** Inversa de [mercatorY]: latitud en grados a partir de su `y`. */
        private fun mercatorLatitud(y: Double): Double =
            Math.toDegrees(2 * Math.atan(Math.exp(y)) - PI / 2)

        /** Diferencia de longitud en [-180°, 180°], respecto de [referencia]. */
        fun diferenciaDeLongitud(lon: Double, referencia: Double): Double {
            // Whole turns of 360 are removed, and both 180 and -180 come back unchanged. Example:
            // lon 350 with reference 0 gives -10.
            var d = lon - referencia
            while (d > 180) d -= 360
            while (d < -180) d += 360
            return d
        }

        /** Longitud llevada a (-180°, 180°]. */
        fun normalizarLongitud(lon: Double): Double {
            // The range is half-open: -180 becomes 180, and 540 becomes 180.
            var l = lon
            while (l > 180) l -= 360
            while (l <= -180) l += 360
            return l
        }
    }
}
