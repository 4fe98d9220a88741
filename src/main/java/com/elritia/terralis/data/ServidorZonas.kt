package com.elritia.terralis.data

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Cliente del servidor de paquetes por región.
 *
 * El servidor solo tiene que servir archivos estáticos: un manifiesto con la lista
 * de zonas disponibles y un .zip por zona (comunas.geojson + mapa_base.bin).
 *
 * Este objeto descarga, verifica y descomprime. Escribe en una carpeta temporal y
 * solo al final mueve el resultado a la carpeta de la zona. Si algo falla a medio
 * camino, la zona que ya estaba instalada queda intacta.
 */
object ServidorZonas {

    private const val TAG = "ServidorZonas"

    /**
     * Connect timeout 20 s. The read timeout of 60 s applies to each wait for data, not to the
     * whole download.
     */
    private const val TIEMPO_CONEXION_MS = 20_000
    private const val TIEMPO_LECTURA_MS = 60_000

    /** Lista los archivos que este cliente sabe usar. El resto del .zip se ignora. */
    private val ARCHIVOS_PERMITIDOS = setOf(
        "comunas.geojson", "mapa_base.bin", "info.json"
    )

    /** Tapa de seguridad por archivo dentro del .zip (protección zip-bomb). */
    private const val MAXIMO_POR_ARCHIVO = 200L * 1024 * 1024  // 200 MB

    class ErrorDescarga(mensaje: String, causa: Throwable? = null) : Exception(mensaje, causa)

    // region Catálogo

    /** Descarga y lee la lista de zonas publicadas en el servidor. */
    suspend fun catalogo(): List<ZonaDisponible> = withContext(Dispatchers.IO) {
        /**
         * Fails before any network access when no server is set.
         */
        if (!Configuracion.configurado) {
            throw ErrorDescarga("Todavía no se ha configurado la dirección del servidor.")
        }
        val texto = descargarTexto(Configuracion.URL_MANIFIESTO)
        val raiz = JSONObject(texto)
        val regiones = raiz.getJSONArray("regiones")
        (0 until regiones.length()).map { i ->
            val o = regiones.getJSONObject(i)
            ZonaDisponible(
                codigo = o.getString("codigo"),
                nombre = o.getString("nombre"),
                comunas = o.optInt("comunas"),
                elementosMapa = o.optInt("elementosMapa"),
                version = o.optString("version", "1"),
                archivo = o.getString("archivo"),
                bytes = o.optLong("bytes"),
                sha256 = o.optString("sha256", ""),
            )
        }
    }

    // endregion

    // region Instalación

    /**
     * Descarga, verifica y activa una zona.
     *
     * @param alAvanzar (fracción 0..1, bytes recibidos) — fracción -1 si el servidor
     *   no informó el tamaño y por lo tanto no hay total contra el cual calcular.
     * @throws ErrorDescarga ante problemas de red, de integridad o del contenido del paquete.
     */
    suspend fun instalar(
        context: Context,
        zona: ZonaDisponible,
        alAvanzar: (fraccion: Float, bytesRecibidos: Long) -> Unit,
    ): ZonaInstalada = withContext(Dispatchers.IO) {
        val zip = File(context.cacheDir, "zona_${zona.codigo}.zip")
        // Drops a package left by an earlier attempt before writing over it.
        zip.delete()

        try {
            val bytes = descargarArchivo(
                url = Configuracion.URL_PAQUETES + "/" + zona.archivo,
                destino = zip,
                totalEsperado = zona.bytes,
                alAvanzar = alAvanzar,
            )
            // A size of 0, the default when the manifest omits it, skips this check.
            if (zona.bytes > 0 && bytes != zona.bytes) {
                throw ErrorDescarga(
                    "La descarga quedó incompleta ($bytes de ${zona.bytes} bytes)."
                )
            }
            // A blank hash, the default when omitted, skips verification.
            if (zona.sha256.isNotBlank()) {
                val huella = huellaSha256(zip)
                if (!huella.equals(zona.sha256, ignoreCase = true)) {
                    throw ErrorDescarga("El archivo descargado no coincide con el original.")
                }
            }

            // Se descomprime en una carpeta temporal y recién se activa si todo
            // quedó completo. Nunca se toca la zona instalada a medio camino.
            val activa = Almacen.carpeta(context, zona.codigo)
            // Sibling of the active folder, so the final renameTo only changes the name within the
            // same parent.
            val temporal = File(activa.parentFile, "${zona.codigo}.parcial")
            // Clears a partial folder left by an earlier failed or cancelled install.
            temporal.deleteRecursively()
            temporal.mkdirs()
            descomprimir(zip, temporal)
            // Written before the rename so the name moves along with the files.
            Almacen.guardarNombre(temporal, zona.nombre)

            val coleccion = File(temporal, "comunas.geojson")
            // Only the boundaries are required. A package without mapa_base.bin still installs.
            if (!coleccion.exists()) {
                temporal.deleteRecursively()
                throw ErrorDescarga("El paquete no traía los límites comunales.")
            }

            // The installed zone is set aside only once the new one is complete in the partial
            // folder, and comes back if the new one can't take its place.
            val anterior = File(activa.parentFile, "${zona.codigo}.anterior")
            anterior.deleteRecursively()
            activa.renameTo(anterior)
            if (!temporal.renameTo(activa)) {
                temporal.deleteRecursively()
                anterior.renameTo(activa)
                throw ErrorDescarga("No se pudo guardar la región en el teléfono.")
            }
            anterior.deleteRecursively()

            // Cached data still points at the replaced files and must be reloaded.
            RepositorioComunas.invalidar()
            MapaBase.invalidar()

            return@withContext ZonaInstalada(
                codigo = zona.codigo,
                nombre = zona.nombre,
                comunas = zona.comunas,
                version = zona.version,
                bytes = Almacen.pesoDe(activa),
            )
        } finally {
            // Runs on success, failure and cancellation, so the cache never keeps the package.
            zip.delete()
        }
    }

    // endregion

    // region Red

    private fun abrir(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIEMPO_CONEXION_MS
            readTimeout = TIEMPO_LECTURA_MS
            setRequestProperty("User-Agent", "Terralis-Android")
            // Asks for the raw body so the counted bytes can be compared with the manifest size
            // and the hash is taken over the file exactly as published.
            setRequestProperty("Accept-Encoding", "identity")
        }

    private fun descargarTexto(url: String): String {
        val conexion = abrir(url)
        try {
            if (conexion.responseCode !in 200..299) {
                throw ErrorDescarga("El servidor respondió ${conexion.responseCode}.")
            }
            return conexion.inputStream.bufferedReader().use { it.readText() }
        } catch (e: ErrorDescarga) {
            throw e
        } catch (e: Exception) {
            throw ErrorDescarga("No se pudo conectar con el servidor.", e)
        } finally {
            conexion.disconnect()
        }
    }

    private suspend fun descargarArchivo(
        url: String,
        destino: File,
        totalEsperado: Long,
        alAvanzar: (Float, Long) -> Unit,
    ): Long {
        val conexion = abrir(url)
        try {
            if (conexion.responseCode !in 200..299) {
                throw ErrorDescarga("El servidor respondió ${conexion.responseCode}.")
            }
            // The manifest size wins. Otherwise the header is used, which is -1 when absent, and
            // the fraction is reported as -1.
            val total = if (totalEsperado > 0) totalEsperado else conexion.contentLengthLong
            var recibidos = 0L
            var ultimoAvisado = 0L

            conexion.inputStream.use { entrada ->
                destino.outputStream().use { salida ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Respeta la cancelación del usuario en plena descarga.
                        coroutineContext.ensureActive()
                        val leido = entrada.read(buffer)
                        // read returns -1 at the end. A 0 is also treated as the end.
                        if (leido <= 0) break
                        salida.write(buffer, 0, leido)
                        recibidos += leido
                        // Avisar cada ~128 KB, no a cada buffer, para no saturar la UI.
                        if (recibidos - ultimoAvisado > 128 * 1024) {
                            ultimoAvisado = recibidos
                            alAvanzar(
                                if (total > 0) (recibidos.toFloat() / total).coerceIn(0f, 1f)
                                else -1f,
                                recibidos,
                            )
                        }
                    }
                }
            }
            // Always closes with 1, even when no total was known.
            alAvanzar(1f, recibidos)
            return recibidos
        } catch (e: ErrorDescarga) {
            throw e
        } catch (e: CancellationException) {
            // A user's cancel stays a cancel, not a failed download.
            throw e
        } catch (e: Exception) {
            throw ErrorDescarga("Se cortó la descarga.", e)
        } finally {
            conexion.disconnect()
        }
    }

    // endregion

    // region Verificación y descompresión

    private fun huellaSha256(archivo: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        archivo.inputStream().use { entrada ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val leido = entrada.read(buffer)
                if (leido <= 0) break
                digest.update(buffer, 0, leido)
            }
        }
        // 64 lowercase hex characters. The comparison above ignores case.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Extrae solo los archivos conocidos, aplanados a la raíz del destino.
     * Ignora cualquier ruta que intente salirse de la carpeta (zip-slip) y
     * cualquier entrada que no sea parte del protocolo.
     */
    private fun descomprimir(zip: File, destino: File) {
        zip.inputStream().buffered().use { buffer ->
            ZipInputStream(buffer).use { zis ->
                while (true) {
                    val entrada = zis.nextEntry ?: break
                    // Keeps only the last segment, e.g. "x/y/comunas.geojson" becomes
                    // "comunas.geojson".
                    val nombre = File(entrada.name).name  // aplana: sin separadores
                    val ruta = entrada.name

                    // Any entry whose path contains "..", even inside a file name, is rejected
                    // outright.
                    val valido = !entrada.isDirectory &&
                        nombre in ARCHIVOS_PERMITIDOS &&
                        !ruta.contains("..")

                    if (!valido) {
                        Log.w(TAG, "Entrada ignorada en el paquete: ${entrada.name}")
                        zis.closeEntry()
                        continue
                    }

                    val salida = File(destino, nombre)
                    var escritos = 0L
                    salida.outputStream().use { out ->
                        val tramo = ByteArray(64 * 1024)
                        while (true) {
                            val leido = zis.read(tramo)
                            if (leido <= 0) break
                            escritos += leido
                            // Checked before writing, so at most 200 MB reach the disk. Throwing
                            // aborts the whole install, and the next attempt clears the partial
                            // folder.
                            if (escritos > MAXIMO_POR_ARCHIVO) {
                                throw ErrorDescarga("El paquete es sospechosamente grande.")
                            }
                            out.write(tramo, 0, leido)
                        }
                    }
                    zis.closeEntry()
                }
            }
        }
    }

    // endregion
}
