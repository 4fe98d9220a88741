package com.elritia.terralis.ui.mapa

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

import com.elritia.terralis.data.CapaMapa
import com.elritia.terralis.data.ElementoMapa
import com.elritia.terralis.data.MapaBase

import org.locationtech.jts.geom.Envelope

import kotlin.math.abs

// Estilo.kt holds Estilo; its default opacidad is 1, so the layers drawn at 0.85 say so.
private val ESTILOS = mapOf(
    // áreas de agua: relleno plano, sin contorno
    "agua" to Estilo(Color(0xFF234155), 0f, 1200.0, opacidad = 0.85f),
    "rio" to Estilo(Color(0xFF5C9AC4), 1.9f, 90.0, etiquetaDesdeMpp = 14.0, opacidad = 0.85f),
    "canal" to Estilo(Color(0xFF4A7797), 1.2f, 6.0, opacidad = 0.4f),
    "ferrocarril" to Estilo(
        Color(0xFF919B94), 1.8f, 28.0,
        punteado = true, opacidad = 0.55f
    ),
    // vías: las mayores llevan casquillo de contorno
    "calle" to Estilo(Color(0xFF8F9C93), 1.6f, 7.0, opacidad = 0.5f, etiquetaDesdeMpp = 2.5),
    "terciaria" to Estilo(
        Color(0xFFB1BFB5), 2.2f, 18.0,
        etiquetaDesdeMpp = 4.0, opacidad = 0.62f
    ),
    "secundaria" to Estilo(
        Color(0xFFD5E2D9), 2.8f, 45.0,
        contorno = Color(0xFF18221B), grosorContorno = 5f,
        etiquetaDesdeMpp = 9.0, opacidad = 0.8f
    ),
    "primaria" to Estilo(
        color = Color(0xFF86D29B), grosor = 3.6f, desdeMpp = 220.0,
        contorno = Color(0xFF142A1A), grosorContorno = 6.2f,
        etiquetaDesdeMpp = 18.0, opacidad = 0.85f
    ),
    "autopista" to Estilo(
        color = Color(0xFF63CA84), grosor = 4.4f, desdeMpp = 900.0,
        contorno = Color(0xFF092613), grosorContorno = 7.4f,
        etiquetaDesdeMpp = 40.0, opacidad = 0.85f
    )
)

/** Desde qué mpp aparece un tipo de lugar poblado y cómo se dibuja (EstiloLugar.kt). */
private val ESTILOS_LUGAR = mapOf(
    "ciudad" to EstiloLugar(4.5f, 14f, 1200.0),
    "pueblo" to EstiloLugar(3.5f, 12f, 90.0),
    "aldea" to EstiloLugar(2.5f, 10.5f, 18.0)
)

/**
 * Drawing order. Water is drawn first and motorways last, so bigger roads paint over smaller ones.
 */
private val ORDEN_CAPAS = listOf(
    "agua", "canal", "rio", "ferrocarril", "calle",
    "terciaria", "secundaria", "primaria", "autopista"
)

private const val MAX_CANDIDATAS_POR_CAPA = 140
private const val MAX_ETIQUETAS_POR_CAPA = 6
private const val SEPARACION_MINIMA_PX = 0.7f
private const val TIPO_POLIGONO = 1

/**
 * Cómo crece el grosor de las vías al acercarse más allá de su escala de
 * aparición, sin pasar de 2.2 veces.
 */
private fun factorGrosor(mpp: Double, desdeMpp: Double): Float =
    ((desdeMpp / mpp.coerceAtLeast(0.01)).toFloat()).coerceIn(1f, 2.2f)

/**
 * Cuánta presencia tiene una capa a esta escala, de cero a uno.
 *
 * Sube de transparente hasta su brillo normal a lo largo del tramo entre
 * `desdeMpp` y su mitad; vale cero antes de la escala de aparición.
 */
private fun factorAparicion(mpp: Double, desdeMpp: Double): Float {
    // A non-positive appearance scale means the layer is always fully visible.
    if (desdeMpp <= 0.0) return 1f
    // Example with desdeMpp 90: at mpp 90 the factor is 0, at 67.5 it is (90 - 67.5) / 45 = 0.5,
    // and from 45 down it is 1. Above 90 the result is negative and is clamped to 0.
    val fundido = desdeMpp / 2.0
    if (mpp <= fundido) return 1f
    return ((desdeMpp - mpp) / fundido).toFloat().coerceIn(0f, 1f)
}

/**
 * La capa ya preparada para dibujarse: los elementos que tocan el área visible
 * y el trazo que dibujan.
 */
private typealias CapaPreparada = Pair<List<ElementoMapa>, Path>

/** Trae de la caché la capa `nombre` ya trazada, o la traza y la guarda. */
private fun prepararCapa(nombre: String, capa: CapaMapa, lienzo: Lienzo): CapaPreparada {
        // Visible elements and the path are cached per layer name. Elements that collapse to a
        // single point are dropped.
        val visibles = lienzo.cache.visibles(nombre) {
            capa.elementos.filter { it.visibleEn(lienzo.area) && !it.cabeEnUnPunto(lienzo.puntoE5) }
        }
        // Las áreas cierran el contorno; las líneas no.
        val cerrar = capa.tipo == TIPO_POLIGONO
        val camino = lienzo.cache.trazo(nombre) {
            Path().apply {
                for (el in visibles) {
                    trazar(this, el, lienzo.proyeccion, cerrar = cerrar)
                }
            }
        }
        return visibles to camino
    }

internal fun DrawScope.dibujarMapaBase(mapa: MapaBase?, lienzo: Lienzo, modoLigero: Boolean = false) {
    if (mapa == null) return
    for (nombre in ORDEN_CAPAS) {
        if (modoLigero && nombre in CAPAS_PESADAS) continue
        val capa = mapa.capa(nombre) ?: continue
        val estilo = ESTILOS[nombre] ?: continue
        if (lienzo.mpp > estilo.desdeMpp) continue
        dibujarCapa(nombre, capa, estilo, lienzo)
    }
}

/** Capas que se omiten en modo ligero. */
private val CAPAS_PESADAS = setOf("calle", "canal", "agua")

/**
 * Traza las capas **sin pintarlas**, para que el primer cuadro encuentre la
 * caché ya preparada. `entreCapas` se llama antes de trazar cada capa.
 */
internal fun prepararMapaBase(mapa: MapaBase?, lienzo: Lienzo, modoLigero: Boolean = false, entreCapas: () -> Unit = {}) {
    if (mapa == null) return
    for (nombre in ORDEN_CAPAS) {
        if (modoLigero && nombre in CAPAS_PESADAS) continue
        val capa = mapa.capa(nombre) ?: continue
        val estilo = ESTILOS[nombre] ?: continue
        // Uses mppTrazado rather than mpp, so the layers chosen here follow the scale used for
        // tracing.
        if (lienzo.mppTrazado > estilo.desdeMpp) continue
        // Called only between layers, so tracing a single layer is never interrupted.
        entreCapas() // entre capa y capa, nunca dentro de una
        prepararCapa(nombre, capa, lienzo)
    }
}

private fun DrawScope.dibujarCapa(nombre: String, capa: CapaMapa, estilo: Estilo, lienzo: Lienzo) {
    val (visibles, camino) = prepararCapa(nombre, capa, lienzo)
    if (visibles.isEmpty()) return

    // La intensidad sube gradualmente tras la escala de aparición y el grosor
    // se ensancha al acercarse más, hasta 2.2 veces.
    val opacidad = estilo.opacidad * factorAparicion(lienzo.mpp, estilo.desdeMpp)
    // Below this opacity the layer is not drawn at all.
    if (opacidad <= 0.02f) return // aún no ha aparecido a esta escala

    val cerrar = capa.tipo == TIPO_POLIGONO
    // Areas are only filled. They get no stroke or outline.
    if (cerrar) {
        drawPath(camino, color = estilo.color, alpha = opacidad)
        return
    }
    val dash = if (estilo.punteado) {
        // The dash pattern (9 on, 7 off) scales with the base line width.
        PathEffect.dashPathEffect(floatArrayOf(lienzo.grosor * 9f, lienzo.grosor * 7f))
    } else {
        null
    }
    // Example: primaria (desdeMpp 220) at mpp 200 gives 220 / 200 = 1.1. At mpp 100 it gives 2.2,
    // the cap.
    val ancho = factorGrosor(lienzo.mpp, estilo.desdeMpp) * lienzo.grosor
    // The outline goes first and is wider than the main stroke (e.g. 5 vs 2.8 for secundaria), so
    // it shows as a casing on both sides.
    estilo.contorno?.let { c ->
        drawPath(
            camino, color = c, alpha = opacidad, style = Stroke(
                width = estilo.grosorContorno * ancho,
                cap = StrokeCap.Round, join = StrokeJoin.Round
            )
        )
    }
    drawPath(
        camino, color = estilo.color, alpha = opacidad, style = Stroke(
            width = estilo.grosor * ancho,
            cap = StrokeCap.Round, join = StrokeJoin.Round, pathEffect = dash
        )
    )
}

/**
 * Añade al `Path` el recorrido del elemento proyectado a pantalla, saltando
 * los puntos casi coincidentes con el anterior (salvo el último). Los
 * contornos cerrados que no están en sentido antihorario se recorren al
 * revés, para que todos queden con la misma orientación.
 */
private fun trazar(
    destino: Path,
    elemento: ElementoMapa,
    proyeccion: Proyeccion,
    cerrar: Boolean = false
) {
    val n = elemento.cantidadPuntos
    if (n == 0) return
    // Only closed outlines are reoriented. enOrden reads the points back to front, so every filled
    // area is wound counterclockwise.
    val invertir = cerrar && !elemento.antihorario()
    fun enOrden(i: Int) = if (invertir) n - 1 - i else i

    val primero = enOrden(0)
    var ultimo = proyeccion.aPantalla(elemento.lat(primero), elemento.lon(primero))
    destino.moveTo(ultimo.x, ultimo.y)
    for (i in 1 until n) {
        val j = enOrden(i)
        val p = proyeccion.aPantalla(elemento.lat(j), elemento.lon(j))
        val esElUltimo = i == n - 1
        // Distance is measured from the last point actually drawn, not the last one read, so a run
        // of tiny steps cannot skip a long stretch. The final point is always kept so the line
        // ends where it should. A NaN distance makes the comparison false, so such a point is
        // still added.
        if (esElUltimo || !(abs(p.x - ultimo.x) + abs(p.y - ultimo.y) < SEPARACION_MINIMA_PX)) {
            destino.lineTo(p.x, p.y)
            ultimo = p
        }
    }
    if (cerrar) destino.close()
}

fun DrawScope.dibujarEtiquetasBase(
    mapa: MapaBase?,
    proyeccion: Proyeccion,
    metrosPorPixel: Double,
    area: Envelope,
    medidor: TextMeasurer,
    colocador: ColocadorEtiquetas,
    cache: CacheMapa
) {
    if (mapa == null) return

    // ---- Lugares poblados ----
    for ((nombre, estilo) in ESTILOS_LUGAR) {
        // mapOf keeps insertion order, so cities reserve label space before towns and villages.
        val capa = mapa.capa(nombre) ?: continue
        if (metrosPorPixel > estilo.desdeMpp) continue
        val cercanos = cache.visibles("lugar:$nombre") {
            capa.elementos.filter { it.visibleEn(area) && it.nombre.isNotBlank() }
        }
        for (lugar in cercanos) {
            // The id depends only on the name, so places with the same name share one entry in the
            // colocador; ways keep their own prefix.
            val id = "n:${lugar.nombre}"
            val pos = colocador.punto(id, proyeccion, size.width, size.height) {
                RegistroEtiquetas.Ancla(lugar.lat(0), lugar.lon(0))
            } ?: continue
            // The label sits above the dot: radius plus 9 px above the anchor.
            val centroTexto = Offset(pos.x, pos.y - estilo.radio - 9f)
            val caja = medirCaja(medidor, lugar.nombre, estilo.tamanoTexto, centroTexto)
            val alfa = colocador.reservar(id, caja) ?: continue

            // A background disc 1.8 px wider sits under the dot to separate it from the map.
            drawCircle(PaletaMapa.FONDO, radius = estilo.radio + 1.8f, center = pos, alpha = alfa)
            drawCircle(PaletaMapa.TEXTO_MAPA, radius = estilo.radio, center = pos, alpha = alfa)
            textoConHalo(
                medidor, lugar.nombre, centroTexto, estilo.tamanoTexto,
                PaletaMapa.TEXTO_MAPA, negrita = nombre == "ciudad", alfa = alfa
            )
        }
    }

    // ---- Nombres de vías y ríos ----
    val nombresViales = listOf("autopista", "primaria", "secundaria", "terciaria", "calle", "rio")
    // Major roads come first so they claim placement and their quota before smaller ones.
    for (nombre in nombresViales) {
        val capa = mapa.capa(nombre) ?: continue
        val estilo = ESTILOS[nombre] ?: continue
        // Layers left at the default etiquetaDesdeMpp of 0 never get labels.
        if (estilo.etiquetaDesdeMpp <= 0 || metrosPorPixel > estilo.etiquetaDesdeMpp) continue

        val esRio = nombre == "rio"
        val color = if (esRio) Color(0xFF9BCBED) else Color(0xFFCAD4CD)
        val cupo = MAX_ETIQUETAS_POR_CAPA
        // Longest ways first, capped at 140. The sorted list is cached per layer under a prefixed
        // key.
        val candidatas = cache.visibles("via:$nombre") {
            capa.elementos.filter { it.nombre.isNotBlank() && it.visibleEn(area) }
                .sortedByDescending { extension(it) }
                .take(MAX_CANDIDATAS_POR_CAPA)
        }

        for (via in candidatas) {
            // Checked before the anchor is computed, so a full layer costs no projection work.
            if (!colocador.hayCupo(nombre, cupo)) continue
            val id = "v:${via.nombre}"
            val ancla = colocador.punto(id, proyeccion, size.width, size.height) {
                anclaParaEtiqueta(via, proyeccion)
            } ?: continue
            val caja = medirCaja(medidor, via.nombre, 10.5f, ancla)
            val alfa = colocador.reservar(id, caja, nombre, cupo) ?: continue
            textoConHalo(medidor, via.nombre, ancla, 10.5f, color, alfa = alfa)
        }
    }

}

/**
 * Bounding box width plus height. It is used only for ordering.
 */
private fun extension(el: ElementoMapa): Long =
    (el.maxLon - el.minLon).toLong() + (el.maxLat - el.minLat)

private fun DrawScope.anclaParaEtiqueta(el: ElementoMapa, proyeccion: Proyeccion): RegistroEtiquetas.Ancla? {
    var mejorInicio = -1
    var mejorLargo = 0
    var inicio = -1
    var largo = 0
    // Finds the longest run of consecutive points that project at least 30 px inside the edges. On
    // ties the earlier run wins because the test is strict.
    for (i in 0 until el.cantidadPuntos) {
        val p = proyeccion.aPantalla(el.lat(i), el.lon(i))
        if (dentro(30f, p)) {
            if (inicio < 0) {
                inicio = i
                largo = 0
            }
            largo++
            if (largo > mejorLargo) {
                mejorLargo = largo
                mejorInicio = inicio
            }
        } else {
            inicio = -1
            largo = 0
        }
    }
    // No point falls inside the margin, so the caller skips this way.
    if (mejorInicio < 0) return null

    // Middle of the run: points 3 to 8 (mejorLargo 6) give index 3 + 3 = 6.
    val medio = mejorInicio + mejorLargo / 2
    return RegistroEtiquetas.Ancla(el.lat(medio), el.lon(medio))
}

private fun DrawScope.dentro(margen: Float, p: Offset): Boolean =
    p.x >= margen && p.y >= margen && p.x <= size.width - margen && p.y <= size.height - margen

private fun medirCaja(medidor: TextMeasurer, texto: String, tamano: Float, centro: Offset): Rect {
    val medido = medidor.measure(texto, TextStyle(fontSize = tamano.sp))
    // The measured text is padded 3 px on each side. A 40×14 text gives a 46×20 box.
    return Rect(
        centro.x - medido.size.width / 2f - 3f,
        centro.y - medido.size.height / 2f - 3f,
        centro.x + medido.size.width / 2f + 3f,
        centro.y + medido.size.height / 2f + 3f
    )
}
