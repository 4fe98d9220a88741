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
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.shadows.ShadowChoreographer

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
        // A phone draws at its display's pace. Robolectric's default draws a frame as soon as one
        // is asked for, moving the clock itself, which never ends under an endless animation.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))

        // The launcher starts whatever activity answers the package's MAIN/LAUNCHER intent.
        val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(lanzador.component!!.className) as Class<Activity>
        val actividad = Robolectric.buildActivity(clase, lanzador).setup().get()
        esperar(50)
        mostrar(actividad, "arranque")
        esperar(2_000)
        mostrar(actividad, "pantalla principal")

        // The user taps the tracking button; the app asks for the permission and the user allows it.
        tocar(actividad, "Empezar a seguir")
        val peticion = shadowOf(actividad).lastRequestedPermission
        if (peticion != null) {
            println("diálogo de permisos: ${peticion.requestedPermissions.joinToString()} → Permitir")
            shadowOf(app).grantPermissions(*peticion.requestedPermissions)
            actividad.onRequestPermissionsResult(
                peticion.requestCode,
                peticion.requestedPermissions,
                IntArray(peticion.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        esperar(1_000)
        mostrar(actividad, "tras el permiso")

        val archivoRuta = File(System.getProperty("ruta") ?: "stubs/ruta.csv")
        println("ruta: $archivoRuta")
        val inicio = SystemClock.uptimeMillis()
        archivoRuta.readLines().drop(1).filter { it.isNotBlank() }.forEach { linea ->
            val c = linea.split(",").map { it.trim().toDouble() }
            esperar(inicio + (c[0] * 1000).toLong() - SystemClock.uptimeMillis())
            val fijo = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = c[1]; longitude = c[2]; accuracy = c[3].toFloat()
                speed = c[4].toFloat(); bearing = c[5].toFloat(); altitude = c[6]
                // The fix carries the phone's time as the app's code reads it.
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fijo)
            esperar(500)
            mostrar(actividad, "gps t=${c[0].toLong()}s ${c[1]},${c[2]}")
        }
    }

    /**
     * Deja pasar [milisegundos] en el teléfono, en rebanadas, atendiendo los servicios.
     *
     * The looper's clock (Android, Compose) only moves when told, while the app's own code, its
     * background threads and its coroutine delays read the wall clock: keeping the looper's clock
     * in step with the wall keeps the two agreeing, as on a phone.
     */
    private fun esperar(milisegundos: Long) {
        val comienzo = System.nanoTime()
        var hecho = 0L
        while (hecho < milisegundos) {
            val rebanada = minOf(100L, milisegundos - hecho)
            looper.idleFor(Duration.ofMillis(rebanada))
            hecho += rebanada
            atenderServicios()
            val adelanto = hecho - (System.nanoTime() - comienzo) / 1_000_000
            if (adelanto > 0) Thread.sleep(adelanto)
        }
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
            val nombre = sombra.nextStoppedService?.component?.className ?: break
            servicios.remove(nombre)?.let { it.destroy(); println("servicio parado: $nombre") }
        }
        servicios.entries.removeIf { (nombre, servicio) ->
            val parado = shadowOf(servicio.get()).isStoppedBySelf
            if (parado) { servicio.destroy(); println("servicio parado: $nombre") }
            parado
        }
    }

    /** Imprime lo que muestran la pantalla y las notificaciones, y guarda la captura. */
    private fun mostrar(actividad: Activity, titulo: String) {
        paso++
        // Drawing first also lays out what changed since the last frame, so the texts read below
        // are the ones in the picture.
        val vista = actividad.window.decorView
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))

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

        val archivo = File("target/arranque/%02d.png".format(paso))
        archivo.parentFile!!.mkdirs()
        archivo.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("captura: $archivo")
    }

    /** Toca el elemento de la pantalla que lleva [texto], como lo haría el dedo del usuario. */
    private fun tocar(actividad: Activity, texto: String) {
        val raiz = raizCompose(actividad.window.decorView)
        // In the merged tree a button carries its label's text together with its click action.
        val boton = raiz?.let { nodos(it.semanticsOwner.rootSemanticsNode) }?.firstOrNull { nodo ->
            nodo.config.getOrNull(SemanticsActions.OnClick) != null &&
                nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == texto }
        }
        println(if (boton == null) "no hay «$texto» en la pantalla" else "toque: «$texto»")
        boton?.config?.get(SemanticsActions.OnClick)?.action?.invoke()
    }

    /** Los textos de la pantalla, en el orden del árbol semántico de Compose. */
    private fun textos(actividad: Activity): List<String> {
        val raiz = raizCompose(actividad.window.decorView) ?: return emptyList()
        return nodos(raiz.semanticsOwner.unmergedRootSemanticsNode).flatMap { nodo ->
            nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(nodo.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }.toList()
    }

    private fun nodos(nodo: SemanticsNode): Sequence<SemanticsNode> =
        sequenceOf(nodo) + nodo.children.asSequence().flatMap(::nodos)

    private fun raizCompose(vista: View): ViewRootForTest? = when (vista) {
        is ViewRootForTest -> vista
        is ViewGroup -> (0 until vista.childCount).firstNotNullOfOrNull { raizCompose(vista.getChildAt(it)) }
        else -> null
    }
}
