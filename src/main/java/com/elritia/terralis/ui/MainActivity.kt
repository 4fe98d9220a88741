package com.elritia.terralis.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.elritia.terralis.data.Preferencias
import com.elritia.terralis.location.EstadoSeguimiento
import com.elritia.terralis.location.ServicioUbicacion

// Enlace a la web del autor.
private const val WEB_AUTOR = "https://autor.example/"

/**
 * Única actividad de la app: pinta [MainActivityContent] y le da lo que solo una actividad
 * puede hacer (pedir permisos, abrir ajustes del sistema, compartir, abrir el navegador, cerrar).
 */
class MainActivity : ComponentActivity() {

    /** Hay permiso de ubicación (precisa o aproximada). */
    var permisoUbicacion by mutableStateOf(false)
        private set

    /** Hay permiso de ubicación «todo el tiempo». */
    var permisoSegundoPlano by mutableStateOf(false)
        private set

    /** La app está fuera del ahorro de batería del sistema. */
    var sinAhorroDeBateria by mutableStateOf(false)
        private set

    // Same ViewModelStore and default key as Compose's viewModel() in MainActivityContent, so
    // this is the instance the screen shows.
    private val vmMapa: MapaViewModel by viewModels()

    // Launchers must be registered before the activity is started, hence as properties.
    private val pedirUbicacion =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            refrescarPermisos()
            if (permisoUbicacion) vmMapa.iniciarSeguimiento()
        }

    private val pedirSegundoPlano =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            refrescarPermisos()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TemaTerralis { MainActivityContent(this)() } }
    }

    override fun onStart() {
        super.onStart()
        vmMapa.reanudarSiCorresponde()
    }

    override fun onResume() {
        super.onResume()
        // The user may have changed any of them in the system settings while away.
        refrescarPermisos()
    }

    override fun onStop() {
        super.onStop()
        // Without background mode, tracking lives only while the app is on screen. stopService
        // leaves Preferencias.seguimientoActivo on, so onStart resumes it; a rotation stops and
        // starts the activity at once, so it keeps the service running.
        if (EstadoSeguimiento.activo.value && !isChangingConfigurations &&
            !Preferencias(this).segundoPlanoActivo
        ) {
            stopService(Intent(this, ServicioUbicacion::class.java))
        }
    }

    private fun refrescarPermisos() {
        permisoUbicacion = ServicioUbicacion.hayPermisoUbicacion(this)
        // Before Android 10 there is no separate background permission: the location one covers it.
        permisoSegundoPlano = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            permisoUbicacion
        }
        sinAhorroDeBateria =
            getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == true
    }

    /** Cierra la app. */
    fun cerrarApp() {
        finish()
    }

    /** Pide el permiso de ubicación (y el de notificaciones) y, si se concede, empieza a seguir. */
    fun pedirPermisoUbicacion() {
        val ubicacion = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // From Android 13 the tracking notification and the alerts need their own permission.
        pedirUbicacion.launch(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ubicacion + Manifest.permission.POST_NOTIFICATIONS
            } else {
                ubicacion
            }
        )
    }

    /** Pide al sistema dejar la app fuera del ahorro de batería. */
    fun pedirExencionBateria() {
        startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
        )
    }

    /** Comparte los puntos guardados como GeoJSON. */
    fun compartirPuntos() {
        val envio = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, vmMapa.contenidoExportable())
        startActivity(Intent.createChooser(envio, "Compartir puntos"))
    }

    /** Abre la web del autor en el navegador. */
    fun abrirWebAutor() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(WEB_AUTOR)))
    }

    /** Pide el permiso de ubicación «todo el tiempo». */
    fun pedirPermisoSegundoPlano() {
        // From Android 11 the system answers this request by opening the app's location settings.
        // Before Android 10 the permission does not exist and the location one grants it.
        pedirSegundoPlano.launch(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            } else {
                Manifest.permission.ACCESS_FINE_LOCATION
            }
        )
    }
}
