package com.elritia.terralis.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elritia.terralis.domain.Alerta
import com.elritia.terralis.domain.Posicion
import com.elritia.terralis.domain.TipoAlerta
import com.elritia.terralis.domain.Ubicacion
import com.elritia.terralis.location.EstadoSeguimiento
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules that MapaViewModel.estado takes from its split pieces (collectors and combiners). */
@RunWith(RobolectricTestRunner::class)
class MapaViewModelTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var vm: MapaViewModel
    // estado only runs while someone collects it, as the screen does.
    private val pantalla = CoroutineScope(Dispatchers.Main)

    @Before
    fun conPantalla() {
        // The alert flow replays its last alert to a new view model; a withdrawal shows nothing.
        EstadoSeguimiento.publicarAlerta(Alerta.retirada(TipoAlerta.ENTRANDO))
        vm = MapaViewModel(app)
        pantalla.launch { vm.estado.collect {} }
    }

    @After
    fun sinPantalla() = pantalla.cancel()

    @Test
    fun laCargaTerminaConLasDivisionesAunqueElSeguimientoNoCorra() {
        // Nothing clears EstadoSeguimiento.cargandoMapa without the service; the loaded divisions do.
        EstadoSeguimiento.marcarCargandoMapa(true)
        esperar { vm.estado.value.comunas.isNotEmpty() && !vm.estado.value.cargandoMapa }
    }

    @Test
    fun laTendenciaDelLimiteNecesitaCuatroLecturasYMasDeQuinceMetros() {
        // A fix without a border distance empties the window, whatever earlier tests published.
        listOf(null, 100.0, 105.0, 110.0).forEach { publicar(it) }
        assertNull(vm.estado.value.alejandoseDelLimite)
        publicar(116.0)
        esperar { vm.estado.value.alejandoseDelLimite == true }
        // 110 → 100 is within the margin of the oldest reading, so the last trend stays.
        listOf(110.0, 100.0).forEach { publicar(it) }
        assertEquals(true, vm.estado.value.alejandoseDelLimite)
        publicar(90.0)
        esperar { vm.estado.value.alejandoseDelLimite == false }
    }

    @Test
    fun laBandaCallaLasLlegadasLasRetiradasYLosAvisosViejos() {
        EstadoSeguimiento.publicarAlerta(Alerta(TipoAlerta.LLEGANDO_AL_DESTINO, "Llegaste", ""))
        EstadoSeguimiento.publicarAlerta(
            Alerta(TipoAlerta.ENTRANDO, "Viejo", "", momento = System.currentTimeMillis() - 31_000)
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(vm.estado.value.alertaVisible)
        EstadoSeguimiento.publicarAlerta(Alerta(TipoAlerta.CAMBIO_DE_PAIS, "Entraste a Argentina", ""))
        esperar { vm.estado.value.alertaVisible?.titulo == "Entraste a Argentina" }
    }

    private var momento = 0L

    private fun publicar(distanciaAlBordeM: Double?) {
        val posicion = Posicion(-35.43, -71.66, 5f, null, null, null, ++momento)
        EstadoSeguimiento.publicarUbicacion(Ubicacion(posicion, null, distanciaAlBordeM, null, emptyList()))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
