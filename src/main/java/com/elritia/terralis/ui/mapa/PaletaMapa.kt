package com.elritia.terralis.ui.mapa

import androidx.compose.ui.graphics.Color

import com.elritia.terralis.domain.Comuna
import com.elritia.terralis.ui.Paleta

object PaletaMapa {

  private const val MATIZ_AZUL = 212f
  private const val MATIZ_VERDE = 140f

  val FONDO = Paleta.fondo
  val AGUA = Color(0xFF1C3648)
  val REJILLA = Color(0x12FFFFFF)

  // Etiquetas con halo oscuro.
  val TEXTO_MAPA = Paleta.texto
  val TEXTO_HALO = Color(0xE609120C)

  val BORDE = Color(0x59FFFFFF)
  val BORDE_ACTUAL = Paleta.marca // comuna actual
  val ACENTO = Paleta.senal
  val ALERTA = Paleta.avisoFuerte
  val OBJETIVO = Paleta.destino
  val PUNTO_GUARDADO = Paleta.azulClaro

  /**
   * Matiz base de relleno por provincia.
   */
  private val MATIZ_PROVINCIA = mapOf("Curicó" to 148f, "Talca" to 168f, "Linares" to 186f, "Cauquenes" to 200f)

  val BORDE_REGION = Color(0xFFDEECE2)
  val BORDE_PAIS = Color(0xFF29FF88)

  fun relleno(comuna: Comuna, esActual: Boolean, metrosPorPixel: Double): Color {
    val opacidad = opacidadRelleno(metrosPorPixel)
    // The current comuna is checked first, so it keeps its province hue even at regional scale.
    return if (esActual) {
      Color.hsv(matizDe(comuna), 0.42f, 0.40f, opacidad)
    } else if (metrosPorPixel >= ESCALA_REGIONAL_MPP) {
      // Mapa regional: un solo tono por región.
      Color.hsv(matizDeRegion(comuna.region), 0.30f, 0.24f, opacidad)
    } else {
      val (matiz, saturacion, valor) = tonoDe(comuna)
      Color.hsv(matiz, saturacion, valor, opacidad)
    }
  }

  fun borde(comuna: Comuna, esActual: Boolean): Color {
    if (esActual) return BORDE_ACTUAL
    val (matiz, saturacion) = tonoDe(comuna)
    // The border reuses the fill hue, slightly less saturated and brighter, at 0.75 alpha.
    return Color.hsv(matiz, saturacion * 0.85f, 0.60f, 0.75f)
  }

  // Desde esta escala (m/px) el mapa se considera regional.
  const val ESCALA_REGIONAL_MPP = 220.0

  // Matiz por región, derivado de su nombre.
  private fun matizDeRegion(region: String): Float {
    if (region.isBlank()) return 176f
    // hash % 7 gives 0..6, so the hues are 140, 152, ... up to 212.
    return MATIZ_VERDE + (hash(region) % 7) * 12f
  }

  /** Borde de comuna: pleno de cerca, tenue en escala regional. */
  fun opacidadBordeComuna(metrosPorPixel: Double): Float = when {
    // The middle branch gives 1 at 80 and 0.18 at 220, so the curve is continuous. For example,
    // 150 m/px gives 0.59.
    metrosPorPixel <= 80.0 -> 1f                          // de cerca: pleno
    metrosPorPixel >= ESCALA_REGIONAL_MPP -> 0.18f        // regional: tenue
    else -> // se desvanece entre 80 y 220 m/px
      1f - ((metrosPorPixel - 80) / 140.0).toFloat() * 0.82f
  }

  // Relleno translúcido de cerca y opaco desde 90 m/px.
  private fun opacidadRelleno(metrosPorPixel: Double): Float = when {
    // Opacity is linear from 0.34 at 12 m/px to 1 at 90. For example, 51 m/px gives 0.34 +
    // 39/78*0.66 = 0.67.
    metrosPorPixel >= 90.0 -> 1f
    metrosPorPixel <= 12.0 -> 0.34f
    else -> 0.34f + (metrosPorPixel - 12).toFloat() / 78f * 0.66f
  }

  // Tono de la comuna: el matiz de su provincia con una variación
  // derivada de su código.
  private fun tonoDe(comuna: Comuna): Triple<Float, Float, Float> {
    val base = matizDe(comuna)
    val h = hash(comuna.codigo)
    // h % 5 shifts the hue by -12..+12 in steps of 6, and the result is kept within 132..224.
    val matiz = (base + (h % 5 - 2) * 6f).coerceIn(132f, 224f)
    // Other digits of h give saturation 0.26..0.41 and value 0.17..0.31.
    val saturacion = 0.26f + (h / 5) % 4 * 0.05f
    val valor = 0.17f + (h / 20) % 5 * 0.035f
    return Triple(matiz, saturacion, valor)
  }

  /**
   * Provinces in the table use its hue. A blank name gets 176, and any other name uses the same
   * formula as regions.
   */
  private fun matizDe(comuna: Comuna): Float =
    MATIZ_PROVINCIA[comuna.provincia]
      ?: if (comuna.provincia.isBlank()) 176f
      else MATIZ_VERDE + (hash(comuna.provincia) % 7) * 12f

  private fun hash(texto: String): Int = texto.hashCode().let { if (it < 0) -it else it }
}
