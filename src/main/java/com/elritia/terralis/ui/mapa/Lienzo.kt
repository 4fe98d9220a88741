package com.elritia.terralis.ui.mapa

import org.locationtech.jts.geom.Envelope

/**
 * Estado que necesitan las distintas fases de composición del mapa:
 * proyección, metros por píxel, área, caché y grosor de trazo.
 */
internal class Lienzo(
    val proyeccion: Proyeccion,
    val mpp: Double,
    /** `mpp` derivado del zoom de trazado. */
    val mppTrazado: Double,
    val area: Envelope,
    val cache: CacheMapa,
    val grosor: Float,
) {
    // Umbral de detalle en grados E5: el menor de ambos `mpp` por
    // DETALLE_MINIMO_PX, pasado de metros a grados (E5 ≈ metros/111320 × 1e5).
    val puntoE5: Int = (
        Math.min(mpp, mppTrazado) * DETALLE_MINIMO_PX / METROS_POR_GRADO * E5
        ).toInt()

    /**
     * Example: mpp = 10 and mppTrazado = 20 give 10 × 1.2 / 111320 × 1e5 ≈ 10.8, which truncates
     * to 10. Below about 0.93 metres per pixel the result is 0.
     */
    private companion object {
        // Metros por grado en el ecuador.
        const val METROS_POR_GRADO = 111_320.0
        const val E5 = 100_000.0

        // Detalle mínimo en píxeles.
        const val DETALLE_MINIMO_PX = 1.2
    }
}
