/*
 * Builds the vector paths for a user's map icon. The icon is drawn in a square of side tamanoPx,
 * using coordinates given as fractions 0..1 of that side. crear picks the shape by icon, draws the
 * outline into contorno and any inner marks into detalle, and wraps both in a FiguraIcono. The
 * private Path extensions at the end multiply each fraction by the size before calling the Compose
 * Path primitives. Each call builds new Path objects and the object holds no state.
 */
package com.elritia.terralis.ui.mapa

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import com.elritia.terralis.domain.IconoUsuario

internal object FigurasIcono {

    /**
     * Construye las rutas vector de cada icono dentro de un cuadrado de
     * [tamanoPx] píxeles. El detalle solo se devuelve en los iconos que lo usan.
     */
    fun crear(icono: IconoUsuario, tamanoPx: Float): FiguraIcono {
        val contorno = Path()
        val detalle = Path()
        // Every coordinate below is a fraction of s, so with s = 48 a point given as (0.50, 0.76)
        // lands at (24, 36.48).
        val s = tamanoPx
        // Only AUTO, BUS, BICICLETA and BARCO set this. For the other icons the figure's detalle is
        // null even though its Path is always created.
        var usaDetalle = false

        when (icono) {
            IconoUsuario.TRIANGULO -> {
                // Arrowhead pointing toward y = 0. The base corners sit at the bottom edge and the
                // back notches up to y = 0.76, so the tip is the only point on the top edge.
                contorno.mover(s, 0.50f, 0.00f); contorno.linea(s, 0.96f, 1.00f)
                contorno.linea(s, 0.50f, 0.76f); contorno.linea(s, 0.04f, 1.00f)
                contorno.close()
            }
            IconoUsuario.PERSONA -> {
                // The head ends at y = 0.36 and the torso starts at y = 0.40, so head and body are
                // two separate subpaths with a gap between them.
                contorno.ovalo(s, 0.32f, 0.00f, 0.68f, 0.36f)              // cabeza
                contorno.mover(s, 0.50f, 0.40f)                            // torso + hombros
                contorno.curva(s, 0.78f, 0.40f, 0.94f, 0.58f, 0.94f, 0.82f)
                contorno.curva(s, 0.94f, 0.95f, 0.80f, 1.00f, 0.50f, 1.00f)
                contorno.curva(s, 0.20f, 1.00f, 0.06f, 0.95f, 0.06f, 0.82f)
                contorno.curva(s, 0.06f, 0.58f, 0.22f, 0.40f, 0.50f, 0.40f)
                contorno.close()
            }
            IconoUsuario.AUTO -> {
                usaDetalle = true
                contorno.mover(s, 0.50f, 0.00f)
                contorno.curva(s, 0.68f, 0.00f, 0.80f, 0.10f, 0.80f, 0.24f)
                contorno.linea(s, 0.80f, 0.88f)
                contorno.curva(s, 0.80f, 0.97f, 0.68f, 1.00f, 0.50f, 1.00f)
                contorno.curva(s, 0.32f, 1.00f, 0.20f, 0.97f, 0.20f, 0.88f)
                contorno.linea(s, 0.20f, 0.24f)
                contorno.curva(s, 0.20f, 0.10f, 0.32f, 0.00f, 0.50f, 0.00f)
                contorno.close()
                // ruedas, dentro del contorno
                contorno.rect(s, 0.08f, 0.20f, 0.22f, 0.40f)
                contorno.rect(s, 0.78f, 0.20f, 0.92f, 0.40f)
                contorno.rect(s, 0.08f, 0.64f, 0.22f, 0.84f)
                contorno.rect(s, 0.78f, 0.64f, 0.92f, 0.84f)
                // parabrisas + luneta
                detalle.rect(s, 0.30f, 0.16f, 0.70f, 0.32f)
                detalle.rect(s, 0.30f, 0.70f, 0.70f, 0.86f)
            }
            IconoUsuario.BUS -> {
                usaDetalle = true
                // Flat top and bottom edges run from 0.30 to 0.70. The cubic corners round them
                // down to the sides at x 0.14 and 0.86.
                contorno.mover(s, 0.30f, 0.00f); contorno.linea(s, 0.70f, 0.00f)
                contorno.curva(s, 0.82f, 0.00f, 0.86f, 0.06f, 0.86f, 0.14f)
                contorno.linea(s, 0.86f, 0.86f)
                contorno.curva(s, 0.86f, 0.94f, 0.82f, 1.00f, 0.70f, 1.00f)
                contorno.linea(s, 0.30f, 1.00f)
                contorno.curva(s, 0.18f, 1.00f, 0.14f, 0.94f, 0.14f, 0.86f)
                contorno.linea(s, 0.14f, 0.14f)
                contorno.curva(s, 0.14f, 0.06f, 0.18f, 0.00f, 0.30f, 0.00f)
                contorno.close()
                // parabrisas y ventanas laterales
                detalle.rect(s, 0.26f, 0.06f, 0.74f, 0.18f)
                detalle.rect(s, 0.20f, 0.28f, 0.30f, 0.88f)
                detalle.rect(s, 0.70f, 0.28f, 0.80f, 0.88f)
            }
            IconoUsuario.AVION -> {
                // The outline is mirror-symmetric about x = 0.5: each left point is 1 − x of its
                // right twin, for example 0.61 ↔ 0.39 and 0.73 ↔ 0.27. The wing tips reach both
                // edges of the square.
                contorno.mover(s, 0.50f, 0.00f)   // morro
                contorno.curva(s, 0.56f, 0.06f, 0.60f, 0.18f, 0.61f, 0.34f)
                contorno.linea(s, 1.00f, 0.60f)   // ala der (punta)
                contorno.linea(s, 1.00f, 0.71f)
                contorno.linea(s, 0.61f, 0.59f)
                contorno.linea(s, 0.59f, 0.85f)
                contorno.linea(s, 0.73f, 0.95f)   // aleta der
                contorno.linea(s, 0.73f, 1.00f)
                contorno.linea(s, 0.27f, 1.00f)   // cola
                contorno.linea(s, 0.27f, 0.95f)
                contorno.linea(s, 0.41f, 0.85f)   // aleta izq
                contorno.linea(s, 0.39f, 0.59f)
                contorno.linea(s, 0.00f, 0.71f)   // ala izq (punta)
                contorno.linea(s, 0.00f, 0.60f)
                contorno.linea(s, 0.39f, 0.34f)
                contorno.curva(s, 0.40f, 0.18f, 0.44f, 0.06f, 0.50f, 0.00f)
                contorno.close()
            }
            IconoUsuario.BICICLETA -> {
                usaDetalle = true
                // The wheel ovals are 0.32 wide by 0.40 tall, so they are ellipses rather than
                // circles unless drawn into a non-square area.
                contorno.ovalo(s, 0.34f, 0.00f, 0.66f, 0.40f)              // rueda delantera
                contorno.ovalo(s, 0.34f, 0.60f, 0.66f, 1.00f)              // rueda trasera
                contorno.rect(s, 0.45f, 0.30f, 0.55f, 0.70f)               // cuadro
                contorno.rect(s, 0.12f, 0.30f, 0.88f, 0.39f)               // manillar
                contorno.ovalo(s, 0.06f, 0.27f, 0.22f, 0.43f)              // extremo izq. del manillar
                contorno.ovalo(s, 0.78f, 0.27f, 0.94f, 0.43f)              // extremo der. del manillar
                // huecos de las ruedas
                detalle.ovalo(s, 0.41f, 0.09f, 0.59f, 0.31f)
                detalle.ovalo(s, 0.41f, 0.69f, 0.59f, 0.91f)
            }
            IconoUsuario.BARCO -> {
                usaDetalle = true
                // The bow is the single point at the top edge, and the hull widens to x 0.16–0.84
                // by y = 0.70.
                contorno.mover(s, 0.50f, 0.00f)
                contorno.curva(s, 0.72f, 0.18f, 0.84f, 0.44f, 0.84f, 0.70f)
                contorno.linea(s, 0.84f, 0.94f)
                contorno.curva(s, 0.84f, 0.98f, 0.80f, 1.00f, 0.74f, 1.00f)
                contorno.linea(s, 0.26f, 1.00f)
                contorno.curva(s, 0.20f, 1.00f, 0.16f, 0.98f, 0.16f, 0.94f)
                contorno.linea(s, 0.16f, 0.70f)
                contorno.curva(s, 0.16f, 0.44f, 0.28f, 0.18f, 0.50f, 0.00f)
                contorno.close()
                // cabina
                detalle.rect(s, 0.34f, 0.42f, 0.66f, 0.68f)
            }
        }
        return FiguraIcono(
            contorno = contorno,
            detalle = if (usaDetalle) detalle else null,
        )
    }

    // Ayudantes que escalan coordenadas relativas (0..1) por el tamaño s.
    private fun Path.mover(s: Float, x: Float, y: Float) = moveTo(x * s, y * s)

    private fun Path.linea(s: Float, x: Float, y: Float) = lineTo(x * s, y * s)

    /**
     * The first two coordinate pairs are control points and the third is the end point, all scaled
     * by s.
     */
    private fun Path.curva(
        s: Float, x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float,
    ) = cubicTo(x1 * s, y1 * s, x2 * s, y2 * s, x3 * s, y3 * s)

    /**
     * The parameters are read as left, top, right, bottom, matching the Rect constructor order.
     */
    private fun Path.ovalo(s: Float, l: Float, c: Float, r: Float, b: Float) =
        addOval(Rect(l * s, c * s, r * s, b * s))

    /**
     * The helper traces top-left, top-right, bottom-right, bottom-left and then closes. Each call
     * therefore adds its own clockwise subpath, and with s = 48, rect(0.30, 0.16, 0.70, 0.32)
     * spans (14.4, 7.68) to (33.6, 15.36).
     */
    private fun Path.rect(s: Float, l: Float, c: Float, r: Float, b: Float) {
        mover(s, l, c); linea(s, r, c); linea(s, r, b); linea(s, l, b); close()
    }
}
