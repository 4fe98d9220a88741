/*
 * Checks ZonasViewModel and ServidorZonas against ServidorStub: loading the catalogue, installing
 * with progress, queueing and cancelling downloads, deleting zones, rejecting a zip whose checksum
 * fails, offering a newer version, and sending statistics. Before each test the stub is started
 * and reset, phone storage is wiped, and the cached divisions and base map are invalidated, so
 * zones installed by one test don't leak into the next. Statistics are on unless a test turns them
 * off. Most steps start work on the view model and then poll its state until a zone reaches the
 * expected EstadoZona.
 */
package com.elritia.terralis.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.elritia.terralis.data.Almacen
import com.elritia.terralis.data.EstadoZona
import com.elritia.terralis.data.MapaBase
import com.elritia.terralis.data.Preferencias
import com.elritia.terralis.data.RepositorioComunas
import com.elritia.terralis.data.ServidorZonas
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ServidorStub

/**
 * Codes of two zones in the stub's catalogue; the tests download only these.
 */
private const val MENDOZA = "ar-mendoza"
private const val OHIGGINS = "region-de-ohiggins"

@RunWith(RobolectricTestRunner::class)
class ZonasViewModelTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun servidorYTelefonoLimpios() {
        // The stub is shared by every test, so each one starts it and resets it before the
        // catalogue is read.
        ServidorStub.iniciar()
        ServidorStub.restablecer()
        // Deleting the storage root removes every installed zone; the two invalidations make the
        // next read rebuild from storage without them.
        Almacen.raiz(app).deleteRecursively()
        RepositorioComunas.invalidar()
        MapaBase.invalidar()
        // Statistics are on by default; tests that need them off switch them off themselves.
        Preferencias(app).estadisticasActivas = true
    }

    // ── Catálogo e instalación ────────────────────────────────────────

    @Test
    fun elCatalogoLlegaYUnaZonaSeInstalaConSuAvance() {
        val vm = conCatalogo()
        // Maule is Instalada even though storage was just wiped, so that state comes from the
        // bundled data, not from a download.
        assertEquals(
            listOf("region-del-maule" to EstadoZona.Instalada, OHIGGINS to EstadoZona.NoInstalada, MENDOZA to EstadoZona.NoInstalada),
            vm.estado.value.zonas.map { it.codigo to it.estado },
        )
        // Mendoza's catalogue size is read before the download; the final Descargando step must
        // report that same total at full progress.
        val bytes = vm.zona(MENDOZA).bytes

        // Unconfined runs the collector inside each update, so no intermediate state is conflated away.
        val vistos = CopyOnWriteArrayList<EstadoZona>()
        val observador = CoroutineScope(Dispatchers.Unconfined)
        observador.launch { vm.estado.collect { vistos += it.zonas.first { z -> z.codigo == MENDOZA }.estado } }
        vm.descargar(MENDOZA)
        esperar { vm.zona(MENDOZA).estado == EstadoZona.Instalada }
        observador.cancel()

        assertEquals(EstadoZona.Descargando(1f, bytes), vistos.last { it is EstadoZona.Descargando })
        // instaladas lists one folder per installed zone, named by its code.
        assertEquals(listOf(MENDOZA), Almacen.instaladas(app).map { it.name })
        // Its divisions join the bundled ones, with the country taken from the code.
        val malargue = runBlocking { RepositorioComunas.obtener(app) }.comunas.single { it.nombre == "Malargüe" }
        assertEquals("Argentina", malargue.pais)
        // A list built without the server reads it from the phone alone.
        assertEquals("Provincia de Mendoza" to EstadoZona.Instalada, ZonasViewModel(app).zona(MENDOZA).run { nombre to estado })
    }

    @Test
    fun unaSegundaDescargaEsperaSuTurnoYCancelarLaPrimeraLaDejaPasar() {
        val vm = conCatalogo()
        vm.descargar(OHIGGINS)
        vm.descargar(MENDOZA)
        // Only one download runs at a time, so the second waits as EnEspera.
        assertEquals(EstadoZona.EnEspera, vm.zona(MENDOZA).estado)

        vm.cancelarDescarga(OHIGGINS)
        // Cancelling is reflected at once, with no wait, and it frees the queue for Mendoza.
        assertEquals(EstadoZona.NoInstalada, vm.zona(OHIGGINS).estado)
        esperar { vm.zona(MENDOZA).estado == EstadoZona.Instalada }
        assertEquals(listOf(MENDOZA), Almacen.instaladas(app).map { it.name })
    }

    @Test
    fun cancelarEnPlenaDescargaLaCancelaSinDarlaPorFallida() = runBlocking(Dispatchers.IO) {
        // The stub holds O'Higgins's response; the loop waits until the request has arrived, so
        // the cancel lands mid-download.
        ServidorStub.retener(OHIGGINS)
        val zona = ServidorZonas.catalogo().first { it.codigo == OHIGGINS }
        var lanzada: Throwable? = null
        val descarga = launch {
            // Whatever instalar throws is kept for the assertions below.
            try { ServidorZonas.instalar(app, zona) { _, _ -> } } catch (e: Throwable) { lanzada = e }
        }
        withTimeout(20_000) { while (!ServidorStub.esperando(OHIGGINS)) delay(20) }
        descarga.cancel()
        // The held response is released only after the cancel, so the download is cancelled while
        // its data is still pending.
        ServidorStub.soltar(OHIGGINS)
        descarga.join()

        // The cancel surfaces as CancellationException, not as another failure, and no partial
        // folder is left.
        assertTrue("$lanzada", lanzada is CancellationException)
        assertFalse(Almacen.carpeta(app, OHIGGINS).exists())
    }

    @Test
    fun borrarUnaZonaLaQuitaDelTelefonoYDeLasComunas() {
        val vm = conCatalogo()
        instalar(vm, MENDOZA)

        vm.eliminar(MENDOZA)
        esperar { vm.zona(MENDOZA).estado == EstadoZona.NoInstalada }
        assertFalse(Almacen.carpeta(app, MENDOZA).exists())
        // Deleting Mendoza also drops its divisions from a fresh repository read.
        assertTrue(runBlocking { RepositorioComunas.obtener(app) }.comunas.none { it.pais == "Argentina" })
    }

    // ── Lo que el servidor cambia ─────────────────────────────────────

    @Test
    fun unZipQueNoCoincideConSuHuellaSeRechaza() {
        ServidorStub.romperHuella(OHIGGINS)
        val vm = conCatalogo()
        vm.descargar(OHIGGINS)
        esperar { vm.zona(OHIGGINS).estado is EstadoZona.Fallida }

        // A broken checksum ends as Fallida with this message, and no folder is kept.
        assertEquals(EstadoZona.Fallida("El archivo descargado no coincide con el original."), vm.zona(OHIGGINS).estado)
        assertFalse(Almacen.carpeta(app, OHIGGINS).exists())
    }

    @Test
    fun unaVersionNuevaSeOfreceYSeInstala() {
        // A download's job ends only after its statistics POST, and a zone whose job is still
        // running ignores a new download; without statistics it ends as it shows Instalada.
        Preferencias(app).estadisticasActivas = false
        val vm = conCatalogo()
        instalar(vm, MENDOZA)

        // Once the stub publishes version 2, a catalogue refresh marks the installed zone as
        // ActualizacionDisponible.
        ServidorStub.publicarVersion(MENDOZA, "2")
        vm.refrescarCatalogo()
        esperar { vm.zona(MENDOZA).estado == EstadoZona.ActualizacionDisponible }
        instalar(vm, MENDOZA)
        // The info file written at install records the version that was installed.
        val info = JSONObject(File(Almacen.carpeta(app, MENDOZA), Almacen.ARCHIVO_INFO).readText())
        assertEquals("2", info.getString("version"))
    }

    // ── Estadísticas ──────────────────────────────────────────────────

    @Test
    fun lasEstadisticasSoloSalenMientrasEstanActivas() {
        val vm = conCatalogo()
        Preferencias(app).estadisticasActivas = false
        instalar(vm, OHIGGINS)
        Preferencias(app).estadisticasActivas = true
        instalar(vm, MENDOZA)

        // The POST can arrive after Instalada shows, so the test polls for it; only Mendoza's
        // event is recorded, because statistics were off during O'Higgins's install.
        esperar { ServidorStub.recibidos("/api/estadistica.php").isNotEmpty() }
        val enviadas = ServidorStub.recibidos("/api/estadistica.php").map { JSONObject(it) }
        assertEquals(listOf("descarga_region" to MENDOZA), enviadas.map { it.getString("evento") to it.getString("detalle") })
    }

    // ── Ayudas ────────────────────────────────────────────────────────

    private fun conCatalogo(): ZonasViewModel = ZonasViewModel(app).apply {
        refrescarCatalogo()
        esperar { !estado.value.cargando }
        // A failed catalogue load would show up here, before any test step runs.
        assertEquals(null, estado.value.error)
    }

    private fun instalar(vm: ZonasViewModel, codigo: String) {
        vm.descargar(codigo)
        // Starts the download and waits for Instalada; a zone whose job is still running ignores a
        // new download.
        esperar { vm.zona(codigo).estado == EstadoZona.Instalada }
    }

    /**
     * first throws if the code is not in the list, which fails the test.
     */
    private fun ZonasViewModel.zona(codigo: String) = estado.value.zonas.first { it.codigo == codigo }
}
