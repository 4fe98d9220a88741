package com.elritia.terralis.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

// Enlace a la web del autor.
private const val WEB_AUTOR = "https://autor.example/"

class MainActivity : ComponentActivity() {
    val permisoUbicacion = false
    val permisoSegundoPlano = false
    val sinAhorroDeBateria = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TemaTerralis { MainActivityContent(this)() } }
    }

    fun accion1() { TODO() }
    fun accion2() { TODO() }
    fun accion3() { TODO() }
    fun accion4() { TODO() }
    fun accion5() { TODO() }
    fun accion6() { TODO() }
}
