package com.elritia.terralis.ui

import androidx.compose.ui.graphics.Color

/**
 * Color takes 0xAARRGGBB, with alpha in the top byte. All values here are fully opaque except the
 * two border colors.
 */
object Paleta {
    // Verdes.
    val VerdeClaro = Color(0xFFABE9BB)
    val Verde = Color(0xFF5EBC7B)
    val VerdeMedio = Color(0xFF459B61)
    val VerdeProfundo = Color(0xFF2F7346)
    val Marca = Color(0xFF63CA84)
    // Azules.
    val AzulClaro = Color(0xFFAEDEFF)
    val Azul = Color(0xFF55AEE8)
    val AzulMedio = Color(0xFF3E8EC1)
    val AzulProfundo = Color(0xFF24648B)
    val Senal = Color(0xFF62BBF5)
    // Neutros (superficies) y trazos.
    val Fondo = Color(0xFF09120C)
    val FondoAlto = Color(0xFF111B14)
    val Superficie = Color(0xFF19251D)
    val SuperficieAlta = Color(0xFF26342B)
    /**
     * White at low alpha, so it lightens whatever lies under it.
     */
    val Borde = Color(0x1AFFFFFF)
    /**
     * Same RGB as Marca, with partial alpha.
     */
    val BordeVivo = Color(0x3D63CA84)
    // Texto.
    val Texto = Color(0xFFEEF3EF)
    val TextoSuave = Color(0xFFBDC7C0)
    val TextoTenue = Color(0xFF919B94)
    val Aviso = Color(0xFFF1C17F)
    val AvisoFuerte = Color(0xFFF2A548)
    val Destino = Color(0xFFEAD793)
    val Peligro = Color(0xFFEB827B)
    val SobreClaro = Color(0xFF0B1A0F)
}
