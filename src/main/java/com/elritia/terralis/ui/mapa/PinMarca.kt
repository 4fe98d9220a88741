package com.elritia.terralis.ui.mapa

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Dibuja el marcador «gota de chincheta» de las marcas sobre el mapa: una
 * gota blanca con un medallón del color de la marca y una aguja de brújula
 * encima. El punto fijado marca la **punta** de la gota, bajo el centro de
 * su medallón; una sombra elíptica queda bajo la punta.
 *
 * Toda la geometría se deriva del **ancho** del pin ([PROPORCION] impone la
 * alzada). La forma nace de coordenadas normalizadas ([pt]) escaladas y
 * desplazadas a mano.
 */
object PinMarca {

    /** Alzada del pin respecto a su ancho. */
    const val PROPORCION = 1.3f

    /**
     * Pinta una gota con la punta en [punta], [ancho] px de ancho y el
     * medallón en [color]. [resaltado] añade un halo alrededor del medallón.
     */
    fun DrawScope.dibujarPin(
        punta: Offset,
        ancho: Float,
        color: Color,
        resaltado: Boolean = false,
    ) {
        // With ancho 40: alto 52, left edge at punta.x - 20, top at punta.y - 52; caja uses the
        // same corners.
        val alto = ancho * PROPORCION
        val izq = punta.x - ancho / 2f
        val arriba = punta.y - alto

        // Sombra elíptica bajo la punta.
        drawOval(
            color = Color.Black.copy(alpha = 0.35f),
            topLeft = Offset(punta.x - ancho * 0.3f, punta.y - ancho * 0.1f),
            size = Size(ancho * 0.6f, ancho * 0.2f),
        )

        // Gota: cuatro curvas cúbicas en coordenadas normalizadas al ancho y
        // al alto del pin, terminadas en la punta baja.
        fun pt(x: Float, y: Float) = Offset(izq + x * ancho, arriba + y * alto)

        // Borde oscuro bajo el relleno blanco de la gota.
        val cuerpo = Path().apply {
            // The outline runs from the top centre down the left side to the tip and back up the
            // right; the side curves end at y 0.429, the widest row.
            moveTo(pt(0.50f, 0.00f).x, pt(0.50f, 0.00f).y)
            cubicTo(pt(0.21f, 0.00f).x, pt(0.21f, 0.00f).y,
                    pt(0.00f, 0.187f).x, pt(0.00f, 0.187f).y,
                    pt(0.00f, 0.429f).x, pt(0.00f, 0.429f).y)
            // Both control points of this curve and the next sit on the tip itself, which keeps
            // the tip a sharp point rather than a rounded end.
            cubicTo(pt(0.00f, 0.692f).x, pt(0.00f, 0.692f).y,
                    pt(0.50f, 1.00f).x, pt(0.50f, 1.00f).y,
                    pt(0.50f, 1.00f).x, pt(0.50f, 1.00f).y)
            cubicTo(pt(0.50f, 1.00f).x, pt(0.50f, 1.00f).y,
                    pt(1.00f, 0.692f).x, pt(1.00f, 0.692f).y,
                    pt(1.00f, 0.429f).x, pt(1.00f, 0.429f).y)
            cubicTo(pt(1.00f, 0.187f).x, pt(1.00f, 0.187f).y,
                    pt(0.79f, 0.00f).x, pt(0.79f, 0.00f).y,
                    pt(0.50f, 0.00f).x, pt(0.50f, 0.00f).y)
            close()
        }
        // The stroke is drawn before the white fill, so the fill hides its inner half and only
        // about 1.75 px of dark edge shows outside the drop.
        drawPath(cuerpo, Color.Black.copy(alpha = 0.45f),
            style = Stroke(width = 3.5f))
        drawPath(cuerpo, Color.White)

        // Medallón del color de la marca en la parte ancha de la gota.
        val centro = Offset(izq + ancho * 0.5f, arriba + alto * 0.429f)
        // The medallion spans 0.514 of the width, centred on that widest row; with ancho 40 the
        // radius is about 10.3 px.
        val radio = ancho * 0.257f
        drawCircle(color, radius = radio, center = centro)

        // Aguja de brújula: rombo este-oeste en blanco translúcido y, sobre
        // él, rombo norte-sur en blanco opaco.
        val aguja = Path().apply {
            // The east-west rhombus goes first so the opaque north-south one covers the crossing.
            moveTo(centro.x - radio * 0.80f, centro.y)
            lineTo(centro.x, centro.y - radio * 0.25f)
            lineTo(centro.x + radio * 0.80f, centro.y)
            lineTo(centro.x, centro.y + radio * 0.25f)
            close()
        }
        drawPath(aguja, Color.White.copy(alpha = 0.5f))
        val agujaNorte = Path().apply {
            moveTo(centro.x, centro.y - radio * 0.80f)
            lineTo(centro.x + radio * 0.25f, centro.y)
            lineTo(centro.x, centro.y + radio * 0.80f)
            lineTo(centro.x - radio * 0.25f, centro.y)
            close()
        }
        drawPath(agujaNorte, Color.White)

        // The halo sits a fixed 5 px outside the medallion and does not scale with the width.
        if (resaltado) {
            drawCircle(color, radius = radio + 5f, center = centro,
                alpha = 0.7f, style = Stroke(width = 2f))
        }
    }

    /** Caja que ocupa la gota con la punta en [punta]. */
    fun caja(punta: Offset, ancho: Float): Rect =
        Rect(
            left = punta.x - ancho / 2f,
            top = punta.y - PROPORCION * ancho,
            right = punta.x + ancho / 2f,
            bottom = punta.y,
        )
}
