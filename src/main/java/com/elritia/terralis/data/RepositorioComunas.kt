package com.elritia.terralis.data

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log

import com.elritia.terralis.domain.Comuna
import com.elritia.terralis.domain.Nombres

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.locationtech.jts.geom.CoordinateSequence
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LinearRing
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.PrecisionModel
import org.locationtech.jts.geom.impl.PackedCoordinateSequenceFactory
import org.locationtech.jts.geom.prep.PreparedGeometryFactory
import org.locationtech.jts.index.strtree.STRtree

/**
 * Base de divisiones administrativas (`comunas.geojson`): el asset integrado
 * más el archivo de cada carpeta instalada. Se lee por streaming una sola vez
 * por proceso, con geometrías preparadas, nombres limpios y un índice espacial
 * (STRtree) listo para [candidatas]. Un archivo ausente o ilegible no impide
 * que se cargue el resto.
 */
class RepositorioComunas private constructor(
    val comunas: List<Comuna>,
    private val arbol: STRtree,
    /** Envolvente de los registros que puso cada carpeta instalada, por nombre de carpeta. */
    val ambitos: Map<String, Envelope>,
) {
    /** Envolvente total, sin recorrer la lista en cada llamada. */
    val extension: Envelope by lazy {
        // An empty list leaves the envelope null, where isNull is true.
        Envelope().also { acumulado -> comunas.forEach { acumulado.expandToInclude(it.geometria.envelopeInternal) } }
    }

    /** Divisiones cuyo envolvente se cruza con [area], según el índice espacial. */
    fun candidatas(area: Envelope): List<Comuna> {
        if (comunas.isEmpty()) return emptyList()
        // The tree only ever holds Comuna items (see cargar), so the raw query result can be cast.
        @Suppress("UNCHECKED_CAST")
        return arbol.query(area) as List<Comuna>
    }

    companion object {
        const val ARCHIVO_ASSET = "comunas.geojson"

        private const val TAG = "RepositorioComunas"
        /**
         * Floating precision and SRID 4326, with coordinates packed as doubles. anilloDe builds
         * its sequences with the same packed factory.
         */
        private val fabrica = GeometryFactory(PrecisionModel(PrecisionModel.FLOATING), 4326, PackedCoordinateSequenceFactory.DOUBLE_FACTORY)

        @Volatile
        private var instancia: RepositorioComunas? = null
        private val candado = Mutex()

        /**
         * Obtiene la base (con índice listo), cargándola la primera vez. La
         * carga corre en [Dispatchers.IO]; llamadas concurrentes comparten una
         * sola ejecución.
         */
        suspend fun obtener(context: Context): RepositorioComunas {
            // Fast path without the lock. The field is @Volatile, so a finished instance published
            // by another thread is seen here.
            instancia?.let { return it }
            return withContext(Dispatchers.IO) {
                // The check is repeated under the lock so that callers who queued behind the first
                // load reuse its result instead of loading again.
                candado.withLock {
                    instancia ?: cargar(context.applicationContext).also { instancia = it }
                }
            }
        }

        /** Olvida la base en memoria: la próxima [obtener] vuelve a leer los GeoJSON. */
        fun invalidar() { instancia = null }

        private fun cargar(context: Context): RepositorioComunas {
            val inicio = System.currentTimeMillis()
            val comunas = mutableListOf<Comuna>()
            val vistas = mutableSetOf<String>()
            val ambitos = LinkedHashMap<String, Envelope>()
            // El asset integrado es de Chile; cada carpeta instalada aporta el
            // suyo, con el país deducido del nombre de la carpeta.
            agregarDesde(comunas, vistas, "Chile") { context.assets.open(ARCHIVO_ASSET) }
            // The asset is read before any installed folder, so its keys take precedence. A
            // duplicate key in a folder is skipped.
            Almacen.instaladas(context).forEach { dir ->
                val desde = comunas.size
                // A folder without the file makes FileInputStream throw. agregarDesde catches
                // this, so the folder adds no records and gets no entry in ambitos.
                agregarDesde(comunas, vistas, paisDeCodigo(dir.name)) { FileInputStream(File(dir, ARCHIVO_ASSET)) }
                // Envolvente de lo que aportó esta carpeta.
                val ambito = Envelope()
                for (i in desde until comunas.size) ambito.expandToInclude(comunas[i].geometria.envelopeInternal)
                // Folders that added no record are left out of the map.
                if (!ambito.isNull) ambitos[dir.name] = ambito
            }
            val arbol = STRtree().apply {
                comunas.forEach { insert(it.geometria.envelopeInternal, it) }
                build()
            }
            Log.i(TAG, "Cargadas ${comunas.size} divisiones en ${System.currentTimeMillis() - inicio} ms")
            return RepositorioComunas(comunas, arbol, ambitos)
        }

        /** Parsea un archivo de divisiones y agrega sus registros. Un archivo
         *  ausente o ilegible no impide que se cargue el resto. */
        private fun agregarDesde(destino: MutableList<Comuna>, vistas: MutableSet<String>, pais: String, abrir: () -> InputStream) {
            try {
                abrir().use { stream -> leerColeccion(stream, pais, destino, vistas) }
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "Sin memoria leyendo divisiones de $pais; se deja lo cargado")
            } catch (e: Exception) {
                Log.w(TAG, "Archivo de divisiones ilegible ($pais): ${e.message}")
            }
        }

        /** Lee una FeatureCollection por streaming; una clave ya vista no se vuelve a agregar. */
        private fun leerColeccion(entrada: InputStream, pais: String, destino: MutableList<Comuna>, vistas: MutableSet<String>) {
            // An already buffered stream is not wrapped a second time.
            val archivo = if (entrada is BufferedInputStream) entrada else BufferedInputStream(entrada, 64 * 1024)
            JsonReader(InputStreamReader(archivo, Charsets.UTF_8)).use { lector ->
                lector.beginObject()
                while (lector.hasNext()) {
                    when (lector.nextName()) {
                        "features" -> {
                            lector.beginArray()
                            // The index counts every feature, including those later dropped.
                            // Fallback ids and the "División n" labels therefore follow file
                            // position.
                            var indice = 0
                            while (lector.hasNext()) {
                                leerFeature(lector, pais, indice, destino, vistas)
                                indice++
                            }
                            lector.endArray()
                        }
                        else -> lector.skipValue()
                    }
                }
                lector.endObject()
            }
        }

        private fun leerFeature(lector: JsonReader, pais: String, indice: Int, destino: MutableList<Comuna>, vistas: MutableSet<String>) {
            var codigo = ""
            var comuna = ""
            var provincia = ""
            var region = ""
            var geometria: Geometry? = null
            lector.beginObject()
            while (lector.hasNext()) {
                when (lector.nextName()) {
                    "properties" -> {
                        lector.beginObject()
                        while (lector.hasNext()) {
                            when (lector.nextName()) {
                                "codigo" -> codigo = textoDe(lector)
                                "comuna" -> comuna = textoDe(lector)
                                "provincia" -> provincia = textoDe(lector)
                                "region" -> region = textoDe(lector)
                                else -> lector.skipValue()
                            }
                        }
                        lector.endObject()
                    }
                    "geometry" -> geometria = leerGeometria(lector)
                    else -> lector.skipValue()
                }
            }
            lector.endObject()
            // The id is the code if present, otherwise the name, otherwise the position. For
            // example, a feature with no properties at position 7 gets id "7".
            val id = codigo.ifBlank { comuna.ifBlank { indice.toString() } }
            // La clave queda reservada aunque el feature no traiga geometría.
            if (!vistas.add(id)) return
            val poligono = geometria ?: return
            destino.add(
                Comuna(
                    id,
                    Nombres.propio(comuna.ifBlank { "División ${indice + 1}" }),
                    Nombres.propio(provincia.ifBlank { "—" }),
                    Nombres.propio(region.ifBlank { "—" }),
                    pais,
                    poligono,
                    // Geometría preparada para las pruebas punto-en-polígono.
                    PreparedGeometryFactory.prepare(poligono),
                )
            )
        }

        private fun textoDe(lector: JsonReader): String = when (lector.peek()) {
            JsonToken.STRING -> lector.nextString()
            // Numeric codes are kept as their literal text, so 13101 becomes "13101".
            JsonToken.NUMBER -> lector.nextString()
            JsonToken.NULL -> {
                lector.nextNull()
                ""
            }
            else -> {
                lector.skipValue()
                ""
            }
        }

        private fun leerGeometria(lector: JsonReader): Geometry? {
            if (lector.peek() == JsonToken.NULL) {
                lector.nextNull()
                return null
            }
            var coordenadas: Any? = null
            lector.beginObject()
            while (lector.hasNext()) {
                when (lector.nextName()) {
                    "coordinates" -> if (lector.peek() == JsonToken.BEGIN_ARRAY) {
                        // A value of [x, y] (a Point) comes back from leerNodo as a DoubleArray,
                        // and construir rejects it.
                        coordenadas = leerNodo(lector)
                    } else {
                        lector.skipValue()
                    }
                    else -> lector.skipValue()
                }
            }
            lector.endObject()
            // An invalid shape is repaired with buffer(0.0). If the repair throws, the feature is
            // treated as having no geometry.
            return coordenadas?.let(::construir)?.let { geometria ->
                if (geometria.isValid) geometria else runCatching { geometria.buffer(0.0) }.getOrNull()
            }
        }

        /** Nodo de coordenadas: un par `[x, y]` se vuelve DoubleArray (y = 0
         * si falta, coordenadas extra se ignoran); un arreglo anidado, una
         * lista de nodos. */
        private fun leerNodo(lector: JsonReader): Any {
            lector.beginArray()
            // An empty array does not start with a number, so it becomes an empty list, and
            // construir returns null for that.
            if (lector.peek() == JsonToken.NUMBER) {
                val x = lector.nextDouble()
                val y = if (lector.hasNext()) lector.nextDouble() else 0.0
                while (lector.hasNext()) lector.skipValue()
                lector.endArray()
                return doubleArrayOf(x, y)
            }
            val hijos = mutableListOf<Any>()
            while (lector.hasNext()) hijos.add(leerNodo(lector))
            lector.endArray()
            return hijos
        }

        private fun construir(nodo: Any): Geometry? {
            val ramas = nodo as? List<*> ?: return null
            if (ramas.isEmpty()) return null
            // Una lista de puntos sueltos no forma polígono.
            if (ramas.first() is DoubleArray) return null
            // Nivel polígono: [[[x,y],...], ...]; si no, multipolígono.
            if ((ramas.first() as? List<*>)?.firstOrNull() is DoubleArray) return poligonoDe(ramas)
            // Parts whose exterior ring is unusable are dropped, and the rest still form the
            // multipolygon.
            val poligonos = ramas.mapNotNull { (it as? List<*>)?.let(::poligonoDe) }
            return if (poligonos.isEmpty()) null else fabrica.createMultiPolygon(poligonos.toTypedArray())
        }

        /** Polígono con su anillo exterior y los huecos válidos; null si el exterior no sirve. */
        private fun poligonoDe(anillos: List<*>): Polygon? {
            if (anillos.isEmpty()) return null
            val exterior = anilloDe(anillos[0] as List<*>) ?: return null
            // Unusable holes are discarded while the polygon is kept.
            val huecos = anillos.drop(1).mapNotNull { anillo -> anilloDe(anillo as List<*>) }
            // createPolygon failures become null rather than aborting the whole file.
            return runCatching { fabrica.createPolygon(exterior, huecos.toTypedArray()) }.getOrNull()
        }

        /** Anillo tolerante: si viene abierto, se cierra repitiendo el primer punto. */
        private fun anilloDe(puntos: List<*>): LinearRing? {
            if (puntos.size < 3) return null
            val primero = puntos.firstOrNull() as? DoubleArray ?: return null
            val ultimo = puntos.lastOrNull() as? DoubleArray ?: return null
            val cierra = primero[0] == ultimo[0] && primero[1] == ultimo[1]
            // An open ring of 5 points gives total 6, which is 12 doubles. The last pair is a copy
            // of the first point.
            val total = puntos.size + if (cierra) 0 else 1
            if (total < 4) return null
            val coords = DoubleArray(total * 2)
            // forEach is inline, so this return leaves anilloDe with null as soon as any entry is
            // not a coordinate pair.
            puntos.forEach { p -> p as? DoubleArray ?: return null }
            for (i in puntos.indices) {
                val p = puntos[i] as DoubleArray
                coords[i * 2] = p[0]
                coords[i * 2 + 1] = p[1]
            }
            if (!cierra) {
                coords[(total - 1) * 2] = primero[0]
                coords[(total - 1) * 2 + 1] = primero[1]
            }
            val secuencia: CoordinateSequence = PackedCoordinateSequenceFactory.DOUBLE_FACTORY.create(coords, 2)
            // A ring JTS refuses, for example one with too few distinct points, yields null
            // instead of an exception.
            return runCatching { fabrica.createLinearRing(secuencia) }.getOrNull()
        }
    }
}
