/*
 * Lists alert kinds: entering, leaving, nearing limits, arriving and country borders.
 */
package com.elritia.terralis.domain

/** Tipos de alerta. */
enum class TipoAlerta {
    ENTRANDO,
    SALIENDO,
    CERCA_DEL_LIMITE,
    LIMITE_MULTIPLE,
    LIMITE_AL_COSTADO,
    LLEGANDO_AL_DESTINO,
    CAMBIO_DE_PAIS,
    FRONTERA_ADELANTE,
}
