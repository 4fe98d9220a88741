package com.elritia.terralis.ui

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Polls [condicion] for up to 20 s. View models resume on the main looper after each trip off it
 * (disk, network), so the looper is idled while polling.
 */
fun esperar(condicion: () -> Boolean) {
    val limite = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicion()) return
        check(System.currentTimeMillis() < limite) { "La condición no se cumplió en 20 s" }
        Thread.sleep(20)
    }
}
