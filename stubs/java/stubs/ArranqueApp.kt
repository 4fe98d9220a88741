// Host stand-in for the start: under Robolectric it plays the phone and the user around the app (the
// server, the launcher, "Allow" on the permission dialog, running the services the app starts, the GPS
// fixes of a route) and shows, at each step, the screen's texts, the notifications and a screenshot.
// It does nothing of the app's own work.
package stubs

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.elritia.terralis.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystem

/**
 * Arranque de Terralis tal como lo usaría alguien, con la ruta de `-Druta=` (por omisión
 * `stubs/ruta.csv`). Las capturas quedan en `target/arranque/`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class ArranqueApp {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val looper = shadowOf(Looper.getMainLooper())
    private val servicios = mutableMapOf<String, ServiceController<Service>>()
    private var idInicio = 0
    private var paso = 0
    private var notificacionesVistas = emptySet<String>()

    @Test
    fun arrancar() {
        ServidorStub.iniciar()

        // The launcher starts whatever activity answers the package's MAIN/LAUNCHER intent.
        val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(lanzador.component!!.className) as Class<Activity>
        val actividad = Robolectric.buildActivity(clase, lanzador).setup().get()
        mostrar(actividad, "arranque")
        esperar(2_000)
        mostrar(actividad, "pantalla principal")

        // The user taps the screen's tracking button, which is wired to alZonaEntrada (accion2),
        // unless the app already asked on its own.
        val sombra = shadowOf(actividad)
        if (sombra.lastRequestedPermission == null) (actividad as MainActivity).accion2()
        val peticion = sombra.lastRequestedPermission
        if (peticion != null) {
            println("diálogo de permisos: ${peticion.requestedPermissions.joinToString()} → Permitir")
            shadowOf(app).grantPermissions(*peticion.requestedPermissions)
            actividad.onRequestPermissionsResult(
                peticion.requestCode,
                peticion.requestedPermissions,
                IntArray(peticion.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        asentar()
        mostrar(actividad, "permiso concedido")

        val archivoRuta = File(System.getProperty("ruta") ?: "stubs/ruta.csv")
        println("ruta: $archivoRuta")
        val inicio = SystemClock.uptimeMillis()
        archivoRuta.readLines().drop(1).filter { it.isNotBlank() }.forEach { linea ->
            val c = linea.split(",").map { it.trim().toDouble() }
            esperar(inicio + (c[0] * 1000).toLong() - SystemClock.uptimeMillis())
            val fijo = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = c[1]; longitude = c[2]; accuracy = c[3].toFloat()
                speed = c[4].toFloat(); bearing = c[5].toFloat(); altitude = c[6]
                time = ShadowSystem.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fijo)
            asentar()
            mostrar(actividad, "gps t=${c[0].toLong()}s ${c[1]},${c[2]}")
        }
    }

    /** Deja pasar [milisegundos] del reloj del teléfono, en rebanadas, atendiendo los servicios. */
    private fun esperar(milisegundos: Long) {
        var resto = milisegundos
        while (resto > 0) {
            val rebanada = minOf(resto, 100L)
            looper.idleFor(Duration.ofMillis(rebanada))
            atenderServicios()
            resto -= rebanada
        }
        asentar()
    }

    /**
     * The app's background threads run on the wall clock, not on the phone's: give them real time
     * until the main thread has had nothing to do for a while, then let a couple of frames draw.
     */
    private fun asentar() {
        var quietos = 0
        while (quietos < 5) {
            Thread.sleep(40)
            if (looper.isIdle) quietos++ else { looper.idle(); quietos = 0 }
            atenderServicios()
        }
        looper.idleFor(Duration.ofMillis(50))
    }

    /** Hace de sistema con los servicios: crea y arranca los pedidos, destruye los parados. */
    private fun atenderServicios() {
        val sombra = shadowOf(app)
        while (true) {
            val pedido = sombra.nextStartedService ?: break
            val nombre = pedido.component!!.className
            val servicio = servicios.getOrPut(nombre) {
                println("servicio iniciado: $nombre")
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(nombre) as Class<Service>, pedido).create()
            }
            servicio.withIntent(pedido).startCommand(0, ++idInicio)
        }
        while (true) {
            val parado = sombra.nextStoppedService ?: break
            servicios.remove(parado.component!!.className)?.destroy()?.also { println("servicio parado: ${parado.component!!.className}") }
        }
        servicios.entries.removeIf { (nombre, servicio) ->
            shadowOf(servicio.get()).isStoppedBySelf.also { if (it) { servicio.destroy(); println("servicio parado: $nombre") } }
        }
    }

    private fun mostrar(actividad: Activity, titulo: String) {
        paso++
        println("── paso $paso · $titulo")
        println("pantalla: " + textos(actividad).joinToString(" · "))

        val gestor = shadowOf(app.getSystemService(NotificationManager::class.java))
        val actuales = gestor.activeNotifications.map { aviso ->
            val extras = aviso.notification.extras
            "#${aviso.id} ${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }.toSet()
        (actuales - notificacionesVistas).forEach { println("notificación: $it") }
        (notificacionesVistas - actuales).forEach { println("notificación retirada: $it") }
        notificacionesVistas = actuales

        val vista = actividad.window.decorView
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))
        val archivo = File("target/arranque/%02d.png".format(paso))
        archivo.parentFile!!.mkdirs()
        archivo.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("captura: $archivo")
    }

    /** Los textos de la pantalla, en el orden del árbol semántico de Compose. */
    private fun textos(actividad: Activity): List<String> {
        val raiz = raizCompose(actividad.window.decorView) ?: return emptyList()
        val salida = mutableListOf<String>()
        fun recorrer(nodo: SemanticsNode) {
            nodo.config.getOrNull(SemanticsProperties.Text)?.forEach { salida += it.text }
            nodo.config.getOrNull(SemanticsProperties.EditableText)?.let { salida += it.text }
            nodo.children.forEach(::recorrer)
        }
        recorrer(raiz.semanticsOwner.unmergedRootSemanticsNode)
        return salida
    }

    private fun raizCompose(vista: View): ViewRootForTest? = when (vista) {
        is ViewRootForTest -> vista
        is ViewGroup -> (0 until vista.childCount).firstNotNullOfOrNull { raizCompose(vista.getChildAt(it)) }
        else -> null
    }
}
