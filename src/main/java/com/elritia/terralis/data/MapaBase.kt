package com.elritia.terralis.data

import android.content.Context
import android.util.Log
import com.elritia.terralis.domain.Coordenada
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.locationtech.jts.geom.Envelope

/**
 * Mapa base vectorial: capas de elementos leídas de «mundo.bin» y
 * «mapa_base.bin» en assets/ y del «mapa_base.bin» de cada paquete instalado.
 *
 * La carga es perezosa y la instancia queda en memoria para las lecturas
 * siguientes. Si no se pudo leer nada, [actual] queda en null.
 */
class MapaBase private constructor(
    /** Capas por nombre, en el orden en que se leyeron. */
    val capas: Map<String, CapaMapa>,
    /** Paquetes instalados cuyo callejero está cargado. */
    val zonasCargadas: Set<String>,
    /** True si TODOS los paquetes instalados están cargados. */
    private val completo: Boolean,
    /** Ventana a la que se acotaron las capas al leer, o null si se leyó
     *  todo entero. */
    private val ventana: Envelope?,
    /** Códigos de país de los paquetes completos instalados. */
    val paisesCompletos: Set<String>,
) {
    /**
     * This is summed again on every access.
     */
    val totalElementos: Int get() = capas.values.sumOf { it.elementos.size }

    fun capa(nombre: String): CapaMapa? = capas[nombre]

    /**
     * ¿Hay una zona con dato que esta posición atraviesa y cuyo callejero falta
     * por leer? Lo usan [asegurarZona] y [explorar].
     */
    fun faltaLaZonaDe(latitud: Double, longitud: Double, ambitos: Map<String, Envelope>): Boolean {
        // Fuera de la parte cómoda de la ventana acotada, cualquier zona con
        // dato que contenga la posición pide volver a leer.
        ventana?.let {
            // This shrinks a copy of the window by 0.5° on each side, leaving a 2° box around the
            // centre. Example: longitude -4.5 to -1.5 becomes -4.0 to -2.0.
            val comoda = Envelope(it).apply { expandBy(-HOLGURA_VENTANA_GRADOS) }
            if (!comoda.contains(longitud, latitud) &&
                ambitos.values.any { a -> a.contains(longitud, latitud) }
            ) return true
        }
        // Con todos los paquetes cargados no falta nada.
        if (completo) return false
        return ambitos.any { (codigo, area) ->
            codigo !in zonasCargadas && area.contains(longitud, latitud)
        }
    }

    companion object {
        const val ARCHIVO_ASSET = "mapa_base.bin"
        private const val TAG = "MapaBase"

        /** Bytes en disco de paquetes que se leen como máximo en el mapa normal. */
        private const val PRESUPUESTO_BYTES = 26L shl 20
        // Desde este peso un paquete se lee acotado a la ventana.
        private const val ACOTAR_DESDE_BYTES = 8L shl 20
        /** Radio (grados) de la ventana de lectura alrededor de la posición. */
        private const val VENTANA_GRADOS = 1.5
        /** Holgura bajo la ventana para no repedirla al vaivén de la posición. */
        private const val HOLGURA_VENTANA_GRADOS = 0.5

        const val ARCHIVO_MUNDO = "mundo.bin"
        /** Callejero principal cargado. */
        @Volatile
        internal var instancia: MapaBase? = null
        internal val candado = Mutex()
        /** Sufijo del nombre de los paquetes de país completo. */
        private const val SUFIJO_COMPLETO = "completo"

        // Capas que se acotan a la ventana, con el límite que se pasa a
        // cabeEnUnPunto.
        private val CAPAS_ACOTADAS = mapOf(
            "calle" to Int.MAX_VALUE,
            "terciaria" to Int.MAX_VALUE,
            "agua" to 400,
            "canal" to Int.MAX_VALUE,
        )
        /** Capas que la exploración no acota. */
        private val CAPAS_LIGERAS = setOf(
            "ciudad", "pueblo", "aldea", "autopista", "primaria",
        )

        /** Callejero cargado ahora mismo, o null si todavía no se leyó (o no
         *  hay nada que leer, o la lectura falló). */
        val actual: MapaBase? get() = instancia

        suspend fun obtener(context: Context, referencia: Coordenada? = null): MapaBase? {
            // This fast path takes no lock. The second check under `candado` stops two callers
            // from loading at once.
            instancia?.let { return it }
            return withContext(Dispatchers.IO) {
                candado.withLock {
                    instancia?.let { return@withLock it }
                    cargar(context.applicationContext, referencia)?.also { instancia = it }
                }
            }
        }

        suspend fun asegurarZona(context: Context, latitud: Double, longitud: Double): Boolean {
            // With no main map there is nothing to extend, so no load is triggered here.
            val viva = instancia ?: return false
            val repo = RepositorioComunas.obtener(context)
            if (!viva.faltaLaZonaDe(latitud, longitud, repo.ambitos)) return false
            return withContext(Dispatchers.IO) {
                candado.withLock {
                    // Otra corrida pudo cargar la zona mientras esta esperaba
                    // el candado.
                    val ahora = instancia
                    if (ahora != null && !ahora.faltaLaZonaDe(latitud, longitud, repo.ambitos)) {
                        return@withLock false
                    }
                    // Liberar el mapa viejo ANTES de releer el disco.
                    instancia = null
                    val nueva = cargar(context.applicationContext, Coordenada(latitud, longitud))
                    // If `cargar` returns null, the main map stays null, yet the method still
                    // reports true.
                    instancia = nueva
                    Log.i(TAG, "Callejero recargado alrededor de $latitud, $longitud")
                    true
                }
            }
        }

        /** Suelta los callejeros en memoria. */
        fun invalidar() {
            instancia = null
            exploracion = null
        }

        /** Callejero de exploración, aparte del principal; null si no hay. */
        @Volatile
        internal var exploracion: MapaBase? = null
            private set

        /** Exploración ya cargada, sin volver al disco. */
        val enExploracion: MapaBase? get() = exploracion

        /**
         * Carga el callejero alrededor de una posición en un compartimento
         * aparte del principal, que [asegurarZona] en cambio reemplaza.
         */
        suspend fun explorar(context: Context, latitud: Double, longitud: Double): MapaBase? {
            val principal = instancia ?: return null
            val repo = RepositorioComunas.obtener(context)
            val hayPaquete = repo.ambitos.values.any { it.contains(longitud, latitud) }
            // Exploration happens only where some package covers the position and the main map
            // lacks it. Otherwise the old exploration map is dropped.
            if (!hayPaquete || !principal.faltaLaZonaDe(latitud, longitud, repo.ambitos)) {
                exploracion = null
                return null
            }
            // An exploration map that already covers the position is reused without taking the
            // lock or going to the disk.
            exploracion?.let {
                if (!it.faltaLaZonaDe(latitud, longitud, repo.ambitos)) return it
            }
            return withContext(Dispatchers.IO) {
                candado.withLock {
                    exploracion?.let {
                        if (!it.faltaLaZonaDe(latitud, longitud, repo.ambitos)) return@withLock it
                    }
                    exploracion = null
                    val nueva = cargar(context.applicationContext, Coordenada(latitud, longitud), soloAlrededor = true)
                    exploracion = nueva
                    Log.i(TAG, "Callejero de exploración alrededor de $latitud, $longitud")
                    nueva
                }
            }
        }

        private suspend fun cargar(
            context: Context,
            referenciaInicial: Coordenada?,
            soloAlrededor: Boolean = false,
        ): MapaBase? {
            var referencia = referenciaInicial
            val t0 = System.currentTimeMillis()
            val capas = LinkedHashMap<String, MutableList<ElementoMapa>>()
            val tipos = HashMap<String, Int>()
            var algunoLeido = false

            fun leer(origen: String, abrir: () -> InputStream, ventana: Envelope?): Boolean =
                try {
                    abrir().use { entrada ->
                        leerArchivo(entrada) { capa, tipo, elemento ->
                            // Límite para cabeEnUnPunto según la capa; null si
                            // la capa no se acota.
                            val limite = when {
                                ventana == null -> null
                                soloAlrededor && capa !in CAPAS_LIGERAS -> CAPAS_ACOTADAS[capa] ?: Int.MAX_VALUE
                                soloAlrededor -> null
                                else -> CAPAS_ACOTADAS[capa]
                            }
                            // An element is dropped only when its layer has a limit, it lies
                            // outside the window, and it fits in a point under that limit.
                            // `ventana!!` cannot fail, because `limite` is null whenever `ventana`
                            // is null.
                            val sobra = limite != null &&
                                !elemento.visibleEn(ventana!!) && elemento.cabeEnUnPunto(limite)
                            if (!sobra) {
                                capas.getOrPut(capa) { ArrayList() }.add(elemento)
                                // If several sources give different types for the same layer, the
                                // last one read wins.
                                tipos[capa] = tipo
                            }
                        }
                    }
                    true
                } catch (e: OutOfMemoryError) {
                    Log.e(TAG, "Sin memoria leyendo $origen; se sigue con lo que hay")
                    false
                } catch (e: Exception) {
                    Log.w(TAG, "Mapa de $origen ilegible: ${e.message}")
                    false
                }

            // Assets embebidos, leídos enteros.
            if (leer(ARCHIVO_MUNDO, { context.assets.open(ARCHIVO_MUNDO) }, null)) algunoLeido = true
            if (leer(ARCHIVO_ASSET, { context.assets.open(ARCHIVO_ASSET) }, null)) algunoLeido = true

            val instaladas = Almacen.instaladas(context)
            // Si no se pueden leer los ámbitos, se sigue sin ellos.
            val ambitos = try {
                RepositorioComunas.obtener(context).ambitos
            } catch (e: Throwable) { emptyMap() }
            // Paquetes del más cercano a la referencia al más lejano.
            val orden = instaladas.sortedBy { distanciaA(ambitos[it.name], referencia) }
            // Sin referencia, la ventana se centra en el primer paquete.
            if (referencia == null) {
                ambitos[orden.firstOrNull()?.name]?.let {
                    referencia = Coordenada(
                        latitud = (it.minY + it.maxY) / 2,
                        longitud = (it.minX + it.maxX) / 2,
                    )
                }
            }
            // The window is a 3° by 3° box. Example: a reference of (40, -3) gives longitude -4.5
            // to -1.5 and latitude 38.5 to 41.5.
            val ventana = referencia?.let {
                Envelope(
                    it.longitud - VENTANA_GRADOS, it.longitud + VENTANA_GRADOS,
                    it.latitud - VENTANA_GRADOS, it.latitud + VENTANA_GRADOS,
                )
            }

            val completos = instaladas.filter { it.name.endsWith(SUFIJO_COMPLETO) }
            val paisesCompletos = completos.map { paisDeCodigo(it.name) }.toSet()
            val zonasCargadas = LinkedHashSet<String>()
            // Bytes de paquetes ya leídos, para el presupuesto.
            var gastados = 0L
            var salteados = 0
            var acotado = false

            for (paquete in orden) {
                val archivo = File(paquete, ARCHIVO_ASSET)
                if (!archivo.exists()) {
                    // Paquete sin callejero: cuenta como cargado.
                    zonasCargadas.add(paquete.name)
                    continue
                }
                val peso = archivo.length()
                if (soloAlrededor) {
                    // La exploración solo lee los paquetes que tocan la ventana.
                    val ambito = ambitos[paquete.name]
                    val toca = ventana != null && ambito?.intersects(ventana) == true
                    if (!toca) { salteados++; continue }
                } else if (zonasCargadas.isNotEmpty() && gastados + peso > PRESUPUESTO_BYTES) {
                    salteados++
                    continue
                }

                // Los paquetes pesados, y todos en la exploración, se acotan a
                // la ventana.
                val recorte = if (!soloAlrededor && peso < ACOTAR_DESDE_BYTES) null else ventana
                if (leer(paquete.name, { FileInputStream(archivo) }, recorte)) {
                    algunoLeido = true
                    zonasCargadas.add(paquete.name)
                    // A failed read spends no budget and does not mark the zone as loaded.
                    gastados += peso
                    if (recorte != null) acotado = true
                }
            }

            // Returns null when no source could be read or every source was empty.
            if (!algunoLeido || capas.isEmpty()) return null
            val mapa = MapaBase(
                capas.mapValues { (nombre, elementos) -> CapaMapa(nombre, tipos[nombre] ?: 0, elementos) },
                zonasCargadas,
                completo = salteados == 0,
                ventana = if (acotado) ventana else null,
                paisesCompletos = paisesCompletos,
            )
            Log.i(
                TAG,
                "Mapa base: ${mapa.totalElementos} elementos de ${zonasCargadas.size} " +
                    "paquete(s), $salteados sin cargar por espacio" +
                    (if (acotado) ", calles menores acotadas a tu zona" else "") +
                    ", en ${System.currentTimeMillis() - t0} ms",
            )
            return mapa
        }

        /**
         * The distance is in degrees and is 0.0 when the reference lies inside the ambit.
         */
        internal fun distanciaA(ambito: Envelope?, referencia: Coordenada?): Double = when {
            ambito == null -> Double.MAX_VALUE
            referencia == null -> 0.0
            else -> ambito.distance(
                Envelope(
                    referencia.longitud, referencia.longitud,
                    referencia.latitud, referencia.latitud,
                )
            )
        }

        private fun leerArchivo(entrada: InputStream, alLeer: (String, Int, ElementoMapa) -> Unit) {
            val lector = Lector(entrada)
            // The header is the bytes 'M' 'A' 'P' 'A' followed by version 1. Any mismatch throws
            // from `require`, and `leer` catches that as an Exception and skips the source.
            require(lector.leerByte() == 'M'.code.toByte()) { "cabecera inválida" }
            require(lector.leerByte() == 'A'.code.toByte()) { "cabecera inválida" }
            require(lector.leerByte() == 'P'.code.toByte()) { "cabecera inválida" }
            require(lector.leerByte() == 'A'.code.toByte()) { "cabecera inválida" }
            val version = lector.leerByte().toInt()
            require(version == 1) { "versión $version no soportada" }

            // Layout: a count of layers, then for each layer its name, its type byte, a count of
            // elements, and each element's label and points.
            repeat(lector.leerVarint()) {
                val capa = lector.leerTexto()
                val tipo = lector.leerByte().toInt()
                repeat(lector.leerVarint()) {
                    val etiqueta = lector.leerTexto()
                    alLeer(capa, tipo, ElementoMapa(etiqueta, lector.leerPuntos()))
                }
            }
        }
    }

    /**
     * Decodificador de las primitivas del formato: varint base-128, puntos
     * como deltas zigzag, texto UTF-8 con largo de 2 bytes.
     *
     * Lee por bloques contra el InputStream, sin cargar el archivo entero.
     */
    class Lector(private val entrada: InputStream) {
        private val bloque = ByteArray(64 * 1024)
        private var disponibles = 0
        private var posicion = 0

        private fun siguiente(): Int {
            // Refills the block only when it is used up. If read returns -1 or 0, an EOFException
            // is thrown, so a cut-off file ends up in `leer` as unreadable.
            if (posicion >= disponibles) {
                disponibles = entrada.read(bloque)
                posicion = 0
                if (disponibles <= 0) throw EOFException("archivo cortado")
            }
            return bloque[posicion++].toInt()
        }

        fun leerByte(): Byte = siguiente().toByte()

        fun leerVarint(): Int {
            var valor = 0
            var desplazamiento = 0
            while (true) {
                val b = siguiente()
                // `siguiente` returns the byte sign-extended, so 0xAC arrives as -84. `and 0x7F`
                // still keeps the right 7 bits, and `and 0x80` still finds the continuation bit.
                // Example: 0xAC then 0x02 gives 44 or (2 shl 7) = 300.
                valor = valor or ((b and 0x7F) shl desplazamiento)
                if ((b and 0x80) == 0) return valor
                desplazamiento += 7
            }
        }

        fun leerZigzag(): Int {
            val n = leerVarint()
            // Undoes zigzag: n = 0, 1, 2, 3, 4 gives 0, -1, 1, -2, 2. For example, n = 3 gives 1
            // xor -1 = -2.
            return (n ushr 1) xor -(n and 1)
        }

        fun leerTexto(): String {
            // Largo en 2 bytes, el más significativo primero.
            val hi = siguiente() and 0xFF
            val lo = siguiente() and 0xFF
            // Example: hi = 0x01 and lo = 0x2C give 300 bytes of UTF-8.
            val largo = (hi shl 8) or lo
            if (largo == 0) return ""
            val crudo = ByteArray(largo)
            for (i in 0 until largo) crudo[i] = siguiente().toByte()
            return String(crudo, Charsets.UTF_8)
        }

        fun leerPuntos(): IntArray {
            val cantidad = leerVarint()
            // Points are flattened into pairs: longitude at even indexes and latitude at odd ones.
            val puntos = IntArray(cantidad * 2)
            var lon = 0
            var lat = 0
            for (i in 0 until cantidad) {
                // Each point is stored as a delta from the previous one. The first is relative to
                // 0, 0, so deltas (10, 5) and (-3, 2) give points (10, 5) and (7, 7).
                lon += leerZigzag()
                lat += leerZigzag()
                puntos[2 * i] = lon
                puntos[2 * i + 1] = lat
            }
            return puntos
        }
    }
}
