package com.elritia.terralis.ui.mapa

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import com.elritia.terralis.data.ElementoMapa
import com.elritia.terralis.data.MapaBase
import org.locationtech.jts.geom.Envelope

/** Metros por píxel a partir de los que se dibuja la capa del mundo. */
const val MUNDO_DESDE_MPP = 250.0

/** Metros por píxel a partir de los que se escriben los nombres de los países. */
private const val NOMBRES_DESDE_MPP = 3_000.0

private val TIERRA = Color(0xFF1C271F)

private val FRONTERA = PaletaMapa.BORDE_PAIS

private val TEXTO_PAIS = Color(0xFFA2B2AD)

// Filtra los elementos visibles de la capa (sin los países quitados) y construye su
// trazo, ambos memorizados en el caché del lienzo.
private fun prepararCapaDelMundo(mapa: MapaBase, nombre: String, lienzo: Lienzo): Path? {
    val capa = mapa.capa(nombre) ?: return null
    val quitados = mapa.paisesCompletos
    // Memorized per layer name, so the filter keeps the area from its first computation until the
    // key changes.
    val visibles = lienzo.cache.visibles(nombre) {
        capa.elementos.filter { it.visibleEn(lienzo.area) && it.nombre !in quitados }
    }
    return lienzo.cache.trazo(nombre) {
        Path().also { destino -> visibles.forEach { trazarMundo(destino, it, lienzo.proyeccion) } }
    }
}

/**
 * Fills the cache ahead of drawing, with no scale check. Does nothing without a map.
 */
internal fun prepararMundo(mapa: MapaBase?, lienzo: Lienzo) {
    if (mapa == null) return
    prepararCapaDelMundo(mapa, "mundo_tierra", lienzo)
    prepararCapaDelMundo(mapa, "mundo_frontera", lienzo)
}

internal fun DrawScope.dibujarMundo(
    mapa: MapaBase?,
    lienzo: Lienzo,
) {
    if (mapa == null || lienzo.mpp < MUNDO_DESDE_MPP) return

    // Aparece de forma gradual entre MUNDO_DESDE_MPP y el doble.
    val opacidad = (((lienzo.mpp - MUNDO_DESDE_MPP) / MUNDO_DESDE_MPP).toFloat()).coerceIn(0f, 1f)
    // Below 0.02, under about 255 m/px, nothing is drawn.
    if (opacidad <= 0.02f) return

    prepararCapaDelMundo(mapa, "mundo_tierra", lienzo)?.let {
        drawPath(it, TIERRA, opacidad)
    }
    prepararCapaDelMundo(mapa, "mundo_frontera", lienzo)?.let {
        // The halo is drawn first and wider (4.5 against 2.2), so the border line sits on top of
        // it.
        drawPath(it, PaletaMapa.TEXTO_HALO, opacidad * 0.85f, Stroke(lienzo.grosor * 4.5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawPath(it, FRONTERA, opacidad, Stroke(lienzo.grosor * 2.2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/**
 * Escribe los nombres de los países visibles, en mayúsculas, en las cajas que
 * el colocador deja libres.
 */
fun DrawScope.dibujarNombresDeMundo(
    mapa: MapaBase?,
    proyeccion: Proyeccion,
    metrosPorPixel: Double,
    area: Envelope,
    medidor: TextMeasurer,
    colocador: ColocadorEtiquetas,
    cache: CacheMapa,
) {
    if (mapa == null || metrosPorPixel < NOMBRES_DESDE_MPP) return
    val capa = mapa.capa("mundo_pais") ?: return

    val visibles = cache.visibles("mundo_pais") { capa.elementos.filter { it.visibleEn(area) } }

    for (pais in visibles) {
        val id = "pais:${pais.nombre}"
        // A stored anchor is reused while it still falls near the canvas. Without one, the
        // country's first point is fixed as its anchor.
        val punto = colocador.punto(id, proyeccion, size.width, size.height) {
            // Ancla nueva: el primer punto del país.
            RegistroEtiquetas.Ancla(pais.lat(0), pais.lon(0))
        } ?: continue
        val texto = medidor.measure(pais.nombre.uppercase())
        // A 4 px margin on every side around the measured text.
        val caja = Rect(
            punto.x - texto.size.width / 2f - 4f, punto.y - texto.size.height / 2f - 4f,
            punto.x + texto.size.width / 2f + 4f, punto.y + texto.size.height / 2f + 4f,
        )
        // No layer is passed, so only collisions and the round limit can reject the name.
        colocador.reservar(id, caja)?.let { alfa ->
            textoConHalo(medidor, pais.nombre.uppercase(), Offset(punto.x, punto.y), 11f, TEXTO_PAIS, alfa = alfa)
        }
    }
}

/**
 * Traza el anillo del elemento en sentido antihorario, desenrollando la
 * longitud respecto al punto anterior con `Proyeccion.diferenciaDeLongitud`
 * para que los anillos que cruzan el antimeridiano no atraviesen la pantalla.
 */
private fun trazarMundo(destino: Path, elemento: ElementoMapa, proyeccion: Proyeccion) {
    // Maps step i to a point index. With n = 4 and reversed, step 0 reads point 3.
    fun enOrden(alReves: Boolean, n: Int, i: Int): Int = if (alReves) n - 1 - i else i

    val n = elemento.cantidadPuntos
    // An empty ring adds no subpath, not even a lone moveTo.
    if (n == 0) return
    // Clockwise rings are read backwards, so every ring is traced counterclockwise.
    val alReves = !elemento.antihorario()
    var lon = proyeccion.longitudCercana(elemento.lon(enOrden(alReves, n, 0)))
    // Keeps the raw longitude so each difference is taken between raw values, while lon
    // accumulates the unwrapped one.
    var anterior = elemento.lon(enOrden(alReves, n, 0))
    for (i in 0 until n) {
        val j = enOrden(alReves, n, i)
        if (i > 0) {
            val actual = elemento.lon(j)
            lon += Proyeccion.diferenciaDeLongitud(actual, anterior)
            anterior = actual
        }
        val punto = proyeccion.aPantallaSinEnvolver(elemento.lat(j), lon)
        if (i == 0) destino.moveTo(punto.x, punto.y) else destino.lineTo(punto.x, punto.y)
    }
    destino.close()
}
