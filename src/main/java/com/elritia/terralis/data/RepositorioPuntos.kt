/*
 * Keeps the saved points in memory as a read-only StateFlow and mirrors them to a JSON file in the
 * app's internal files directory. cargar fills the list from disk. agregar, eliminar and renombrar
 * each build a new list from the current value, publish it, then rewrite the whole file. All four
 * run on the IO dispatcher under one mutex. exportarGeoJson only reads the current list. Run
 * cargar before any edit, or the first write replaces the file with just the in-memory list.
 */
package com.elritia.terralis.data

import android.content.Context
import com.elritia.terralis.domain.PuntoGuardado
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Repositorio de puntos guardados, persistido en un JSON interno
 * (filesDir/puntos.json). Expone un StateFlow con la lista actual.
 */
class RepositorioPuntos(context: Context) {

    private val archivo = File(context.applicationContext.filesDir, "puntos.json")
    /**
     * Starts empty until cargar runs. Each change assigns a new list instead of mutating the old
     * one, so collectors get a fresh value.
     */
    private val _puntos = MutableStateFlow<List<PuntoGuardado>>(emptyList())
    val puntos: StateFlow<List<PuntoGuardado>> = _puntos.asStateFlow()

    /** One edit at a time: each reads the list the previous one left, and writes it in order. */
    private val edicion = Mutex()

    suspend fun cargar() = withContext(Dispatchers.IO) { edicion.withLock {
        _puntos.value = leerDelDisco()
    } }

    suspend fun agregar(punto: PuntoGuardado) = withContext(Dispatchers.IO) { edicion.withLock {
        // Newest momento comes first, the same order leerDelDisco yields; existing 9 and 5 plus a
        // new 7 give 9, 7, 5.
        val nuevos = (_puntos.value + punto).sortedByDescending { it.momento }
        _puntos.value = nuevos
        // The flow changes before the write, so collectors see the edit even if saving fails.
        escribirEnDisco(nuevos)
    } }

    suspend fun eliminar(id: Long) = withContext(Dispatchers.IO) { edicion.withLock {
        // Drops every entry with that id; an unknown id leaves the list as it was but still
        // rewrites the file.
        val nuevos = _puntos.value.filterNot { it.id == id }
        _puntos.value = nuevos
        escribirEnDisco(nuevos)
    } }

    suspend fun renombrar(id: Long, nombre: String, nota: String) =
        withContext(Dispatchers.IO) { edicion.withLock {
            // Order is kept because momento is untouched; only entries with the matching id get
            // the new nombre and nota.
            val nuevos = _puntos.value.map {
                if (it.id == id) it.copy(nombre = nombre, nota = nota) else it
            }
            _puntos.value = nuevos
            escribirEnDisco(nuevos)
        } }

    /** Exporta los puntos a un FeatureCollection GeoJSON (string). */
    fun exportarGeoJson(): String {
        val features = JSONArray()
        _puntos.value.forEach { p ->
            val props = JSONObject()
                .put("name", p.nombre)
                .put("description", p.nota)
                .put("comuna", p.comuna)
                .put("provincia", p.provincia)
                .put("region", p.region)
                .put("fecha", p.momento)
            val geom = JSONObject()
                .put("type", "Point")
                .put("coordinates", JSONArray().put(p.longitud).put(p.latitud))
            features.put(
                JSONObject()
                    .put("type", "Feature")
                    .put("properties", props)
                    .put("geometry", geom)
            )
        }
        // toString(2) indents the output by two spaces per level.
        return JSONObject().put("type", "FeatureCollection")
            .put("features", features).toString(2)
    }

    private fun leerDelDisco(): List<PuntoGuardado> {
        // With no file yet, as on first run, the list is empty.
        if (!archivo.exists()) return emptyList()
        // Any bad entry, such as one missing id, lat or lon, or a corrupt file, makes the whole
        // load empty rather than partial.
        return runCatching {
            val arr = JSONArray(archivo.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                PuntoGuardado(
                    id = o.getLong("id"),
                    nombre = o.optString("nombre"),
                    nota = o.optString("nota"),
                    latitud = o.getDouble("lat"),
                    longitud = o.getDouble("lon"),
                    comuna = o.optString("comuna"),
                    provincia = o.optString("provincia"),
                    region = o.optString("region"),
                    momento = o.optLong("momento"),
                )
            }.sortedByDescending { it.momento }
        }.getOrDefault(emptyList())
    }

    /**
     * Key names here must match the ones leerDelDisco reads.
     */
    private fun escribirEnDisco(puntos: List<PuntoGuardado>) {
        val arr = JSONArray()
        puntos.forEach { p ->
            arr.put(JSONObject().apply {
                put("id", p.id)
                put("nombre", p.nombre)
                put("nota", p.nota)
                put("lat", p.latitud)
                put("lon", p.longitud)
                put("comuna", p.comuna)
                put("provincia", p.provincia)
                put("region", p.region)
                put("momento", p.momento)
            })
        }
        // A failed write is ignored, so the file can lag behind the in-memory list until the next
        // successful write.
        runCatching { archivo.writeText(arr.toString()) }
    }
}
