/*
 * Collects fixed colours in one shared object: green and blue ramps from light to deep, dark
 * surfaces, translucent strokes and text tones.
 */
package com.elritia.terralis.ui

import androidx.compose.ui.graphics.Color

/**
 * Each value is a 32-bit ARGB literal; the top byte is alpha, so FF means opaque.
 */
object Paleta {
    // Verdes.
    val verdeClaro = Color(0xFFABE9BB)
    val verde = Color(0xFF5EBC7B)
    val verdeMedio = Color(0xFF459B61)
    val verdeProfundo = Color(0xFF2F7346)
    val marca = Color(0xFF63CA84)
    // Azules.
    val azulClaro = Color(0xFFAEDEFF)
    val azul = Color(0xFF55AEE8)
    val azulMedio = Color(0xFF3E8EC1)
    val azulProfundo = Color(0xFF24648B)
    val senal = Color(0xFF62BBF5)
    // Neutros (superficies) y trazos.
    val fondo = Color(0xFF09120C)
    val fondoAlto = Color(0xFF111B14)
    val superficie = Color(0xFF19251D)
    val superficieAlta = Color(0xFF26342B)
    /**
     * Alpha 0x1A is about 10%, so this white only faintly tints what lies beneath.
     */
    val borde = Color(0x1AFFFFFF)
    /**
     * Same RGB as marca, with partial alpha.
     */
    val bordeVivo = Color(0x3D63CA84)
    // Texto.
    val texto = Color(0xFFEEF3EF)
    val textoSuave = Color(0xFFBDC7C0)
    val textoTenue = Color(0xFF919B94)
    val aviso = Color(0xFFF1C17F)
    val avisoFuerte = Color(0xFFF2A548)
    val destino = Color(0xFFEAD793)
    val peligro = Color(0xFFEB827B)
    val sobreClaro = Color(0xFF0B1A0F)
}
