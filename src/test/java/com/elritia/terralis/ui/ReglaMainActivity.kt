package com.elritia.terralis.ui

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule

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
