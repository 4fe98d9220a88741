package com.elritia.terralis.ui

import com.elritia.terralis.domain.Coordenada
import com.elritia.terralis.domain.Geodesia
import com.elritia.terralis.domain.Lugar
import java.util.Locale

/**
 * Un punto elegido en el mapa, con etiqueta y contexto legibles en vez
 * de un par de decimales pelados.
 *
 * [nombreSugerido] es solo una propuesta de nombre: queda vacío cuando el
 * punto sale de un toque y no tiene nombre propio.
 */
data class PuntoMarcado(
    val titulo: String,
    val detalle: String,
    val latitud: Double,
    val longitud: Double,
    val nombreSugerido: String,
) {
    companion object {
        /**
         * The detail is latitude and longitude with five decimals. Locale.US keeps the decimal
         * point as a dot whatever the device locale, e.g. "-35.42640, -71.65540". The suggested
         * name stays empty because a tap has no name.
         */
        fun deUnToque(coordenada: Coordenada) = PuntoMarcado(
            titulo = "Punto marcado",
            detalle = String.format(
                Locale.US, "%.5f, %.5f", coordenada.latitud, coordenada.longitud,
            ),
            latitud = coordenada.latitud,
            longitud = coordenada.longitud,
            nombreSugerido = "",
        )

        fun deUnaBusqueda(lugar: Lugar) = PuntoMarcado(
            titulo = lugar.nombre,
            detalle = buildString {
                append(lugar.tipo.etiqueta)
                // The commune and distance are appended only when present, each after " · ". A
                // place with neither shows just the type label.
                lugar.comuna?.let { append(" · ").append(it) }
                lugar.distanciaM?.let { append(" · a ").append(Geodesia.formatearDistancia(it)) }
            },
            latitud = lugar.latitud,
            longitud = lugar.longitud,
            nombreSugerido = lugar.nombre,
        )
    }
}
