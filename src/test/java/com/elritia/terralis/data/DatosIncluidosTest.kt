/*
 * Checks the data bundled in the app's assets, with no downloaded zones present: the comuna
 * repository, the base map, and the two used together by AnalizadorPosicion. Before each test the
 * storage root is deleted and both loaders are invalidated. Each obtener call therefore reads the
 * assets afresh instead of reusing an instance built by an earlier test.
 */
package com.elritia.terralis.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elritia.terralis.domain.AnalizadorPosicion
import com.elritia.terralis.domain.Posicion
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatosIncluidosTest {

    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun soloLoIncluido() {
        // Both loaders keep one instance per process, and installed zones would add to what they read.
        Almacen.raiz(app).deleteRecursively()
        RepositorioComunas.invalidar()
        MapaBase.invalidar()
    }

    @Test
    fun lasComunasYElMapaBaseSeLeenDeLosAssets() = runBlocking {
        val repositorio = RepositorioComunas.obtener(app)
        // The assets hold fifteen comunas, all in the Maule region of Chile; any installed zone
        // would change this count.
        assertEquals(15, repositorio.comunas.size)
        assertTrue(repositorio.comunas.all { it.region == "Región del Maule" && it.pais == "Chile" })

        val mapa = MapaBase.obtener(app)!!
        val capas = listOf("mundo_tierra", "mundo_frontera", "mundo_pais", "ciudad", "pueblo", "aldea", "primaria", "rio", "calle")
        // Every layer the issue asks for is there and holds something.
        assertEquals(capas.toSet(), mapa.capas.filterValues { it.elementos.isNotEmpty() }.keys)
        assertEquals(listOf("Talca", "Curicó", "Linares"), mapa.capa("ciudad")!!.elementos.map { it.nombre })
    }

    @Test
    fun elAnalizadorNombraLaComunaYSuEntornoEnTalca() = runBlocking {
        val analizador = AnalizadorPosicion(RepositorioComunas.obtener(app), MapaBase.obtener(app))
        // A few metres south of 1 Norte, half a kilometre from the centre of Talca.
        val ubicacion = analizador.analizar(Posicion(-35.4247, -71.6600, 5f, null, null, null, 0L))

        // Comuna, province, region and country must all agree on Talca in the Maule region. If no
        // comuna were found, comuna would be null and !! would throw before any other check.
        assertEquals("07101", ubicacion.comuna!!.codigo)
        assertEquals("Talca", ubicacion.provincia)
        assertEquals("Región del Maule", ubicacion.region)
        assertEquals("Chile", ubicacion.paisDelMundo)
        assertEquals("1 Norte", ubicacion.viaActual)
        assertEquals("Talca", ubicacion.lugarCercano!!.nombre)
        // estasDentro must be true because the point lies inside Talca itself, not merely near it.
        assertTrue(ubicacion.lugarCercano!!.estasDentro)
    }
}
