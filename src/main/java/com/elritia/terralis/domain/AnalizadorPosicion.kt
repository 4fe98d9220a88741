package com.elritia.terralis.domain

import com.elritia.terralis.data.MapaBase
import com.elritia.terralis.data.RepositorioComunas
import kotlin.math.abs
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.PrecisionModel

/**
 * Orquesta consultas geográficas contra las comunas y produce una [Ubicacion]
 * por cada fix.
 *
 * En modo avión no se buscan flancos, anillo de contacto, calle ni lugar
 * cercano; la búsqueda de la comuna actual, vecinas y cruce adelante sigue.
 */
class AnalizadorPosicion(
    private val repositorio: RepositorioComunas,
    private val mapaBase: MapaBase? = null,
    var modoAvion: Boolean = false
) {

    /**
     * SRID 4326 with floating precision, so coordinates are plain degrees.
     */
    private val fabrica = GeometryFactory(PrecisionModel(PrecisionModel.FLOATING), 4326)

    // Comuna anterior y momento en que se cruzó la actual: solo se anota el
    // cruce en movimiento (no se presume cruce al abrir).
    private var comunaPrevia: String? = null
    private var momentoDelCruce: Long? = null

    // Estabilizador del cruce adelante entre fixes.
    private val estabilizador = EstabilizadorCruce()

    /**
     * Order matters: the crossing is recorded before its age is read, so a crossing on this fix
     * reports an age of 0.
     */
    fun analizar(posicion: Posicion): Ubicacion {
        // JTS coordinates are (x, y) = (longitude, latitude).
        val punto = fabrica.createPoint(Coordinate(posicion.longitud, posicion.latitud))

        // Comuna exacta donde se encuentra el fix
        val comunaActual = comunaQueContiene(punto)

        // Punto más cercano del borde de la comuna actual y su distancia real en metros
        val puntoBorde = comunaActual?.let { puntoMasCercanoDelBorde(punto, it) }
        // Measured geodesically in metres, because a JTS distance would be in degrees.
        val distanciaBorde = puntoBorde?.let {
            Geodesia.distanciaM(posicion.latitud, posicion.longitud, it.latitud, it.longitud)
        }

        // Comunas vecinas dentro del radio de búsqueda (metros, no grados)
        val vecinas = vecinasDentroDe(punto, posicion, RADIO_VECINAS_M, excluir = comunaActual)

        // A missing speed counts as stopped.
        val enMovimiento = (posicion.velocidadMs ?: 0f) >= VELOCIDAD_MINIMA_MS

        // Cerca de un borde se sondea el anillo de contacto.
        val cercaDeUnBorde = distanciaBorde != null && distanciaBorde <= RADIO_SONDEO_MAXIMO_M
        // En modo avión no se buscan flancos.
        val flancos = if (modoAvion) null to null
        else flancosSiVaParalelo(posicion, comunaActual, puntoBorde, distanciaBorde)
        val (flancoIzquierdo, flancoDerecho) = flancos

        // El margen del límite crece con la precisión reportada, acotado.
        val margenFrontera = (posicion.precisionM * 2.0)
            .coerceIn(MARGEN_LIMITE_MINIMO_M, MARGEN_LIMITE_MAXIMO_M)
        // This is false when there is no current comuna, since there is no border distance.
        val enElLimite = distanciaBorde != null && distanciaBorde <= margenFrontera

        // Para qué lado cae el borde (rumbo del vector real hacia él vs. el rumbo de
        // marcha). Solo en movimiento.
        val ladoBorde = if (enMovimiento && puntoBorde != null) {
            Geodesia.ladoDe(
                posicion.rumboGrados,
                Geodesia.rumboGrados(posicion.latitud, posicion.longitud,
                    puntoBorde.latitud, puntoBorde.longitud)
            )
        } else null

        // Cruce: se anota cuando la comuna actual cambia entre fixes.
        anotarElCruce(comunaActual, posicion, enMovimiento)

        // El cruce anticipado solo se busca fuera del límite.
        val cruceAdelante = if (!enElLimite) cruceHaciaAdelante(posicion, comunaActual) else null

        // With no current comuna and no border nearby, this is an empty list.
        val comunasAlcanzadas = if (!cercaDeUnBorde || modoAvion) {
            listOfNotNull(comunaActual)
        } else {
            enContacto(posicion, comunaActual)
        }

        // En modo avión no se leen calle ni lugar cercano.
        val calle = if (modoAvion) null else LectorEntorno.viaActual(mapaBase, posicion)
        val lugarCercano = if (modoAvion) null else LectorEntorno.lugarCercano(mapaBase, posicion)

        // El cruce adelante, estabilizado fix a fix.
        val cruceEstable = estabilizador.estabilizar(cruceAdelante, posicion)
        // El país propio se resuelve aparte.
        val paisActual = PaisDelMundo.paisEn(mapaBase, posicion.latitud, posicion.longitud)
        // Antigüedad del último cruce.
        val tiempoDesdeCruce = momentoDelCruce?.let { posicion.momento - it }

        return Ubicacion(
            posicion = posicion,
            comuna = comunaActual,
            distanciaAlBordeM = distanciaBorde,
            bordeMasCercano = puntoBorde,
            vecinasCercanas = vecinas,
            flancoIzquierdo = flancoIzquierdo,
            flancoDerecho = flancoDerecho,
            comunasEnContacto = comunasAlcanzadas,
            viaActual = calle,
            lugarCercano = lugarCercano,
            cruceAdelante = cruceEstable,
            ladoDelBorde = ladoBorde,
            paisDelMundo = paisActual,
            enElLimite = enElLimite,
            cruzasteHaceMs = tiempoDesdeCruce,
            enMovimiento = enMovimiento
        )
    }

    /**
     * Anota el cruce de comuna. Solo guarda el momento si hay una comuna previa que
     * se abandonó (no al abrir la app) y el fix está en movimiento (no se presume
     * cruce parado); si no, lo borra.
     */
    private fun anotarElCruce(comuna: Comuna?, posicion: Posicion, enMovimiento: Boolean) {
        val codigo = comuna?.codigo
        // If the comuna is unchanged, including null to null, the stored crossing time is kept, so
        // its age keeps growing from fix to fix.
        if (codigo == comunaPrevia) return
        val habiaPrevia = comunaPrevia != null
        comunaPrevia = codigo
        // Going from no comuna to one is not a crossing. Leaving a comuna for none is one, if
        // moving. A change while stopped clears the previous time.
        momentoDelCruce = if (habiaPrevia && enMovimiento) posicion.momento else null
    }

    /**
     * Primer punto sobre el rumbo de marcha donde cambia la comuna, hasta el
     * alcance calculado. Devuelve la comuna destino y la distancia real al
     * cruce, afinada por búsqueda binaria. Null si no hay rumbo, no hay
     * marcha o no sale de la actual en el alcance.
     */
    private fun cruceHaciaAdelante(posicion: Posicion, actual: Comuna?): CruceAdelante? {
        val rumbo = posicion.rumboGrados ?: return null
        val velocidad = posicion.velocidadMs ?: return null
        if (velocidad < VELOCIDAD_MINIMA_MS) return null

        // El alcance crece con la velocidad, acotado entre un mínimo y un máximo.
        val alcance = (velocidad * SEGUNDOS_DE_ANTICIPACION)
            .toDouble().coerceIn(ALCANCE_MINIMO_M, ALCANCE_MAXIMO_M)
        // For example, 10 m/s × 90 s = 900 m, raised to 1,500 m, gives steps of 62.5 m. At 400 m/s
        // the range is capped at 30,000 m, with steps of 1,250 m.
        val paso = alcance / MUESTRAS_ADELANTE
        // Starts at the fix itself, which lies in the current comuna by definition, so the first
        // interval searched keeps the invariant that lo is inside.
        var previo = 0.0
        var d = paso
        while (d <= alcance) {
            val cruzada = comunaEn(Geodesia.desplazar(posicion.latitud, posicion.longitud, rumbo, d))
            // Codes are compared null-safely, so leaving every comuna counts as a crossing with a
            // null destination. Staying outside all of them does not.
            if (cruzada?.codigo != actual?.codigo) {
                return CruceAdelante(
                    siguiente = cruzada,
                    distanciaM = afinarCruce(posicion, rumbo, previo, d, actual),
                    cambiaDePais = cruzada?.pais != actual?.pais
                )
            }
            previo = d
            d += paso
        }
        return null
    }

    /** Búsqueda binaria del metro exacto donde la comuna deja de ser [actual]. */
    private fun afinarCruce(
        posicion: Posicion,
        rumbo: Float,
        desde: Double,
        hasta: Double,
        actual: Comuna?
    ): Double {
        var lo = desde
        var hi = hasta
        // Each round halves the interval. After 6 rounds it is 1/64 of a step: 62.5 m becomes
        // about 1 m, and 1,250 m becomes about 19.5 m.
        repeat(AFINADOS) {
            val medio = (lo + hi) / 2
            val c = comunaEn(Geodesia.desplazar(posicion.latitud, posicion.longitud, rumbo, medio))
            if (c?.codigo == actual?.codigo) lo = medio else hi = medio
        }
        // Returns hi, never lo: hi always lies outside the current comuna, so the distance is an
        // upper bound. It overshoots the true crossing by at most the final interval.
        return hi
    }

    /**
     * Detecta la marcha casi paralela a un borde cercano, sin salir de la
     * comuna actual adelante ni atrás. Devuelve las comunas a izquierda y
     * derecha si son distintas; si no, un par de nulos.
     */
    private fun flancosSiVaParalelo(
        posicion: Posicion,
        actual: Comuna?,
        puntoBorde: Coordenada?,
        distanciaBorde: Double?
    ): Pair<Comuna?, Comuna?> {
        val rumbo = posicion.rumboGrados ?: return null to null

        // Sin velocidad creíble no hay rumbo de marcha que sostener.
        val velocidad = posicion.velocidadMs ?: return null to null
        if (velocidad < VELOCIDAD_MINIMA_MS) return null to null

        // Hace falta un borde cercano.
        if (puntoBorde == null || distanciaBorde == null) return null to null
        // Flanks are probed only within 200 m of a border, which matches the farthest probe
        // distance.
        if (distanciaBorde > DISTANCIA_MAXIMA_AL_BORDE_M) return null to null

        // El borde debe quedar al costado: ni de frente ni de espaldas.
        val rumboAlBorde = Geodesia.rumboGrados(
            posicion.latitud, posicion.longitud, puntoBorde.latitud, puntoBorde.longitud
        )
        val costado = abs(Geodesia.diferenciaAngular(rumbo, rumboAlBorde))
        // The border must lie between 55° and 125° off the heading, so roughly perpendicular to
        // travel.
        if (costado < ANGULO_COSTADO_MINIMO || costado > 125f) return null to null

        // Adelante y atrás debe seguir la comuna actual.
        val adelante = comunaEn(
            Geodesia.desplazar(posicion.latitud, posicion.longitud, rumbo, DISTANCIA_ADELANTE_M))
        val atras = comunaEn(
            Geodesia.desplazar(posicion.latitud, posicion.longitud, rumbo + 180f, DISTANCIA_ADELANTE_M))
        // If either end leaves the current comuna, this is a crossing rather than parallel travel,
        // so flanks are not reported.
        if (adelante?.codigo != actual?.codigo || atras?.codigo != actual?.codigo) return null to null

        // Primer sondeo, a distancia creciente, cuyos puntos a izquierda y
        // derecha caen en dos comunas distintas.
        for (distanciaSondeo in DISTANCIAS_SONDEO_M) {
            val izquierda = comunaEn(
                Geodesia.desplazar(posicion.latitud, posicion.longitud, rumbo - 90f, distanciaSondeo))
            val derecha = comunaEn(
                Geodesia.desplazar(posicion.latitud, posicion.longitud, rumbo + 90f, distanciaSondeo))
            // An unresolved side, or the same comuna on both sides, moves on to the next, farther
            // distance.
            if (izquierda == null || derecha == null || izquierda.codigo == derecha.codigo) continue
            return izquierda to derecha
        }

        return null to null
    }

    /**
     * Comunas tocadas en un anillo de sondeos alrededor de la posición, a
     * varias distancias. La propia primero, sin repetidas.
     */
    private fun enContacto(posicion: Posicion, actual: Comuna?): List<Comuna> {
        val vistas = LinkedHashMap<String, Comuna>()
        // The current comuna goes in first so it stays first. putIfAbsent keeps each comuna's
        // first appearance and drops later duplicates.
        actual?.let { vistas[it.codigo] = it }
        for (i in 0 until SONDEOS_EN_CIRCULO) {
            // Probes every 30°. With 3 distances that makes 36 lookups per fix, which is why this
            // runs only near a border.
            val rumbo = i * 360f / SONDEOS_EN_CIRCULO
            for (distancia in DISTANCIAS_SONDEO_M) {
                comunaEn(Geodesia.desplazar(posicion.latitud, posicion.longitud, rumbo, distancia))
                    ?.let { vistas.putIfAbsent(it.codigo, it) }
            }
        }
        return vistas.values.toList()
    }

    /** Comuna debajo de un punto arbitrario, no del GPS del usuario. */
    private fun comunaEn(coordenada: Coordenada): Comuna? {
        val punto = fabrica.createPoint(Coordinate(coordenada.longitud, coordenada.latitud))
        return comunaQueContiene(punto)
    }

    /**
     * Busca solo entre los candidatos del índice espacial: primero la que
     * contiene el punto y, si ninguna, la que lo toca.
     */
    private fun comunaQueContiene(punto: Point): Comuna? {
        val candidatas = repositorio.candidatas(punto.envelopeInternal)
        // A point exactly on a border is not contained by either side, so intersects catches it.
        // If several comunas match, the first candidate wins.
        return candidatas.firstOrNull { it.preparada.contains(punto) }
            ?: candidatas.firstOrNull { it.preparada.intersects(punto) }
    }

    /** Hasta [MAX_VECINAS] vecinas a distancia real no mayor que [radioM], de más a menos cercana. */
    private fun vecinasDentroDe(
        punto: Point,
        posicion: Posicion,
        radioM: Double,
        excluir: Comuna?
    ): List<Vecina> {
        val buffer = areaAlrededor(posicion, radioM)
        return repositorio.candidatas(buffer)
            .asSequence()
            .filter { it.codigo != excluir?.codigo }
            .map { Vecina(comuna = it, distanciaM = distanciaEnMetros(punto, it, posicion)) }
            .filter { it.distanciaM <= radioM }
            .sortedBy { it.distanciaM }
            .take(MAX_VECINAS)
            .toList()
    }

    /** Distancia real (metros) desde el punto actual hasta el borde más cercano. */
    private fun distanciaEnMetros(punto: Point, comuna: Comuna, posicion: Posicion): Double {
        // MAX_VALUE always fails the radius filter, so comunas without a computable border point
        // are dropped.
        val p = puntoMasCercanoDelBorde(punto, comuna) ?: return Double.MAX_VALUE
        return Geodesia.distanciaM(posicion.latitud, posicion.longitud, p.latitud, p.longitud)
    }

    /** Punto del borde más cercano a [punto], o null si no se puede calcular. */
    private fun puntoMasCercanoDelBorde(punto: Point, comuna: Comuna): Coordenada? {
        // Any exception in the border lookup becomes null instead of propagating.
        val cercano = runCatching { comuna.indiceBorde.nearestPoints(punto).getOrNull(0) }
            .getOrNull() ?: return null
        // nearestPoints devuelve coordenadas JTS en orden (x, y) = (lon, lat)
        return Coordenada(latitud = cercano.y, longitud = cercano.x)
    }

    /**
     * Recuadro en grados que cubre [radioM] en todas las direcciones, para acotar
     * la consulta al índice espacial (paso previo a la distancia real en metros).
     */
    private fun areaAlrededor(posicion: Posicion, radioM: Double): Envelope {
        val dLat = Geodesia.metrosAGradosLat(radioM)
        // Longitude degrees per metre grow with latitude, so the box widens away from the equator.
        // The corners exceed the radius, and the exact metre filter runs afterwards.
        val dLon = Geodesia.metrosAGradosLon(radioM, posicion.latitud)
        return Envelope(
            posicion.longitud - dLon, posicion.longitud + dLon,
            posicion.latitud - dLat, posicion.latitud + dLat
        )
    }

    companion object {
        /** Radio real en metros dentro del cual considerar vecinas. */
        const val RADIO_VECINAS_M = 2_000.0

        /** Máximo de vecinas a devolver (las más cercanas). */
        private const val MAX_VECINAS = 3

        /** Distancia al borde hasta la cual se sondea el anillo de contacto. */
        private const val RADIO_SONDEO_MAXIMO_M = 500.0

        /** Bajo esta velocidad (m/s) el rumbo no es confiable. */
        private const val VELOCIDAD_MINIMA_MS = 2f

        /** Segundos de marcha que se anticipa el cruce adelante. */
        private const val SEGUNDOS_DE_ANTICIPACION = 90f

        /** Límites del alcance del cruce adelante. */
        private const val ALCANCE_MINIMO_M = 1_500.0
        private const val ALCANCE_MAXIMO_M = 30_000.0
        private const val MUESTRAS_ADELANTE = 24
        private const val AFINADOS = 6

        /** Direcciones del anillo de contacto. */
        private const val SONDEOS_EN_CIRCULO = 12

        /** Distancia adelante y atrás para comprobar que se sigue en la comuna actual. */
        private const val DISTANCIA_ADELANTE_M = 120.0

        /** Tope de distancia al borde para habilitar el sondeo de flancos. */
        private const val DISTANCIA_MAXIMA_AL_BORDE_M = 200.0

        /** Distancias de sondeo hacia cada flanco y en el anillo de contacto. */
        private val DISTANCIAS_SONDEO_M = listOf(35.0, 90.0, 200.0)

        /** Ángulo mínimo entre el rumbo y el vector hacia el borde. */
        private const val ANGULO_COSTADO_MINIMO = 55f

        /** Límites del margen (doble de la precisión reportada) para estar en el límite. */
        private const val MARGEN_LIMITE_MINIMO_M = 20.0
        private const val MARGEN_LIMITE_MAXIMO_M = 80.0
    }
}
