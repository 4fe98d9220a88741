package com.elritia.terralis.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elritia.terralis.data.MapaBase
import com.elritia.terralis.data.Preferencias
import com.elritia.terralis.data.RepositorioComunas
import com.elritia.terralis.data.RepositorioPuntos
import com.elritia.terralis.domain.Alerta
import com.elritia.terralis.domain.Buscador
import com.elritia.terralis.domain.Comuna
import com.elritia.terralis.domain.Coordenada
import com.elritia.terralis.domain.Destino
import com.elritia.terralis.domain.IconoUsuario
import com.elritia.terralis.domain.LimitesMapa
import com.elritia.terralis.domain.LimitesRegionales
import com.elritia.terralis.domain.Lugar
import com.elritia.terralis.domain.PuntoGuardado
import com.elritia.terralis.domain.SeguimientoDestino
import com.elritia.terralis.location.EstadoSeguimiento
import com.elritia.terralis.location.SenalSatelites
import com.elritia.terralis.location.ServicioUbicacion
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory

/**
 * Reúne el servicio, el repositorio y las preferencias en un [estado]
 * observable por la pantalla, y concentra las acciones que el usuario
 * dispara.
 */
class MapaViewModel(app: Application) : AndroidViewModel(app) {

    private val preferencias = Preferencias(app)
    private val repositorioPuntos = RepositorioPuntos(app)
    private val comunas = MutableStateFlow<List<Comuna>>(emptyList())
    private val limitesRegionales = MutableStateFlow(LimitesMapa())
    private val mapaBase = MutableStateFlow<MapaBase?>(null)

    private val alertaVisible = MutableStateFlow<Alerta?>(null)
    internal val alejandose = MutableStateFlow<Boolean?>(null)
    private val objetivoId = MutableStateFlow<Long?>(null)

    /** Estado propio del destino, calculado por [seguirElDestino]. */
    internal val seguimientoDestino = MutableStateFlow<SeguimientoDestino?>(null)

    /** Mientras sea `true`, la pantalla pinta un indicador de carga.
     *  Dura hasta que se leen las divisiones. */
    private val cargandoPropio = MutableStateFlow(true)

    /** Qué está haciendo la app en este instante, para el cartón de carga.
     *  El valor es la etapa misma; se vacía cuando ya no hay nada que leer. */
    private val etapaCarga = MutableStateFlow(ETAPA_DIVISIONES)

    /**
     * Preferencias funcionales. Se guardan en disco, pero el archivo en sí no se
     * observa: todo cambio propio pasa por [refrescarAjustes].
     */
    private val ajustes = MutableStateFlow(leerAjustes())

    /** Señal de satélites que informa el seguimiento. */
    val senal: StateFlow<SenalSatelites> = EstadoSeguimiento.senal

    /** Última posición guardada en las preferencias; no consulta el GPS. */
    val ultimaPosicionConocida = preferencias.ultimaPosicion

    /** El GPS se considera frío si pasó demasiado desde el último enganche. */
    val gpsFrio: Boolean
        get() = System.currentTimeMillis() - preferencias.ultimoEngancheMs > HORARIO_SATELITES_MS

    /**
     * Pasa a `true` cuando los puntos y los mapas terminaron de cargarse.
     */
    private val _mapaListoParaSeguir = MutableStateFlow(false)
    val mapaListoParaSeguir: StateFlow<Boolean> = _mapaListoParaSeguir.asStateFlow()

    /**
     * The typed overloads of kotlinx `combine` take at most five flows, so the sources are grouped
     * by combinarUbicacionEstado, combinarDestinoYCarga and combinarAlertaYResto, and
     * construirEstadoPantalla reads them back. WhileSubscribed(5_000) stops the upstream five
     * seconds after the last collector leaves. Code that reads `estado.value` gets the last
     * combined value, or the empty EstadoPantalla() before the first collection.
     */
    val estado: StateFlow<EstadoPantalla> = combine(
        combine(
            EstadoSeguimiento.ubicacion,
            EstadoSeguimiento.activo,
            EstadoSeguimiento.cargandoMapa,
        ) { ubicacion, activo, cargandoMapa ->
            combinarUbicacionEstado(ubicacion, activo, cargandoMapa)
        },
        repositorioPuntos.puntos,
        comunas,
        ajustes,
        combine(alertaVisible, objetivoId, mapaBase, limitesRegionales, combine(alejandose, seguimientoDestino, cargandoPropio, etapaCarga) { alejandose, destinoVigente, cargandoPropio, etapaCarga ->
            combinarDestinoYCarga(alejandose, destinoVigente, cargandoPropio, etapaCarga)
        }) { alertaVisible, objetivoId, mapaBase, limitesRegionales, cola ->
            combinarAlertaYResto(alertaVisible, objetivoId, mapaBase, limitesRegionales, cola)
        },
    ) { arranque, puntos, comunas, ajustes, resto ->
        construirEstadoPantalla(arranque, puntos, comunas, ajustes, resto)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        EstadoPantalla(),
    )

    init {
        // The two loads run in sequence. `_mapaListoParaSeguir` turns true only after both have
        // returned.
        viewModelScope.launch {
            // Primero los puntos, después los mapas.
            repositorioPuntos.cargar()
            cargarMapas()
            _mapaListoParaSeguir.value = true
        }

        // La proximidad no es un estado, es un suceso: cada aviso levanta la
        // banda y arma su descarte (o la renueva, si hay varios tirando).
        viewModelScope.launch {
            EstadoSeguimiento.alertas.collect(AlertaCollector(this@MapaViewModel))
        }
        // Each of these collectors suspends for as long as the ViewModel lives, so each needs its
        // own coroutine.
        viewModelScope.launch {
            seguirTendenciaDelLimite()
        }

        viewModelScope.launch {
            seguirElCallejeroDeLaZona()
        }

        // El destino escucha el mismo flujo de ubicaciones que el servicio.
        viewModelScope.launch {
            seguirElDestino()
        }
    }

    /**
     * This runs during property initialization for `ajustes`, so `preferencias` must stay declared
     * above it.
     */
    private fun leerAjustes() = Ajustes(
        preferencias.icono,
        preferencias.umbralM,
        preferencias.avisosActivos,
        preferencias.estadisticasActivas,
        preferencias.modoAvion,
        preferencias.mostrarNombres,
        preferencias.segundoPlanoActivo,
        preferencias.destino,
    )

    // ── Alertas ────────────────────────────────────────────────────────

    private var borradoDeAlerta: Job? = null

    /** Levanta un aviso y arma su descarte. Un aviso que cae no espera a que
     *  el anterior termine de irse: se reemplaza y el reloj vuelve a correr,
     *  o el temporizador viejo vaciaría la bandera nueva antes de tiempo. */
    internal fun mostrarAlerta(alerta: Alerta) {
        alertaVisible.value = alerta
        borradoDeAlerta?.cancel()
        borradoDeAlerta = viewModelScope.launch {
            delay(DURACION_AVISO_MS)
            // Solo borra si sigue siendo este aviso: uno más nuevo ya armó el suyo.
            if (alertaVisible.value === alerta) alertaVisible.value = null
        }
    }

    // ── Tendencia del umbral ──────────────────────────────────────────

    /**
     * Sigue si la distancia al límite crece o decrece a lo largo de las
     * últimas lecturas.
     */
    private suspend fun seguirTendenciaDelLimite() {
        EstadoSeguimiento.ubicacion.collect(SeguirTendenciaDelLimiteCollector(ArrayDeque(), this))
    }

    // ── Mapa de fondo ─────────────────────────────────────────────────

    /**
     * Refresca el callejero cada vez que llega una ubicación.
     */
    private suspend fun seguirElCallejeroDeLaZona() {
        EstadoSeguimiento.ubicacion.collect { refrescarCallejero() }
    }

    private fun refrescarCallejero() {
        // The map being explored takes precedence over the current one. If neither exists, the
        // current value is left untouched.
        val nuevo = MapaBase.enExploracion ?: MapaBase.actual ?: return
        // The value is replaced only with a different object, which avoids a redundant assignment
        // on every location.
        if (nuevo !== mapaBase.value) mapaBase.value = nuevo
    }

    /** Pide explorar el callejero alrededor de [centro]. */
    fun explorarAlrededorDe(centro: Coordenada?) {
        centro ?: return
        viewModelScope.launch {
            // Un fallo de la exploración no corta el refresco.
            runCatching {
                MapaBase.explorar(
                    getApplication(),
                    centro.latitud, centro.longitud,
                )
            }
            refrescarCallejero()
        }
    }

    // ── Destino ───────────────────────────────────────────────────────

    private suspend fun seguirElDestino() {
        combine(EstadoSeguimiento.ubicacion, DestinoFlow(ajustes)) { ubicacion, destino -> posicionDestino(ubicacion, destino) }
            .collect(SeguirElDestinoCollector(
                Ref.ObjectRef(), this, Ref.DoubleRef().apply { element = Double.MAX_VALUE },
                Ref.BooleanRef(), Ref.BooleanRef(),
            ))
    }

    /**
     * `Ajustes` is a data class, so writing back equal settings causes no emission.
     */
    private fun refrescarAjustes() { ajustes.value = leerAjustes() }

    // ── Cobertura y búsqueda ──────────────────────────────────────────

    private var buscadorGuardado: Buscador? = null
    /** Identidades de las listas con las que se armó [buscadorGuardado]:
     *  cambian exactamente cuando cambian los mapas. */
    private var claveBuscador: Pair<Int, Int>? = null

    /** Perezoso y regenerado solo si cambia el mapa o las comunas en memoria. */
    private fun buscador(): Buscador {
        val e = estado.value
        // The key is the identity of the two objects, not their contents. The search index is
        // rebuilt only when `comunas` or `mapaBase` is assigned a different instance, never when
        // an equal list is assigned again.
        val clave = System.identityHashCode(e.comunas) to System.identityHashCode(e.mapaBase)
        if (buscadorGuardado == null || claveBuscador != clave) {
            buscadorGuardado = Buscador(e.mapaBase, e.comunas)
            claveBuscador = clave
        }
        return buscadorGuardado!!
    }

    suspend fun buscarLugares(consulta: String): List<Lugar> = withContext(Dispatchers.Default) {
        val u = estado.value.ubicacion?.posicion
        buscador().buscar(consulta, if (u != null) Coordenada(u.latitud, u.longitud) else null)
    }

    fun guardarLugar(nombre: String, nota: String, latitud: Double, longitud: Double) {
        // The state is captured before launching, so the default name counts the points at the
        // time of the call. With 3 points saved, the name is "Punto 4".
        val e = estado.value
        viewModelScope.launch {
            // Looking up the division is geometric work, so it runs on the default dispatcher.
            val comunaLugar = withContext(Dispatchers.Default) { divisionEn(latitud, longitud) }
            repositorioPuntos.agregar(
                PuntoGuardado(
                    id = System.currentTimeMillis(),
                    nombre = nombre.ifBlank { "Punto ${e.puntos.size + 1}" },
                    nota = nota,
                    latitud = latitud,
                    longitud = longitud,
                    comuna = comunaLugar?.nombre ?: "Sin comuna",
                    provincia = comunaLugar?.provincia ?: "—",
                    region = comunaLugar?.region ?: "—",
                    momento = System.currentTimeMillis(),
                )
            )
        }
    }

    /** Comuna que contiene el punto; si ninguna lo contiene, la primera que lo toca. */
    internal suspend fun divisionEn(latitud: Double, longitud: Double): Comuna? {
        val mapa = RepositorioComunas.obtener(getApplication())
        // JTS coordinates are (x, y), so longitude goes first.
        val punto = GeometryFactory().createPoint(Coordinate(longitud, latitud))
        val busqueda = punto.envelopeInternal
        val candidatas = mapa.candidatas(busqueda)
        // `contains` is false for a point on a boundary. The `intersects` fallback catches points
        // lying exactly on a border between divisions.
        return candidatas.firstOrNull { it.preparada.contains(punto) }
            ?: candidatas.firstOrNull { it.preparada.intersects(punto) }
    }

    // ── Ajustes ───────────────────────────────────────────────────────

    fun detenerSeguimiento() = ServicioUbicacion.detener(getApplication())

    fun alternarSegundoPlano(activo: Boolean) {
        preferencias.segundoPlanoActivo = activo
        refrescarAjustes()
        // The service is restarted only when it is already tracking, so it picks up the new mode.
        if (estado.value.siguiendo) ServicioUbicacion.iniciar(getApplication())
    }
    fun elegirIcono(icono: IconoUsuario) { preferencias.icono = icono; refrescarAjustes() }

    fun cambiarUmbral(metros: Double) { preferencias.umbralM = metros; refrescarAjustes() }
    fun alternarAvisos(activos: Boolean) { preferencias.avisosActivos = activos; refrescarAjustes() }
    fun alternarEstadisticas(activas: Boolean) { preferencias.estadisticasActivas = activas; refrescarAjustes() }

    fun marcarDestino(punto: Coordenada, nombre: String, radioM: Double) {
        val nombreNormalizado = nombre.ifBlank { "Punto marcado" }
        preferencias.destino = Destino(nombreNormalizado, punto.latitud, punto.longitud, radioM)
        refrescarAjustes()
    }
    fun cambiarRadioDestino(radioM: Double) {
        // With no destination set, the call does nothing.
        val actual = preferencias.destino ?: return
        preferencias.destino = actual.copy(radioAvisoM = radioM)
        refrescarAjustes()
    }
    fun quitarDestino() { preferencias.destino = null; refrescarAjustes() }

    fun alternarNombres(mostrar: Boolean) { preferencias.mostrarNombres = mostrar; refrescarAjustes() }

    fun alternarModoAvion(activo: Boolean) {
        preferencias.modoAvion = activo
        refrescarAjustes()
        // Con el seguimiento en marcha, el servicio se reinicia con el nuevo modo.
        if (estado.value.siguiendo) ServicioUbicacion.iniciar(getApplication())
    }

    /** Carga de las divisiones, el callejero y los contornos. Se puede
     *  reinvocar sin reiniciar la app. */
    private suspend fun cargarMapas() {
        cargandoPropio.value = true
        etapaCarga.value = ETAPA_DIVISIONES
        val mapa = RepositorioComunas.obtener(getApplication())
        comunas.value = mapa.comunas
        // The loading indicator drops as soon as the divisions are in. Streets and outlines then
        // load with only the stage text showing, and an empty stage marks the end.
        cargandoPropio.value = false

        etapaCarga.value = ETAPA_CALLES
        val u = estado.value.ubicacion?.posicion
        // With no current fix, the base map is centred on the last position saved in preferences.
        val centro = u?.let { Coordenada(it.latitud, it.longitud) } ?: preferencias.ultimaPosicion
        mapaBase.value = MapaBase.obtener(getApplication(), centro)
        etapaCarga.value = ETAPA_CONTORNOS
        limitesRegionales.value = LimitesRegionales.calcularConCuidado(comunas.value)
        etapaCarga.value = ""
    }

    /** Suelta los mapas en memoria antes de volver a cargarlos. */
    fun recargarMapas() {
        viewModelScope.launch {
            cargandoPropio.value = true
            etapaCarga.value = ETAPA_SOLTANDO
            // The in-memory references and the cached search index are dropped before the
            // repositories are invalidated, so the old maps are no longer reachable when they
            // reload. `System.gc()` is only a request.
            comunas.value = emptyList()
            mapaBase.value = null
            limitesRegionales.value = LimitesMapa()
            buscadorGuardado = null
            claveBuscador = null
            RepositorioComunas.invalidar()
            MapaBase.invalidar()
            System.gc()
            cargarMapas()
        }
    }

    fun iniciarSeguimiento() = ServicioUbicacion.iniciar(getApplication())

    /** Vuelve a iniciar el servicio si el seguimiento estaba activado en las
     *  preferencias y no está corriendo. */
    fun reanudarSiCorresponde() {
        // The service is started only when the preference says tracking was on and it is not
        // already running.
        if (!preferencias.seguimientoActivo || EstadoSeguimiento.activo.value) return
        ServicioUbicacion.iniciar(getApplication())
    }
    fun descartarAlerta() { alertaVisible.value = null }

    /** Guarda la ubicación actual como punto. */
    fun guardarUbicacionActual(nombre: String, nota: String): Boolean {
        val ubicacionActual = estado.value.ubicacion ?: return false
        val punto = PuntoGuardado(
            id = System.currentTimeMillis(),
            nombre = nombre.ifBlank { "Punto ${estado.value.puntos.size + 1}" },
            nota = nota,
            latitud = ubicacionActual.posicion.latitud,
            longitud = ubicacionActual.posicion.longitud,
            comuna       = ubicacionActual.nombreComuna,
            provincia    = ubicacionActual.provincia,
            region       = ubicacionActual.region,
            momento      = System.currentTimeMillis(),
        )
        viewModelScope.launch { repositorioPuntos.agregar(punto) }
        return true
    }

    fun eliminarPunto(id: Long) {
        // The objective resolves to null once the point leaves the list. Clearing the id also
        // keeps it from matching anything later.
        if (objetivoId.value == id) objetivoId.value = null
        viewModelScope.launch { repositorioPuntos.eliminar(id) }
    }

    fun editarPunto(id: Long, nombre: String, nota: String) {
        viewModelScope.launch { repositorioPuntos.renombrar(id, nombre, nota) }
    }

    fun alternarObjetivo(id: Long) {
        // Selecting the current objective again clears it.
        objetivoId.value = if (objetivoId.value == id) null else id
    }

    fun contenidoExportable(): String = repositorioPuntos.exportarGeoJson()

    /**
     * Marca el punto como objetivo y como destino con radio de vuelta.
     */
    fun guiarDeVueltaA(punto: PuntoGuardado) {
        // The objective and the destination are set together. `dejarDeGuiar` relies on this to
        // recognise the destination it set.
        objetivoId.value = punto.id
        preferencias.destino = Destino(
            nombre  = punto.nombre,
            latitud = punto.latitud,
            longitud = punto.longitud,
            radioAvisoM = RADIO_VUELTA_M,
        )
        refrescarAjustes()
    }

    /** Deja de guiar hacia el objetivo. */
    fun dejarDeGuiar() {
        // Solo se quita el destino si es el mismo que se está guiando de vuelta:
        // si el usuario marcó otro punto mientras tanto, no hay por qué tirarlo.
        val punto = estado.value.objetivo
        val destinoActual = preferencias.destino
        // A tolerance of 0.0005° is about 55 m in latitude, and less in longitude away from the
        // equator.
        if (punto != null && destinoActual != null &&
            kotlin.math.abs(destinoActual.latitud - punto.latitud) < 0.0005 &&
            kotlin.math.abs(destinoActual.longitud - punto.longitud) < 0.0005) {
            preferencias.destino = null
        }
        objetivoId.value = null
        refrescarAjustes()
    }

    internal data class Ajustes(
        val icono: IconoUsuario,
        val umbralM: Double,
        val avisosActivos: Boolean,
        val estadisticasActivas: Boolean,
        val modoAvion: Boolean,
        val mostrarNombres: Boolean,
        val segundoPlanoActivo: Boolean,
        val destino: Destino?,
    )

    private companion object {
        /**
         * Thirty seconds.
         */
        const val DURACION_AVISO_MS = 30_000L

        const val ETAPA_CALLES = "Trayendo calles y localidades"
        const val ETAPA_CONTORNOS = "Preparando los contornos de región"
        const val ETAPA_DIVISIONES = "Leyendo las divisiones descargadas"
        const val ETAPA_SOLTANDO = "Soltando los mapas anteriores"

        /** Tiempo sin enganche tras el cual el GPS se considera frío. */
        const val HORARIO_SATELITES_MS = 14_400_000L

        /** Radio del destino al guiarse de vuelta a un punto. */
        const val RADIO_VUELTA_M = 300.0
    }
}
