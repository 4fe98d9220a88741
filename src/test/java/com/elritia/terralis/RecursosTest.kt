/*
 * Checks under Robolectric that the generated R class and the packaged resources agree: app_name
 * keeps a fixed numeric ID and resolves to the app's name through the application context.
 */
package com.elritia.terralis

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecursosTest {
    @Test
    fun losRecursosCarganConLosIdsDelRCometido() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals(0x7f0a0001, R.string.app_name)
        assertEquals("Terralis", context.getString(R.string.app_name))
    }
}
