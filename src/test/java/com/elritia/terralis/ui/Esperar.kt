package com.elritia.terralis.ui

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Polls [condicion] for up to [limiteMs]. View models resume on the main looper after each trip off it
 * (disk, network), so the looper is idled while polling.
 */
fun esperar(limiteMs: Long = 20_000, condicion: () -> Boolean) {
    val limite = System.currentTimeMillis() + limiteMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicion()) return
        check(System.currentTimeMillis() < limite) { "La condición no se cumplió en ${limiteMs / 1000} s" }
        Thread.sleep(20)
    }
}
