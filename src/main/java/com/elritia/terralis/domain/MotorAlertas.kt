/*
 * Turns each location fix into a short list of alerts, and keeps per-trip state so that each event
 * is announced once rather than on every fix. evaluar runs its checks in a fixed order: the
 * accuracy filter, then the country change, commune change, upcoming border, closeness to a limit,
 * several communes meeting and different communes on each side, and last the destination guidance
 * through seguirDestino. The result then passes through a minimum-pause gate. Boolean and string
 * fields act as latches: they are set when an alert fires and cleared by reiniciar or when the
 * condition goes away. Airplane mode loosens the accuracy limit, shortens the pause, widens the
 * border reach and skips the ground-only checks.
 */
package com.elritia.terralis.domain

/**
 * Decide los avisos que vale la pena decir a partir del flujo de ubicaciones.
 *
 * No habla si la precisión del GPS es mala, evita repetir lo mismo, y dentro de la
 * pausa mínima solo dice los avisos imprescindibles.
 */
class MotorAlertas(var umbralM: Double = UMBRAL_POR_DEFECTO_M, var modoAvion: Boolean = false) {

    /**
     * Code and name of the commune last accepted; both are null until the first fix that carries a
     * commune. The code is what detects a change.
     */
    private var comunaActualCodigo: String? = null
    private var comunaActualNombre: String? = null
    /**
     * Latches that stop the proximity and multiple-commune alerts from repeating on every fix
     * while their condition lasts.
     */
    private var avisoCercaniaActivo = false
    private var avisoMultipleActivo = false
    /**
     * Sorted "codeA|codeB" pair of the last side-limit alert, or null when no flanks are known.
     */
    private var avisoCostadoPar: String? = null
    /**
     * Time of the last non-empty result. The pause is measured from this value.
     */
    private var ultimoAvisoMs = 0L

    /**
     * Set from outside; when it is null, no guidance runs. Assigning a new destination does not
     * reset the guidance fields below, but reiniciar does.
     */
    var destino: Destino? = null
    private var avisoDestinoActivo = false
    private var destinoPasado = false
    /**
     * Smallest step already announced; MAX_VALUE means no step has been announced yet.
     */
    private var escalonDestino = Double.MAX_VALUE
    /**
     * Distance at the previous call, used to tell whether the user is moving away.
     */
    private var distanciaDestinoPrevia: Double? = null

    private var paisActual: String? = null
    /**
     * Country of the last FRONTERA_ADELANTE alert, so the same border is not announced twice.
     */
    private var fronteraAnunciada: String? = null

    /** Olvida los avisos en curso y la guía al destino; la comuna y el país actuales se conservan. */
    fun reiniciar() {
        fronteraAnunciada = null
        avisoCercaniaActivo = false
        avisoMultipleActivo = false
        avisoCostadoPar = null
        avisoDestinoActivo = false
        destinoPasado = false
        escalonDestino = Double.MAX_VALUE
        distanciaDestinoPrevia = null
    }

    /**
     * Evalúa la ubicación actual. Una lista vacía significa "ahora no hay nada que avisar".
     */
    fun evaluar(ubicacion: Ubicacion): List<Alerta> {
        val alertas = mutableListOf<Alerta>()
        val ahora = ubicacion.posicion.momento
        // Returns before any state is touched, so a poor fix neither announces anything nor clears
        // a latch. For example, an accuracy of 150 m is rejected on the ground (limit 100) but
        // accepted in the air (limit 2000).
        if (ubicacion.posicion.precisionM > if (modoAvion) PRECISION_MAXIMA_AVION_M else PRECISION_MAXIMA_M) return emptyList()

        val dentro = ubicacion.comuna
        val alBorde = ubicacion.distanciaAlBordeM
        // Taken before the change of commune below fixes one.
        val sinComunaFija = comunaActualCodigo == null

        // El cambio de país va antes que el de comuna.
        val paisNuevo = ubicacion.pais
        val paisAnterior = paisActual
        val cambioDePais = paisNuevo != null && paisNuevo != paisAnterior

        // Se anuncia si ya había un país, o si en la primera lectura no hay comuna que decir.
        val paisConAviso = cambioDePais && (paisAnterior != null || dentro == null)
        // The current country is updated even when no alert is given, for example on a first
        // reading that already has a commune, so later fixes do not announce it.
        if (cambioDePais) paisActual = paisNuevo
        if (paisConAviso) {
            val dondeEstas = when {
                dentro != null -> "${dentro.nombre} · ${dentro.region}"
                else -> "Todavía no tienes descargada esta zona: solo se puede decir el país"
            }
            alertas += Alerta(
                TipoAlerta.CAMBIO_DE_PAIS,
                when {
                    modoAvion -> "Estás sobrevolando $paisNuevo"
                    paisAnterior == null -> "Estás en $paisNuevo"
                    else -> "Entraste a $paisNuevo"
                },
                if (paisAnterior != null) "Saliste de $paisAnterior · $dondeEstas" else dondeEstas,
                vibrar = true,
            )
        }

        // Cambio de comuna: en tierra, con margen desde el borde; en avión, sin margen.
        if (dentro != null && dentro.codigo != comunaActualCodigo) {
            // On the ground, a new commune is accepted only at 30 m or more from its border, or
            // when the border distance is unknown. At 12 m from the border the change waits,
            // unless this is the first reading.
            val firme = modoAvion || (alBorde == null || alBorde >= MARGEN_ENTRADA_M)
            val primeraLectura = comunaActualCodigo == null
            if (firme || primeraLectura) {
                // The exit alert needs a previous commune, and is skipped in the air and when a
                // country alert already covers the change.
                comunaActualNombre?.takeIf { !modoAvion && !paisConAviso }?.let {
                    alertas += Alerta(TipoAlerta.SALIENDO, "Saliste de $it", "Ahora estás en ${dentro.nombre}")
                }
                // En el país nuevo, el "entras a" ya va incluido en el cambio de país.
                if (!paisConAviso) alertas += Alerta(
                    TipoAlerta.ENTRANDO,
                    when {
                        modoAvion -> "Sobrevolando ${dentro.nombre}"
                        primeraLectura -> "Estás en ${dentro.nombre}"
                        else -> "Entrando a ${dentro.nombre}"
                    },
                    "${dentro.provincia} · ${dentro.region}",
                )
                // The state is updated even when the ENTRANDO alert is suppressed. Clearing the
                // latches lets the new commune raise its own proximity alerts.
                comunaActualCodigo = dentro.codigo
                comunaActualNombre = dentro.nombre
                avisoCercaniaActivo = false
                avisoMultipleActivo = false
            }
        }

        // Anticipo del cambio de país.
        ubicacion.cruceAdelante?.let { cruce ->
            val paisSiguiente = cruce.siguiente?.pais
            // On the ground, a crossing 2.5 km ahead fires (reach 3 km) and one 4 km ahead does
            // not; in the air the reach is 100 km.
            if (cruce.cambiaDePais && paisSiguiente != null && cruce.distanciaM <= alcanceDeFrontera() && fronteraAnunciada != paisSiguiente) {
                fronteraAnunciada = paisSiguiente
                alertas += Alerta(
                    TipoAlerta.FRONTERA_ADELANTE,
                    "Vas hacia $paisSiguiente",
                    "La frontera está a ${Geodesia.formatearDistancia(cruce.distanciaM)}, entrarías en ${cruce.siguiente?.nombre}",
                    vibrar = true,
                )
            }
        }
        // Clears the memory once no country-changing crossing lies ahead, so meeting the same
        // border again later is announced again.
        if (ubicacion.cruceAdelante?.cambiaDePais != true) fronteraAnunciada = null

        // Cercanía al límite con histéresis; si hay un cruce próximo, se toma su distancia.
        if (!modoAvion) {
            // The distance to a crossing ahead takes priority; the border distance is used only
            // when bordeAdelante is true.
            val distanciaUtil = ubicacion.cruceAdelante?.distanciaM
                ?: alBorde.takeIf { ubicacion.bordeAdelante }
            if (distanciaUtil != null && dentro != null) {
                // Hysteresis with the default threshold of 300 m: the alert fires at 280 m, stays
                // latched at 400 m and clears only above 450 m (300 + 150).
                if (!avisoCercaniaActivo && distanciaUtil < umbralM) {
                    avisoCercaniaActivo = true
                    val alOtroLado = ubicacion.cruceAdelante?.siguiente?.nombre
                        ?: ubicacion.vecinasCercanas.firstOrNull()?.comuna?.nombre
                    alertas += if (ubicacion.enElLimite) {
                        Alerta(TipoAlerta.CERCA_DEL_LIMITE, "Vas por el límite de ${dentro.nombre}", alOtroLado?.let { "Al otro lado: $it" } ?: "El límite corre pegado a ti")
                    } else {
                        Alerta(TipoAlerta.CERCA_DEL_LIMITE, "Estás saliendo de ${dentro.nombre}", "El límite está a ${Geodesia.formatearDistancia(distanciaUtil)}" + if (alOtroLado != null) ", al otro lado: $alOtroLado" else "")
                    }
                } else if (avisoCercaniaActivo && distanciaUtil > umbralM + MARGEN_SALIDA_M) {
                    avisoCercaniaActivo = false
                }
            } else if (avisoCercaniaActivo && alBorde != null && !ubicacion.bordeAdelante) {
                avisoCercaniaActivo = false
            }

            // Varias comunas juntas: por confluencia, o por dos o más vecinas a menos del umbral sin contacto.
            val enContacto = ubicacion.comunasEnContacto
            val cercanas = ubicacion.vecinasCercanas.filter { vecina -> vecina.distanciaM < umbralM }
            // A conflict exists when the fix is at a confluence, or when no commune is in contact
            // and at least two neighbours are closer than the threshold.
            val hayConflicto = ubicacion.enConfluencia || (enContacto.isEmpty() && cercanas.size >= 2)
            if (hayConflicto && dentro != null) {
                if (!avisoMultipleActivo) {
                    avisoMultipleActivo = true
                    val nombres = when {
                        // With three or more communes in contact, those are listed. Otherwise the
                        // current commune is listed with its close neighbours: for A with B and C
                        // nearby, the title says 3 communes and the detail reads "A, B y C".
                        enContacto.size >= 3 -> enContacto.map { it.nombre }
                        else -> listOf(dentro.nombre) + cercanas.map { it.comuna.nombre }
                    }
                    alertas += Alerta(
                        tipo = TipoAlerta.LIMITE_MULTIPLE,
                        titulo = "Aquí se juntan ${nombres.size} comunas",
                        detalle = nombres.unirNombres(),
                    )
                }
            } else if (cercanas.isEmpty() && !ubicacion.enConfluencia) {
                // The latch clears only when there is no close neighbour and no confluence. This
                // keeps the alert from repeating as neighbours move in and out of range.
                avisoMultipleActivo = false
            }

            // Límite a los costados: comunas distintas a izquierda y derecha.
            if (ubicacion.flancosDistintos) {
                val izquierda = ubicacion.flancoIzquierdo!!
                val derecha = ubicacion.flancoDerecho!!
                // Sorting makes the key independent of side, so with left "B" and right "A" the
                // key is "A|B", and turning around does not repeat the alert.
                val par = listOf(izquierda.codigo, derecha.codigo).sorted().joinToString("|")
                if (par != avisoCostadoPar) {
                    avisoCostadoPar = par
                    alertas += Alerta(TipoAlerta.LIMITE_AL_COSTADO, "Vas por el límite", "A tu izquierda ${izquierda.nombre}, a tu derecha ${derecha.nombre}")
                }
            } else if (ubicacion.flancoIzquierdo == null && ubicacion.flancoDerecho == null) {
                // The key is forgotten only when both flanks are unknown.
                avisoCostadoPar = null
            }
        }

        // Destination guidance runs in airplane mode too, after all the limit checks.
        destino?.let { alertas += seguirDestino(it, ubicacion) }

        if (alertas.isEmpty()) return emptyList()

        // Pausa mínima: los imprescindibles siempre se dicen; el resto se calla dentro de la pausa.
        val siempreSeDicen = alertas.filter { it.tipo in SIEMPRE_SE_DICEN }
        val otras = alertas.filter { it.tipo !in SIEMPRE_SE_DICEN }
        val pausa = if (modoAvion) PAUSA_MINIMA_AVION_MS else PAUSA_MINIMA_MS
        // A fix with no fixed commune yet skips the pause, so the first placement is always
        // spoken. For example, with the last alert at 100000 ms and now at 115000 ms, 15 s is
        // under 20 s on the ground, so only the essential alerts are returned.
        val conLaPausa = ahora - ultimoAvisoMs >= pausa || sinComunaFija
        if (!conLaPausa && siempreSeDicen.isEmpty()) return emptyList()
        val reparto = if (conLaPausa) siempreSeDicen + otras else siempreSeDicen
        // The timestamp is updated even when only essential alerts go out, which restarts the
        // pause for the rest.
        ultimoAvisoMs = ahora
        return reparto
    }

    /** Guía al destino marcado; como mucho una alerta.
     */
    private fun seguirDestino(destino: Destino, ubicacion: Ubicacion): List<Alerta> {
        val dist = Geodesia.distanciaM(
            ubicacion.posicion.latitud, ubicacion.posicion.longitud,
            destino.latitud, destino.longitud,
        )
        val anterior = distanciaDestinoPrevia
        // The distance is stored before any early return, so the next call always compares against
        // the fix just before it.
        distanciaDestinoPrevia = dist

        // Lejos y sin aviso en curso: nada que decir.
        if (!avisoDestinoActivo && dist > destino.radioAvisoM) {
            // Far away with no guidance running: the step and the "passed" flag reset, so a later
            // approach starts from scratch.
            escalonDestino = Double.MAX_VALUE; destinoPasado = false
            return emptyList()
        }
        if (!avisoDestinoActivo) {
            avisoDestinoActivo = true
            // The first step is set to the radius itself, so larger steps are skipped. With a
            // radius of 1000 m, the next step that can fire is 500.
            escalonDestino = destino.radioAvisoM
            return listOf(avisoDestino(destino, dist, "Te acercas a"))
        }
        // The user is moving away if the distance grew by more than 8 m since the previous fix.
        val haciaAtras = anterior != null && dist > anterior + MARGEN_ALEJARSE_M
        // The "passed" alert needs the previous distance to be under 60 % of the radius. With a
        // radius of 500 m, going from 250 m to 260 m fires it.
        if (!destinoPasado && haciaAtras && (anterior ?: 0.0) < destino.radioAvisoM * 0.6) {
            destinoPasado = true
            return listOf(Alerta(TipoAlerta.LLEGANDO_AL_DESTINO, "Pasaste ${destino.nombre}", "Quedó ${Geodesia.formatearDistancia(dist)} atrás", 0L, true, true))
        }
        if (destinoPasado) {
            // After passing, guidance stays silent until 1.5 times the radius, then sends a
            // withdrawal alert and resets.
            if (dist > destino.radioAvisoM * 1.5) { avisoDestinoActivo = false; destinoPasado = false; return listOf(Alerta.retirada(TipoAlerta.LLEGANDO_AL_DESTINO)) }
            return emptyList()
        }
        // Picks the largest step below the last one announced that the distance has reached. From
        // step 500 at 90 m, the first match is 300, then 200 and 100 on the next fixes, one alert
        // per fix.
        val escalon = ESCALONES_DESTINO_M.firstOrNull { it < escalonDestino && dist <= it }
        if (escalon != null) {
            escalonDestino = escalon
            // Only the 25 m step is at or under 30 m, so only that step says "Llegaste a".
            val etiqueta = if (escalon <= 30.0) "Llegaste a" else "Te acercas a"
            return listOf(avisoDestino(destino, dist, etiqueta))
        }
        if (dist > destino.radioAvisoM * 1.5) {
            avisoDestinoActivo = false
            return listOf(Alerta.retirada(TipoAlerta.LLEGANDO_AL_DESTINO))
        }
        return emptyList()
    }

    private fun avisoDestino(destino: Destino, dist: Double, encabezado: String) =
        Alerta(TipoAlerta.LLEGANDO_AL_DESTINO, "$encabezado ${destino.nombre}", "Faltan ${Geodesia.formatearDistancia(dist)}", 0L, true, true)

    /**
     * Example: ["A", "B", "C"] gives "A, B y C"; a single name is returned unchanged.
     */
    private fun List<String>.unirNombres(): String = when (size) {
        0 -> ""
        1 -> this[0]
        else -> dropLast(1).joinToString(", ") + " y " + last()
    }

    private fun alcanceDeFrontera(): Double = if (modoAvion) ALCANCE_FRONTERA_AVION_M else ALCANCE_FRONTERA_M

    companion object {
        /**
         * Default for umbralM, the distance that triggers the proximity and multiple-commune
         * alerts.
         */
        const val UMBRAL_POR_DEFECTO_M = 300.0
        private const val PRECISION_MAXIMA_M = 100f
        private const val MARGEN_ENTRADA_M = 30.0
        private const val MARGEN_SALIDA_M = 150.0
        private const val PAUSA_MINIMA_MS = 20_000L
        private const val PAUSA_MINIMA_AVION_MS = 8_000L
        private const val PRECISION_MAXIMA_AVION_M = 2_000f
        private const val ALCANCE_FRONTERA_M = 3_000.0
        private const val ALCANCE_FRONTERA_AVION_M = 100_000.0

        /**
         * Alert types that are spoken even inside the minimum pause.
         */
        private val SIEMPRE_SE_DICEN = setOf(
            TipoAlerta.CAMBIO_DE_PAIS, TipoAlerta.FRONTERA_ADELANTE, TipoAlerta.LLEGANDO_AL_DESTINO,
        )

        /** Objetivos de la guía de llegada, de mayor a menor.
         */
        private val ESCALONES_DESTINO_M = listOf(2000.0, 1000.0, 500.0, 300.0, 200.0, 100.0, 50.0, 25.0)
        /**
         * Growth in distance that counts as moving away; smaller increases are treated as GPS
         * jitter.
         */
        private const val MARGEN_ALEJARSE_M = 8.0
    }
}
