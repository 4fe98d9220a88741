package com.elritia.terralis.data

import android.os.Build
import android.util.Log
import com.elritia.terralis.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Envía comentarios, reportes y estadísticas al servidor.
 */
object ClienteReportes {

    /**
     * Applies separately to connecting and to reading, so a slow server can hold a send for about
     * 30 seconds.
     */
    private const val TIEMPO_MS = 15_000

    /** Resultado de un envío. [mensaje] sirve para mostrarle algo al usuario si quisiera. */
    data class Resultado(val ok: Boolean, val mensaje: String)

    /** Deja una recomendación o sugerencia. */
    suspend fun enviarComentario(texto: String, contacto: String): Resultado {
        val datos = JSONObject()
            .put("texto", texto)
            .put("contacto", contacto)
        return enviar(Configuracion.URL_COMENTARIO, datos.conDatosDelTelefono())
    }

    /**
     * Avisa que un límite comunal no coincide con la realidad.
     *
     * SIN nombre ni correo: solo ubicación y una breve descripción de la comuna.
     */
    suspend fun enviarReporteLimite(
        latitud: Double,
        longitud: Double,
        comunaSegunApp: String,
        comunaSegunUsuario: String,
        descripcion: String,
        region: String,
    ): Resultado {
        val datos = JSONObject()
            .put("latitud", latitud)
            .put("longitud", longitud)
            .put("comunaApp", comunaSegunApp)
            .put("comunaReal", comunaSegunUsuario)
            .put("descripcion", descripcion)
            .put("region", region)
        return enviar(Configuracion.URL_REPORTE, datos.conDatosDelTelefono())
    }

    /**
     * Cuenta un uso de la app. Se llama en segundo plano, sin molestar al usuario:
     * si falla, lo ignoramos.
     */
    suspend fun enviarEstadistica(evento: String, detalle: String = "") {
        // Returns before building anything when there is no server. The Resultado from enviar is
        // ignored.
        if (!Configuracion.configurado) return
        try {
            // Only the app and Android versions go here, not the phone model.
            val datos = JSONObject()
                .put("evento", evento)
                .put("detalle", detalle)
                .put("versionApp", BuildConfig.VERSION_NAME)
                .put("android", Build.VERSION.RELEASE ?: "")
            enviar(Configuracion.URL_ESTADISTICA, datos)
        } catch (e: Throwable) {
            // Esto NO puede tumbar la app: las estadísticas son secundarias.
            Log.d("ClienteReportes", "Estadística no enviada: ${e.message}")
        }
    }

    // ── Interno ──────────────────────────────────────────────

    /**
     * Datos técnicos que ayudan a diagnosticar, sin identificar a nadie.
     */
    private fun JSONObject.conDatosDelTelefono(): JSONObject =
        put("versionApp", BuildConfig.VERSION_NAME)
            .put("modelo", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("android", Build.VERSION.RELEASE ?: "")

    private suspend fun enviar(url: String, cuerpo: JSONObject): Resultado =
        withContext(Dispatchers.IO) {
            // Checked here so every public sender refuses to send while the address is unset.
            if (!Configuracion.configurado) {
                return@withContext Resultado(false, "Falta configurar la dirección del servidor.")
            }
            var conexion: HttpURLConnection? = null
            try {
                conexion = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = TIEMPO_MS
                    readTimeout = TIEMPO_MS
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("User-Agent", "Terralis-Android")
                }
                // Closing the output stream before reading responseCode ends the body. The bytes
                // are UTF-8 to match the Content-Type header.
                conexion.outputStream.use { out ->
                    out.write(cuerpo.toString().toByteArray(Charsets.UTF_8))
                }

                val codigo = conexion.responseCode
                // Non-2xx codes are read from errorStream, so a server error comes back as a
                // Resultado, not an exception. errorStream can be null, which gives an empty body.
                val flujo = if (codigo in 200..299) conexion.inputStream else conexion.errorStream
                val respuesta = flujo?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                // An empty or non-JSON body becomes null, and the message then falls back to the
                // status code.
                val json = runCatching { JSONObject(respuesta) }.getOrNull()

                // Success needs both a 2xx code and a JSON body with "ok" true. A 2xx reply whose
                // body does not parse counts as a failure.
                if (codigo in 200..299 && json?.optBoolean("ok") == true) {
                    Resultado(true, json.optString("mensaje", "¡Gracias! Enviado."))
                } else {
                    Resultado(
                        false,
                        json?.optString("error").orEmpty()
                            .ifBlank { "El servidor respondió $codigo." }
                    )
                }
            } catch (e: Exception) {
                Log.w("ClienteReportes", "Fallo al enviar: ${e.message}")
                Resultado(false, "Sin conexión con el servidor. Revisa tu internet.")
            } finally {
                // Runs on every path, including after a caught exception.
                conexion?.disconnect()
            }
        }
}
