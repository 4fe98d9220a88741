/*
 * Runs ClienteReportes against the local ServidorStub and checks two things for each call: the
 * message it returns and the JSON body the server received. The stub is started and reset before
 * each test, so the recorded requests hold only that test's calls. The second test stops the stub
 * to get the no-connection message, then restarts it in finally so later tests find it running.
 */
package com.elritia.terralis.data

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ServidorStub

@RunWith(RobolectricTestRunner::class)
class ClienteReportesTest {

    @Before
    fun arrancarServidor() {
        ServidorStub.iniciar()
        ServidorStub.restablecer()
    }

    @Test
    fun unComentarioYUnReporteRecibenLaRespuestaDelServidor() = runBlocking {
        assertEquals(
            ClienteReportes.Resultado(true, "¡Gracias! Recibimos tu comentario."),
            ClienteReportes.enviarComentario("Me avisó a tiempo del cruce", "ana@correo.cl"),
        )
        assertEquals(
            ClienteReportes.Resultado(true, "¡Gracias! Revisaremos ese límite."),
            ClienteReportes.enviarReporteLimite(-35.43, -71.66, "Talca", "Maule", "El límite va por el río", "Región del Maule"),
        )

        // single() also asserts that exactly one comment request reached that path, so a retry or
        // a duplicate send would fail here.
        val comentario = JSONObject(ServidorStub.recibidos("/api/comentario.php").single())
        assertEquals("Me avisó a tiempo del cruce", comentario.getString("texto"))
        assertEquals("ana@correo.cl", comentario.getString("contacto"))
        val reporte = JSONObject(ServidorStub.recibidos("/api/reporte.php").single())
        assertEquals("Talca", reporte.getString("comunaApp"))
        assertEquals("Maule", reporte.getString("comunaReal"))
        // The tolerance is zero, so the latitude must arrive exactly as it was passed.
        assertEquals(-35.43, reporte.getDouble("latitud"), 0.0)
    }

    @Test
    fun sinServidorQueRespondaElUsuarioLeeQueNoHayConexion() = runBlocking {
        // The address can't change at run time, so the server itself goes away: the port is closed.
        ServidorStub.detener()
        try {
            assertEquals(
                ClienteReportes.Resultado(false, "Sin conexión con el servidor. Revisa tu internet."),
                ClienteReportes.enviarComentario("¿Hay alguien?", ""),
            )
        } finally {
            ServidorStub.iniciar()
        }
    }
}
