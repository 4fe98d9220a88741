package com.elritia.terralis.domain

import com.elritia.terralis.data.MapaBase
import java.text.Normalizer
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory

/**
 * Índice de búsqueda de lugares por nombre.
 *
 * Sale de *datos que ya viven en la app*: los nombres de las comunas y las
 * etiquetas de nombre que trae cada capa del mapa base. El índice se arma
 * la primera vez que se lo usa.
 */
class Buscador(
    private val mapaBase: MapaBase?,
    private val comunas: List<Comuna>,
) {
    /**
     * Built once on first access. Kotlin's default lazy is synchronized, so concurrent first
     * searches build the index only once.
     */
    private val indice: List<Lugar> by lazy { construirIndice() }
    private val fabrica = GeometryFactory()

    /** Si no hay ningún lugar en el índice. */
    val vacio: Boolean get() = indice.isEmpty()

    /** Cantidad de lugares en el índice. */
    val cantidadIndexada: Int get() = indice.size

    /**
     * Busca lugares cuyo nombre contenga la consulta (sin acentos ni mayúsculas).
     * Devuelve los más relevantes: primero los que la tienen al comienzo de una
     * palabra, después los más cercanos a [desde] (cuando se lo pasan) y, si
     * empatan, por peso del tipo de lugar y por nombre más corto.
     */
    fun buscar(consulta: String, desde: Coordenada? = null, maximo: Int = 40): List<Lugar> {
        data class Candidato(val lugar: Lugar, val empiezaIgual: Boolean, val distancia: Double)

        val aguja = normalizar(consulta).trim()
        // Queries shorter than two letters, after normalizing and trimming, return nothing instead
        // of matching almost every name.
        if (aguja.length < MINIMO_LETRAS) return emptyList()

        // Acotar primero y ordenar después: hay decenas de miles de entradas.
        val encontrados = mutableListOf<Candidato>()
        for (l in indice) {
            val nombre = normalizar(l.nombre)
            val posicion = nombre.indexOf(aguja)
            if (posicion < 0) continue
            /**
             * Without a starting point every distance is 0, so ordering falls through to type
             * weight and name length.
             */
            val distancia = if (desde == null) 0.0
            else Geodesia.distanciaM(desde.latitud, desde.longitud, l.latitud, l.longitud)
            encontrados += Candidato(
                lugar = l.copy(distanciaM = if (desde == null) null else distancia),
                empiezaIgual = posicion == 0 || nombre[posicion - 1] == ' ',
                distancia = distancia,
            )
            /**
             * Scanning stops at 30,000 matches in index order, so later entries are never ranked,
             * even if they are closer.
             */
            if (encontrados.size >= TOPE_CANDIDATOS) break
        }
        val ordenados = encontrados.sortedWith(
            compareByDescending<Candidato> { it.empiezaIgual }
                .thenBy { it.distancia }
                .thenBy { it.lugar.tipo.peso }
                .thenBy { it.lugar.nombre.length },
        )
        // Truncate only after sorting so the cap keeps the best-ranked places.
        val lugares = ordenados.map { it.lugar }.take(maximo)

        // La división se calcula solo sobre los lugares que vuelven
        // (a lo sumo [maximo]).
        return lugares.map { l ->
            val division = divisionDe(l.latitud, l.longitud)
            l.copy(
                comuna = division?.nombre,
                pais = division?.pais ?: PaisDelMundo.paisEn(mapaBase, l.latitud, l.longitud),
            )
        }
    }

    /** Comuna que contiene un punto, o null si ninguna. */
    private fun divisionDe(latitud: Double, longitud: Double): Comuna? {
        // JTS coordinates are (x, y), hence longitude before latitude.
        val punto = fabrica.createPoint(Coordinate(longitud, latitud))
        return comunas.firstOrNull {
            // The bounding-box test is a cheap rejection before the exact prepared-geometry
            // containment.
            it.geometria.envelopeInternal.contains(longitud, latitud) &&
                it.preparada.contains(punto)
        }
    }

    private fun construirIndice(): List<Lugar> {
        /**
         * Agrega un lugar al índice salvo que ya haya demasiadas entradas con igual
         * nombre (dedup por clave), o que ya haya una cerca (dedup espacial).
         * Lo que entra primero se conserva.
         */
        fun agregar(
            porNombre: HashMap<String, MutableList<Lugar>>,
            salida: ArrayList<Lugar>,
            lugar: Lugar,
        ) {
            val clave = normalizar(lugar.nombre)
            if (clave.isBlank()) return
            val iguales = porNombre.getOrPut(clave) { ArrayList(2) }
            if (iguales.size >= MAXIMO_POR_NOMBRE) return
            // A same-named entry within 25 km counts as the same place, so the newcomer is
            // dropped.
            val yaEsta = iguales.any {
                Geodesia.distanciaM(
                    it.latitud, it.longitud, lugar.latitud, lugar.longitud,
                ) < RADIO_MISMO_SITIO_M
            }
            if (yaEsta) return
            iguales += lugar
            salida += lugar
        }

        val salida = ArrayList<Lugar>()
        // Lugares ya agregados, por nombre normalizado, para el tope por nombre
        // y la deduplicación espacial.
        val porNombre = HashMap<String, MutableList<Lugar>>()

        // Comunas go in first so they win deduplication over map features with the same name.
        for (c in comunas) {
            val centro = c.geometria.centroid
            agregar(porNombre, salida, Lugar(c.nombre, TipoLugar.COMUNA, centro.y, centro.x))
        }
        // Capas del mapa cuyo nombre sirve para buscar.
        val capasNombradas = listOf(
            "ciudad" to TipoLugar.CIUDAD,
            "pueblo" to TipoLugar.PUEBLO,
            "aldea" to TipoLugar.ALDEA,
            "autopista" to TipoLugar.VIA,
            "primaria" to TipoLugar.VIA,
            "secundaria" to TipoLugar.VIA,
            "terciaria" to TipoLugar.VIA,
            "calle" to TipoLugar.VIA,
            "rio" to TipoLugar.AGUA,
            "canal" to TipoLugar.AGUA,
        )
        mapaBase?.let { mapa ->
            for ((capa, tipo) in capasNombradas) {
                val datos = mapa.capa(capa) ?: continue
                for (e in datos.elementos) {
                    if (e.nombre.isBlank()) continue
                    // Middle vertex of the feature: 7 points give index 3.
                    val medio = e.cantidadPuntos / 2
                    agregar(porNombre, salida, Lugar(e.nombre, tipo, e.lat(medio), e.lon(medio)))
                }
            }
        }
        return salida
    }

    private companion object {
        const val TOPE_CANDIDATOS = 30_000
        const val MINIMO_LETRAS = 2

        /** Entradas conservadas como máximo por cada nombre. */
        const val MAXIMO_POR_NOMBRE = 8

        /**
         * Dos entradas con el mismo nombre a menos de esta distancia cuentan
         * como el mismo lugar; se conserva la que entró primero.
         */
        const val RADIO_MISMO_SITIO_M = 25_000.0

        /** Pasa a minúsculas y quita los acentos: "Río Cuarto" → "rio cuarto". */
        fun normalizar(texto: String): String =
            Normalizer.normalize(texto.lowercase(), Normalizer.Form.NFD)
                .replace(Regex("\\p{Mn}+"), "")
    }
}
