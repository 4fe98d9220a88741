package com.elritia.terralis.data

import android.content.Context
import java.io.File

/**
 * Almacén de zonas.
 *
 * Cada zona instalada se guarda en:  filesDir/zonas/<codigo>/
 *   - comunas.geojson   (imprescindible)
 *   - mapa_base.bin
 *   - info.json
 *   - nombre.txt
 *
 * Lógica pura de ficheros: no necesita Context más allá de filesDir.
 */
object Almacen {

    /**
     * Only this file's presence makes a folder count as installed.
     */
    const val ARCHIVO_COMUNAS = "comunas.geojson"
    const val ARCHIVO_MAPA = "mapa_base.bin"
    const val ARCHIVO_INFO = "info.json"
    const val ARCHIVO_NOMBRE = "nombre.txt" // cache del nombre legible de la zona

    /** Carpeta raíz de todas las zonas instaladas. Se crea si no existe. */
    fun raiz(context: Context): File =
        File(context.applicationContext.filesDir, "zonas").apply { mkdirs() }

    /** Carpeta de una zona concreta (existe o no todavía). */
    fun carpeta(context: Context, codigo: String): File = File(raiz(context), codigo)

    /** Devuelve las carpetas de las zonas realmente instaladas (con comunas.geojson). */
    fun instaladas(context: Context): List<File> {
        // listFiles gives null on an I/O error; that counts as no zones.
        val hijos = raiz(context).listFiles() ?: return emptyList()
        // Folders without comunas.geojson, such as half-written installs, are left out. Sorting is
        // by folder name, which is the zone code.
        return hijos
            .filter { it.isDirectory && File(it, ARCHIVO_COMUNAS).exists() }
            .sortedBy { it.name }
    }

    /** Peso total en bytes de una carpeta de zona. */
    fun pesoDe(carpeta: File): Long =
        carpeta.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /** Borra una zona. Devuelve true si se eliminó la carpeta. */
    fun eliminar(context: Context, codigo: String): Boolean =
        carpeta(context, codigo).deleteRecursively()

    /**
     * Guarda el nombre legible de la zona dentro de su carpeta.
     * Idempotente: no reescribe si el nombre no cambia. Silencioso ante fallos.
     */
    fun guardarNombre(carpeta: File, nombre: String) {
        // This never creates the folder, and blank names are never stored.
        if (nombre.isBlank() || !carpeta.isDirectory) return
        val archivo = File(carpeta, ARCHIVO_NOMBRE)
        runCatching {
            // This return leaves guardarNombre itself, since runCatching is inline, so an
            // identical name is never rewritten. The comparison is untrimmed, unlike
            // nombreGuardado.
            if (archivo.exists() && archivo.readText() == nombre) return
            archivo.writeText(nombre)
        }
    }

    /** Lee el nombre legible guardado de una zona, o null si no hay. */
    fun nombreGuardado(carpeta: File): String? =
        runCatching { File(carpeta, ARCHIVO_NOMBRE).readText().trim() }
            .getOrNull()?.takeIf { it.isNotBlank() }
}
