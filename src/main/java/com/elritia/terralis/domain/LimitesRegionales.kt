package com.elritia.terralis.domain

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.PrecisionModel
import org.locationtech.jts.geom.impl.PackedCoordinateSequenceFactory
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Calcula el contorno de cada region y las fronteras entre paises a partir de
 * las geometrias de las comunas.
 */
object LimitesRegionales {

    private const val TAG = "LimitesRegionales"

    /** Unidad de 1e-6 grados (~11 cm). */
    private const val ESCALA = 1_000_000.0
    /** Grados por casilla de ~3 km para ver si un punto queda junto a otro pais. */
    private const val CASILLA_GRADOS = 0.03
    private const val CASILLA = (CASILLA_GRADOS * ESCALA).toInt()

    /** Ancho medio minimo, en millonesimas de grado, para que un aro cerrado no sea pelusa. */
    private const val ANCHO_MINIMO = 200.0
    /** Largo minimo, en metros, de un trozo de frontera para dibujarlo. */
    private const val LARGO_MINIMO_M = 12_000.0
    private const val METROS_POR_GRADO = 111_320.0

    private val fabrica = GeometryFactory(PrecisionModel(PrecisionModel.FLOATING), 4326, PackedCoordinateSequenceFactory.DOUBLE_FACTORY)

    suspend fun calcular(comunas: List<Comuna>): LimitesMapa = withContext(Dispatchers.Default) {
        if (comunas.isEmpty()) return@withContext LimitesMapa()
        val inicio = System.currentTimeMillis()
        val regiones = mutableListOf<LimiteRegion>()
        val paises = mutableMapOf<String, MutableList<LongArray>>() // pais -> tramos de su frontera
        comunas
            .filter { it.region.isNotBlank() }
            .groupBy { it.pais to it.region }
            .forEach { (clave, deLaRegion) ->
                val (pais, region) = clave
                // Los tramos que comparten dos comunas de la region se anulan;
                // lo que queda es el borde de afuera.
                val borde = tramosSinPareja(deLaRegion.map { it.geometria })
                val cadenas = encadenar(borde)
                if (cadenas.isNotEmpty()) {
                    // The region's outer segments are kept per country. When regions are merged in
                    // fronteras, inner borders between regions cancel the same way.
                    paises.getOrPut(pais) { mutableListOf() }.add(tramosDe(cadenas))
                    comoGeometria(cadenas)?.let { contorno ->
                        val centro = contorno.centroid
                        regiones.add(LimiteRegion(region, contorno, Coordenada(centro.y, centro.x)))
                    }
                }
            }
        // Con un solo pais no hay frontera entre paises que dibujar.
        val lineasPaises = if (paises.size < 2) emptyList() else fronteras(paises)
        Log.i(TAG, "${regiones.size} regiones y ${lineasPaises.size} fronteras en ${System.currentTimeMillis() - inicio} ms")
        LimitesMapa(regiones, lineasPaises)
    }

    /**
     * Igual que [calcular], pero si falla o se queda sin memoria devuelve un mapa
     * sin contornos en vez de lanzar.
     */
    suspend fun calcularConCuidado(comunas: List<Comuna>): LimitesMapa = try {
        calcular(comunas)
    } catch (e: OutOfMemoryError) {
        Log.e(TAG, "Sin memoria para los contornos; el mapa va sin ellos")
        LimitesMapa()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "No se pudieron calcular los contornos: ${e.message}")
        LimitesMapa()
    }

    /**
     * Frontera de cada pais: los trozos de su borde que quedan junto al borde de
     * otro pais.
     */
    internal fun fronteras(tramosPorPais: Map<String, List<LongArray>>): List<LimitePais> {
        // Se juntan los tramos de todas las regiones del pais; los que comparten
        // dos regiones se anulan y queda el borde del pais.
        val cadenasPorPais = tramosPorPais.mapValues { (_, porRegion) ->
            val bolsa = Bolsa(porRegion.sumOf { it.size } / 2)
            porRegion.forEach { t -> for (i in t.indices step 2) bolsa.agregar(t[i], t[i + 1]) }
            encadenar(bolsa)
        }
        val casillasPorPais = cadenasPorPais.mapValues { (_, cadenas) ->
            HashSet<Long>().apply { cadenas.forEach { c -> c.forEach { add(casillaDe(it)) } } }
        }
        return cadenasPorPais.mapNotNull { (pais, cadenas) ->
            // Cada frontera se dibuja una vez: solo contra los paises de nombre posterior.
            val vecinos = casillasPorPais.filterKeys { it > pais }.values.toList()
            val tramos = cadenas.flatMap { trozosPegadosA(it, vecinos) }
            comoGeometria(tramos)?.let { LimitePais(pais, it) }
        }
    }

    /**
     * Los trozos de la cadena que quedan junto a otro pais, con un punto de mas a
     * cada lado; los mas cortos que [LARGO_MINIMO_M] se descartan.
     */
    private fun trozosPegadosA(cadena: LongArray, ajenas: List<Set<Long>>): List<LongArray> {
        if (ajenas.isEmpty()) return emptyList()
        val junto = BooleanArray(cadena.size) { hayOtroPaisJunto(cadena[it], ajenas) }
        val tramos = mutableListOf<LongArray>()
        var i = 0
        while (i < cadena.size) {
            if (!junto[i]) { i++; continue }
            var j = i
            while (j + 1 < cadena.size && junto[j + 1]) j++
            // Con un nodo afuera de cada lado.
            val desde = (i - 1).coerceAtLeast(0)
            val hasta = (j + 1).coerceAtMost(cadena.size - 1)
            if (hasta > desde) {
                val tramo = cadena.copyOfRange(desde, hasta + 1)
                if (largoEnMetros(tramo) >= LARGO_MINIMO_M) tramos.add(tramo)
            }
            i = j + 1
        }
        return tramos
    }

    private fun largoEnMetros(cadena: LongArray): Double {
        var largo = 0.0
        for (i in 0 until cadena.size - 1) {
            val a1 = latitudDe(cadena[i])
            val a2 = latitudDe(cadena[i + 1])
            val dn = (a2 - a1) * METROS_POR_GRADO
            // This is a flat approximation in which longitude shrinks with the cosine of the mean
            // latitude. For example, 0.1 degrees of longitude at latitude 33 is about 11,132 m ×
            // 0.839 ≈ 9,340 m.
            val de = (longitudDe(cadena[i + 1]) - longitudDe(cadena[i])) * METROS_POR_GRADO * cos(Math.toRadians((a1 + a2) / 2))
            largo += hypot(dn, de)
        }
        return largo
    }

    private fun hayOtroPaisJunto(punto: Long, ajenas: List<Set<Long>>): Boolean {
        // This must pack cells exactly as casillaDe does, or lookups miss. Checking the 3x3 block
        // means points up to about two cells (0.06 degrees) apart can count as adjacent.
        val cx = java.lang.Math.floorDiv((punto shr 32).toInt(), CASILLA).toLong()
        val cy = java.lang.Math.floorDiv(punto.toInt(), CASILLA).toLong()
        for (dx in -1..1) for (dy in -1..1) {
            val celda = ((cx + dx) shl 32) or ((cy + dy) and 0xFFFF_FFFFL)
            if (ajenas.any { celda in it }) return true
        }
        return false
    }

    /**
     * floorDiv rounds negative coordinates down. With CASILLA = 30,000, -70,510,000 goes to cell
     * -2351, not -2350, so cells do not double up around zero.
     */
    private fun casillaDe(punto: Long): Long {
        val cx = java.lang.Math.floorDiv((punto shr 32).toInt(), CASILLA).toLong()
        val cy = java.lang.Math.floorDiv(punto.toInt(), CASILLA).toLong()
        return (cx shl 32) or (cy and 0xFFFF_FFFFL)
    }

    /** Solo los tramos (empaquetados de a dos nodos) que aparecen una cantidad impar de veces. */
    internal fun tramosSinPareja(figuras: List<Geometry>): LongArray {
        // Primero se cuentan los puntos para dimensionar la bolsa.
        var puntos = 0
        figuras.forEach { figura ->
            recorrerAnillos(figura) { puntos += it.size }
        }
        val bolsa = Bolsa(puntos)
        figuras.forEach { figura ->
            recorrerAnillos(figura) { anillo ->
                var anterior = empaquetar(anillo[0])
                for (i in 1 until anillo.size) {
                    val actual = empaquetar(anillo[i])
                    bolsa.agregar(anterior, actual)
                    anterior = actual
                }
            }
        }
        return bolsa.impares()
    }

    /** Llama a [alLeer] con cada anillo, exterior e interiores, de cada poligono de la figura. */
    private inline fun recorrerAnillos(figura: Geometry, alLeer: (Array<Coordinate>) -> Unit) {
        for (i in 0 until figura.numGeometries) {
            // Parts that are not polygons, such as lines or points in a collection, contribute no
            // segments.
            val parte = figura.getGeometryN(i) as? Polygon ?: continue
            alLeer(parte.exteriorRing.coordinates)
            for (h in 0 until parte.numInteriorRing) {
                alLeer(parte.getInteriorRingN(h).coordinates)
            }
        }
    }

    /** Los tramos consecutivos de cada cadena, de a dos extremos. */
    internal fun tramosDe(cadenas: List<LongArray>): LongArray {
        var tramos = 0
        cadenas.forEach { tramos += it.size - 1 }
        val out = LongArray(tramos * 2)
        var k = 0
        cadenas.forEach { c ->
            for (i in 0 until c.size - 1) { out[k++] = c[i]; out[k++] = c[i + 1] }
        }
        return out
    }

    /**
     * Empaqueta un punto en un Long, en millonesimas de grado: la longitud en los
     * 32 bits altos y la latitud en los bajos.
     */
    private fun empaquetar(c: Coordinate): Long {
        val x = Math.round(c.x * ESCALA).toInt()
        val y = Math.round(c.y * ESCALA).toInt()
        // Masking the latitude keeps a negative value from filling the high half with sign bits.
        // For example, -33.5 becomes -33,500,000 in the low 32 bits only.
        return (x.toLong() shl 32) or (y.toLong() and 0xFFFF_FFFFL)
    }

    private fun longitudDe(punto: Long): Double = (punto shr 32).toInt() / ESCALA
    private fun latitudDe(punto: Long): Double = punto.toInt() / ESCALA

    private fun encadenar(tramos: LongArray): List<LongArray> {
        val n = tramos.size / 2
        if (n == 0) return emptyList()
        // Extremo -> indices de tramos que tocan ese extremo.
        val porExtremo = HashMap<Long, MutableList<Int>>(n * 2)
        for (i in 0 until n) {
            porExtremo.getOrPut(tramos[i * 2]) { ArrayList(2) }.add(i)
            porExtremo.getOrPut(tramos[i * 2 + 1]) { ArrayList(2) }.add(i)
        }
        val usado = BooleanArray(n)
        val cadenas = ArrayList<LongArray>()

        fun otroExtremo(tramo: Int, extremo: Long) =
            if (tramos[tramo * 2] == extremo) tramos[tramo * 2 + 1] else tramos[tramo * 2]

        fun libreEn(punto: Long): Int =
            porExtremo[punto]?.firstOrNull { !usado[it] } ?: -1

        // At a node touched by more than two free segments, the first unused one is taken. The
        // rest start later chains, so one outline can come out split into several chains.
        for (semilla in 0 until n) {
            if (usado[semilla]) continue
            usado[semilla] = true
            val camino = ArrayDeque<Long>()
            camino.addLast(tramos[semilla * 2])
            camino.addLast(tramos[semilla * 2 + 1])
            // Crecer por un extremo...
            var hacia = camino.last()
            while (true) {
                val sig = libreEn(hacia)
                if (sig < 0) break
                usado[sig] = true
                val otro = otroExtremo(sig, hacia)
                camino.addLast(otro)
                hacia = otro
                // Reaching the start point means the ring is closed. Growing the other end is then
                // skipped by the check below.
                if (otro == camino.first()) break // cerro el anillo
            }
            // ...y por el otro (si no cerro).
            if (camino.first() != camino.last()) {
                var desde = camino.first()
                while (true) {
                    val sig = libreEn(desde)
                    if (sig < 0) break
                    usado[sig] = true
                    val otro = otroExtremo(sig, desde)
                    camino.addFirst(otro)
                    desde = otro
                    if (otro == camino.last()) break
                }
            }
            val cadena = camino.toLongArray()
            if (!esPelusa(cadena)) cadenas.add(cadena)
        }
        return cadenas
    }

    /**
     * Un aro cerrado cuyo ancho medio (area sobre perimetro) no alcanza
     * [ANCHO_MINIMO] millonesimas de grado: se descarta.
     */
    private fun esPelusa(cadena: LongArray): Boolean {
        // Open chains and chains shorter than four points are never discarded here.
        if (cadena.size < 4 || cadena.first() != cadena.last()) return false // no es un aro
        val ox = longitudDe(cadena[0]); val oy = latitudDe(cadena[0])
        var areaX2 = 0.0; var perimetro = 0.0
        for (i in 0 until cadena.size - 1) {
            // Working relative to the first point keeps the shoelace products small and limits
            // cancellation error.
            val ax = longitudDe(cadena[i]) - ox;     val ay = latitudDe(cadena[i]) - oy
            val bx = longitudDe(cadena[i + 1]) - ox; val by = latitudDe(cadena[i + 1]) - oy
            areaX2 += ax * by - bx * ay
            perimetro += hypot(bx - ax, by - ay)
        }
        if (perimetro <= 0.0) return true
        // Twice the area over the perimeter is close to the width of a thin strip. For example, a
        // 0.01 × 0.0001 degree sliver gives 2e-6 / 0.0202 ≈ 99 millionths, which is below 200, so
        // it is dropped.
        return abs(areaX2) / perimetro * ESCALA < ANCHO_MINIMO
    }

    private fun encadenar(bolsa: Bolsa): List<LongArray> = encadenar(bolsa.impares())

    /** Tabla hash abierta que cuenta cuantas veces aparece cada tramo, sin importar su sentido. */
    private class Bolsa(esperados: Int) {
        private val capacidad = capacidadPara(esperados)
        private val mascara = capacidad - 1
        private val extremoA = LongArray(capacidad)
        private val extremoB = LongArray(capacidad)
        private val veces = IntArray(capacidad)

        // Ordering the endpoints makes A-B and B-A the same key, so an edge walked in opposite
        // directions by two neighbouring polygons lands in one slot. Its count becomes even and
        // impares drops it.
        fun agregar(uno: Long, otro: Long) {
            if (uno == otro) return // tramo de largo cero
            val a = if (uno < otro) uno else otro
            val b = if (uno < otro) otro else uno
            var i = indiceDe(a, b)
            while (true) {
                // A zero count marks an empty slot. Counts only grow, so probe chains are never
                // broken by a removed entry.
                if (veces[i] == 0) {
                    extremoA[i] = a; extremoB[i] = b; veces[i] = 1
                    return
                }
                if (extremoA[i] == a && extremoB[i] == b) {
                    veces[i]++
                    return
                }
                i = (i + 1) and mascara
            }
        }

        fun impares(): LongArray {
            var n = 0
            for (i in 0 until capacidad) if (veces[i] % 2 == 1) n++
            val out = LongArray(n * 2)
            var k = 0
            for (i in 0 until capacidad) if (veces[i] % 2 == 1) {
                out[k++] = extremoA[i]; out[k++] = extremoB[i]
            }
            return out
        }

        // Both endpoints feed the hash, so segments that share one endpoint still spread across
        // the table.
        private fun indiceDe(a: Long, b: Long): Int {
            var h = a * -7046029254386353131L
            h = h xor (h ushr 32)
            h += b * -4658895280553007687L
            h = h xor (h ushr 29)
            return (h and mascara.toLong()).toInt()
        }

        private companion object {
            /**
             * The capacity is a power of two so that mascara can replace a modulo. It is at least
             * twice the expected entries to keep linear probes short, capped at 2^26 slots.
             */
            fun capacidadPara(esperados: Int): Int {
                var c = 16
                val objetivo = esperados * 2L // holgura para la sonda lineal
                while (c < objetivo && c < (1 shl 26)) c = c shl 1 // tope: 2^26
                return c
            }
        }
    }

    /** Junta las cadenas de dos o mas puntos en una MultiLineString; null si no queda ninguna. */
    internal fun comoGeometria(cadenas: List<LongArray>): Geometry? {
        val lineas = cadenas.mapNotNull { c ->
            if (c.size < 2) null
            else {
                val xy = DoubleArray(c.size * 2)
                c.forEachIndexed { i, punto ->
                    xy[i * 2]     = longitudDe(punto)
                    xy[i * 2 + 1] = latitudDe(punto)
                }
                fabrica.createLineString(PackedCoordinateSequenceFactory.DOUBLE_FACTORY.create(xy, 2))
            }
        }
        if (lineas.isEmpty()) return null
        return fabrica.createMultiLineString(lineas.toTypedArray())
    }
}
