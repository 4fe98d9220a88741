/*
 * Defines a suspending function that returns its Boolean argument unchanged.
 */
package com.elritia.terralis.ui.mapa

private suspend fun filtro(valor: Boolean) = valor
