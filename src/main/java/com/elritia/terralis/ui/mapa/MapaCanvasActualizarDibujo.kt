package com.elritia.terralis.ui.mapa

import androidx.compose.runtime.MutableState

import com.elritia.terralis.data.MapaBase
import com.elritia.terralis.domain.Comuna
import com.elritia.terralis.domain.LimitesMapa

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.locationtech.jts.geom.Envelope

/**
 * Construye el dibujo fuera del hilo de UI y lo publica si sigue vigente.
 */
internal suspend fun actualizarDibujo(suGeneracion: Int, claveEnCurso: Array<List<Any>?>, clave: List<Any>, proyeccionAnclada: Proyeccion, anclaLon: Double, mppTrazado: Double, areaDibujada: Envelope, comunas: List<Comuna>, mapaBase: MapaBase?, contornos: LimitesMapa, modoLigero: BooleanArray, dibujo: MutableState<Dibujo?>) {
                // Building runs on Dispatchers.Default, and the state writes below run back on the
                // caller's context.
                val nuevo = withContext(Dispatchers.Default) { construirDibujo(clave, proyeccionAnclada, anclaLon, mppTrazado, areaDibujada, comunas, mapaBase, contornos, modoLigero) }
                // Marca la generación con la que se lanzó este trabajo.
                nuevo.generacion = suGeneracion
                val visible = dibujo.value
                // claveEnCurso is a one-slot holder shared with the caller, and == compares the
                // list contents.
                if (claveEnCurso[0] == clave) {
                    // Es el trabajo pendiente para esta clave: se libera y se
                    // publica siempre.
                    claveEnCurso[0] = null
                    dibujo.value = nuevo
                } else if (visible == null || nuevo.generacion > visible.generacion) {
                    // A result that is not the pending one is published only if it is newer than
                    // the one shown, so a late older build never replaces a newer one.
                    dibujo.value = nuevo
                }
            }
