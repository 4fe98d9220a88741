package com.elritia.terralis.ui

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.elritia.terralis.domain.Ubicacion
import com.elritia.terralis.location.EstadoSeguimiento
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The Compose rule that launches MainActivity. AndroidViewModelFactory keeps the first Application
 * it is given in a static field, and Robolectric makes a new Application for each test in the same
 * class loader: without the reset, a later test's view models would act on an earlier test's
 * Application. It runs here because the rule launches the activity before any @Before.
 */
fun reglaMainActivity(): AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
    return createAndroidComposeRule<MainActivity>()
}

/** EstadoSeguimiento is process-wide and offers no way back to "no fix yet", which each screen test starts from. */
fun olvidarLaUbicacion() {
    val campo = EstadoSeguimiento::class.java.getDeclaredField("_ubicacion").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    (campo.get(null) as MutableStateFlow<Ubicacion?>).value = null
}
