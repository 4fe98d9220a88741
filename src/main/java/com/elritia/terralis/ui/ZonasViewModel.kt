package com.elritia.terralis.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elritia.terralis.data.Almacen
import com.elritia.terralis.data.ClienteReportes
import com.elritia.terralis.data.Configuracion
import com.elritia.terralis.data.EstadoZona
import com.elritia.terralis.data.MapaBase
import com.elritia.terralis.data.Preferencias
import com.elritia.terralis.data.RepositorioComunas
import com.elritia.terralis.data.ServidorZonas
import com.elritia.terralis.data.ZonaDisponible
import com.elritia.terralis.data.ZonaEnLista
import com.elritia.terralis.domain.Nombres
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

private const val COMUNAS_INCLUIDAS = 30

/**
 * Orden de la lista de zonas: por país (según [ORDEN_PAIS]), el país
 * completo antes que sus regiones, y después por nombre.
 */
val COMPARADOR_ZONAS: Comparator<ZonaEnLista> =
    compareBy({ ORDEN_PAIS[it.pais] ?: 9 }, { if (it.esPaisCompleto) 0 else 1 }, { it.nombre })

/** La región del atlas incluido: código y nombre. */
private const val CODIGO_INCLUIDO = "region-del-maule"
private const val REGION_INCLUIDA = "Región del Maule"

/** Prioridad de cada país en la lista; los que no figuran van al final. */
private val ORDEN_PAIS = mapOf(
    "Chile" to 0,
    "Argentina" to 1,
    "Perú" to 2,
    "España" to 3,
    "Portugal" to 4,
    "Italia" to 5,
)

/**
 * Administra la lista de zonas: lo que ya hay en el equipo, lo que el servidor ofrece y las
 * descargas en curso.
 */
class ZonasViewModel(app: Application) : AndroidViewModel(app) {

    private val preferencias = Preferencias(app)
    private val _estado = MutableStateFlow(EstadoZonas())
    val estado: StateFlow<EstadoZonas> = _estado.asStateFlow()

    /** Zonas que ofrece el servidor, según la última consulta. */
    private var catalogo: List<ZonaDisponible> = emptyList()

    /** Trabajo de descarga de cada zona. */
    private val descargas = mutableMapOf<String, Job>()

    /** Solo una descarga a la vez; las demás esperan su turno. */
    private val turnoDeDescarga = Mutex()
    /**
     * Codes whose download is queued or running. combinar reads this set so a catalog refresh
     * keeps their waiting or progress state instead of recomputing it.
     */
    private val enProgreso = mutableSetOf<String>()

    init {
        mostrarLoQueHay()
    }

    /** Lista las instaladas y la región incluida, sin consultar el servidor. */
    private fun mostrarLoQueHay() {
        val locales = Almacen.instaladas(getApplication()).map { dir ->
            val info = leerInfo(dir)
            ZonaEnLista(dir.name, nombreSinConexion(dir, info), unidadesDe(info), Almacen.pesoDe(dir), EstadoZona.Instalada)
        }
        // The bundled region always comes first, so a local copy with the same code is left out to
        // avoid showing it twice.
        val lista = listOf(zonaIncluida()) + locales.filterNot { it.codigo == CODIGO_INCLUIDO }.sortedWith(COMPARADOR_ZONAS)
        _estado.value = EstadoZonas(zonas = lista, espacioUsadoBytes = locales.sumOf { it.bytes })
    }

    /** La región que viene con la app: siempre instalada. */
    private fun zonaIncluida() = ZonaEnLista(
        codigo = CODIGO_INCLUIDO,
        nombre = REGION_INCLUIDA,
        comunas = COMUNAS_INCLUIDAS,
        bytes = 0,
        estado = EstadoZona.Instalada,
        incluidaEnLaApp = true,
    )

    /** Vuelve a leer el catálogo del servidor. */
    fun refrescarCatalogo() {
        // Avoids overlapping refreshes. combinar replaces the whole state once the catalog
        // arrives.
        if (_estado.value.cargando) return
        _estado.update { it.copy(cargando = true, error = null) }
        viewModelScope.launch {
            try {
                catalogo = ServidorZonas.catalogo()
                combinar()
            } catch (e: Exception) {
                // La lista que ya se mostraba queda igual; solo se informa el error.
                _estado.update { it.copy(cargando = false, error = e.message ?: "No se pudo consultar el servidor.") }
            }
        }
    }

    /** Reúne el catálogo del servidor con lo instalado en una sola lista para mostrar. */
    private fun combinar() {
        val locales = Almacen.instaladas(getApplication()).associateBy { it.name }
        val remotas = catalogo.filterNot { it.codigo == CODIGO_INCLUIDO }.map { remota ->
            val local = locales[remota.codigo]
            val info = local?.let { leerInfo(it) }
            // Se guarda el nombre que entrega el servidor para usarlo cuando no haya red.
            if (local != null) Almacen.guardarNombre(local, remota.nombre)
            val version = info?.optString("version").orEmpty()
            // Una descarga en curso tiene prioridad sobre lo instalado, mientras espera o avanza.
            val previa = if (remota.codigo in enProgreso) {
                // Only a waiting or downloading state is carried over. Any other previous state,
                // such as Fallida, is recomputed below.
                _estado.value.zonas.find { it.codigo == remota.codigo }?.estado
                    ?.takeIf { it is EstadoZona.Descargando || it is EstadoZona.EnEspera }
            } else null
            ZonaEnLista(
                codigo = remota.codigo,
                nombre = Nombres.propio(remota.nombre),
                comunas = remota.comunas,
                bytes = if (local != null) Almacen.pesoDe(local) else remota.bytes,
                estado = previa ?: when {
                    local == null -> EstadoZona.NoInstalada
                    // A blank or missing version in info.json counts as up to date, so only a
                    // differing non-empty version offers an update.
                    version.isNotBlank() && version != remota.version -> EstadoZona.ActualizacionDisponible
                    else -> EstadoZona.Instalada
                },
            )
        }
        // Instaladas que el servidor ya no ofrece: se muestran igual, como instaladas.
        val sinCatalogo = locales.keys
            .filterNot { it == CODIGO_INCLUIDO || catalogo.any { c -> c.codigo == it } }
            .map { codigo ->
                val dir = locales.getValue(codigo)
                val info = leerInfo(dir)
                ZonaEnLista(codigo, nombreSinConexion(dir, info), unidadesDe(info), Almacen.pesoDe(dir), EstadoZona.Instalada)
            }
        val lista = listOf(zonaIncluida()) + (remotas + sinCatalogo).sortedWith(COMPARADOR_ZONAS)
        _estado.value = EstadoZonas(zonas = lista, espacioUsadoBytes = locales.values.sumOf { Almacen.pesoDe(it) })
    }

    /** Baja e instala una zona. Si otra está bajando, espera su turno. */
    fun descargar(codigo: String) {
        // Ignores repeated requests while a job is active. A finished or cancelled job is
        // replaced.
        if (descargas[codigo]?.isActive == true) return
        // Only zones in the last catalog can be downloaded. Before the first successful refresh
        // this returns without doing anything.
        val zona = catalogo.find { it.codigo == codigo } ?: return
        descargas[codigo] = viewModelScope.launch {
            enProgreso.add(codigo)
            // Set before taking the lock, so queued zones show as waiting while another holds the
            // turn.
            cambiarEstado(codigo, EstadoZona.EnEspera)
            try {
                // withLock releases the mutex even when the job is cancelled, so the next waiting
                // zone can start.
                turnoDeDescarga.withLock {
                    cambiarEstado(codigo, EstadoZona.Descargando(0f, 0))
                    ServidorZonas.instalar(getApplication(), zona) { avance, bytes ->
                        cambiarEstado(codigo, EstadoZona.Descargando(avance, bytes))
                    }
                }
                // Removed before combinar so the finished zone gets its state from what is now on
                // disk, not from the Descargando it held. The finally block removes it again,
                // which does nothing on a set.
                enProgreso.remove(codigo)
                // Cached data is dropped so the new zone is read from disk.
                RepositorioComunas.invalidar()
                MapaBase.invalidar()
                combinar()
                if (preferencias.estadisticasActivas) ClienteReportes.enviarEstadistica(
                    "descarga_region", codigo,
                )
            } catch (e: CancellationException) {
                // Cancelada: cancelarDescarga ya la dejó en "no instalada".
                throw e
            } catch (e: Exception) {
                // The failure stays shown until the next refresh or cancel recomputes it.
                cambiarEstado(codigo, EstadoZona.Fallida(e.message ?: "No se pudo descargar la región."))
            } finally {
                enProgreso.remove(codigo)
            }
        }
    }

    /** Cancela una descarga en curso o en espera y libera el turno. */
    fun cancelarDescarga(codigo: String) {
        // The job's CancellationException is rethrown without changing state, so the state is set
        // here instead.
        descargas[codigo]?.cancel()
        descargas.remove(codigo)
        enProgreso.remove(codigo)
        cambiarEstado(codigo, EstadoZona.NoInstalada)
    }

    fun eliminar(codigo: String) {
        viewModelScope.launch {
            Almacen.eliminar(getApplication(), codigo)
            RepositorioComunas.invalidar()
            MapaBase.invalidar()
            // With no catalog, the list is rebuilt from the device only, without the server's
            // zones.
            if (catalogo.isEmpty()) mostrarLoQueHay() else combinar()
        }
    }

    /** Cambia el estado de una zona sin tocar las demás. */
    private fun cambiarEstado(codigo: String, nuevo: EstadoZona) {
        _estado.update { actual ->
            actual.copy(zonas = actual.zonas.map { zona ->
                if (zona.codigo == codigo) zona.copy(estado = nuevo) else zona
            })
        }
    }

    /** Nombre para mostrar cuando no se alcanza el servidor. */
    private fun nombreSinConexion(dir: File, info: JSONObject?): String =
        Nombres.propio(
            Almacen.nombreGuardado(dir)
                ?: info?.optString("nombre")?.takeIf { it.isNotBlank() }
                ?: info?.optString("region")?.takeIf { it.isNotBlank() }
                ?: dir.name
        )

    /**
     * comunas wins when positive. Otherwise unidades is used, and optInt gives 0 when it is
     * absent. For example, {"comunas":0,"unidades":12} gives 12.
     */
    private fun unidadesDe(info: JSONObject?): Int =
        info?.optInt("comunas")?.takeIf { it > 0 }
            ?: info?.optInt("unidades")
            ?: 0

    /**
     * A missing or malformed info.json gives null, and callers then fall back to the folder name
     * and 0 units.
     */
    private fun leerInfo(dir: File): JSONObject? = runCatching {
        JSONObject(File(dir, "info.json").readText())
    }.getOrNull()

    /** Indica si hay servidor configurado. */
    val servidorConfigurado: Boolean
        get() = Configuracion.configurado
}
