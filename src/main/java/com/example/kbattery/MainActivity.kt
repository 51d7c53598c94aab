/*
 * Sets up the single activity. It tracks Shizuku's availability and permission in two Compose
 * states, shows an update dialog once per changelog version, and hosts the navigation graph whose
 * screens receive those states and the custom background. The Shizuku listeners are registered in
 * onCreate and removed in onDestroy. Each binder event recomputes both states and asks for
 * permission when the service is up but access has not been granted. The background bitmap is
 * produced again whenever the background settings value changes.
 */
package com.example.kbattery

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.kbattery.data.BackgroundSettings
import com.example.kbattery.data.ModulePreferences
import com.example.kbattery.ui.theme.KbatteryTheme
import rikka.shizuku.Shizuku

class MainActivity : ComponentActivity() {

    /**
     * Screens read both states through the navigation lambdas; after any refresh,
     * shizukuPermission is false whenever shizukuActivated is false.
     */
    private val shizukuActivated = mutableStateOf(false)
    private val shizukuPermission = mutableStateOf(false)

    // Shizuku may start or stop while the app runs, so its state follows the client's events.
    private val binderReceivedListener = Shizuku.OnBinderReceivedListener { refreshShizukuState() }
    private val binderDeadListener = Shizuku.OnBinderDeadListener { refreshShizukuState() }
    /**
     * Sets only the permission state and leaves activation as the last refresh set it.
     */
    private val permissionResultListener = Shizuku.OnRequestPermissionResultListener { _, grantResult ->
        shizukuPermission.value = grantResult == PackageManager.PERMISSION_GRANTED
    }

    private fun refreshShizukuState() {
        shizukuActivated.value = Shizuku.pingBinder()
        // The && short-circuits, so checkSelfPermission is called only after pingBinder has
        // succeeded.
        shizukuPermission.value = shizukuActivated.value &&
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        if (shizukuActivated.value && !shizukuPermission.value) {
            // The answer comes back through permissionResultListener, which updates
            // shizukuPermission.
            Shizuku.requestPermission(SHIZUKU_REQUEST_CODE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Shizuku.addRequestPermissionResultListener(permissionResultListener)
        Shizuku.addBinderDeadListener(binderDeadListener)
        // Sticky: called at once when the binder has already arrived.
        Shizuku.addBinderReceivedListenerSticky(binderReceivedListener)

        // The update dialog shows once per version, with the newest changelog entry.
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // The first changelog entry is taken as the newest, and first() throws if the changelog is
        // empty.
        val latest = CHANGELOG.first()
        // On first launch the stored value is null, which matches no version, so the dialog shows;
        // after dismissal it stays hidden until the first changelog entry carries a different
        // version.
        val showUpdateDialog = mutableStateOf(prefs.getString(KEY_SHOWN_VERSION, null) != latest.version)
        val updateMessage = mutableStateOf(latest.changes.joinToString("\n"))
        // apply() writes the preference asynchronously, while the state change hides the dialog at
        // once.
        val onDismissUpdateDialog = {
            prefs.edit().putString(KEY_SHOWN_VERSION, latest.version).apply()
            showUpdateDialog.value = false
        }

        // Created here, outside any composition: a module list state first made inside a composition
        // loses the saved list that its init loads on IO before that composition's snapshot applies.
        ModulePreferences.getInstance(this)

        setContent {
            KbatteryTheme {
                val navController = rememberNavController()
                val backgroundSettings = BackgroundSettings.getInstance(this)
                val bgSettings = backgroundSettings.currentSettings
                // Keying on bgSettings.value restarts the producer whenever the background
                // settings change, so a new image is loaded.
                val backgroundBitmap = produceState<Bitmap?>(null, bgSettings.value) {
                    MainScreenBackgroundBitmapProducer(this, backgroundSettings)(this)
                }
                val backgroundModifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
                // Routes.MAIN is the start destination, and the other routes are reached through
                // navController.navigate, for example from the changelog button on the main
                // screen.
                NavHost(navController = navController, startDestination = Routes.MAIN) {
                    composable(Routes.MAIN) {
                        MainScreenNavMainContent(
                            navController, backgroundModifier, showUpdateDialog, updateMessage, onDismissUpdateDialog,
                            bgSettings, backgroundBitmap, shizukuActivated, shizukuPermission
                        )(this, it)
                    }
                    composable(Routes.CREATE_MODULE) {
                        MainScreenNavCreateModule(navController, backgroundModifier, bgSettings, backgroundBitmap)(this, it)
                    }
                    composable(Routes.DEEP_POWER_SAVING) {
                        MainScreenNavDeepPowerSaving(navController, shizukuActivated, shizukuPermission)(this, it)
                    }
                    composable(Routes.CHANGELOG) { MainScreenNavChangelog(navController)(this, it) }
                    composable(Routes.ENHANCEMENT_LIBRARY) { MainScreenNavEnhancementLibrary(navController)(this, it) }
                }
            }
        }
    }

    override fun onDestroy() {
        // The same listener instances that onCreate added are removed, so the Shizuku client stops
        // calling into this destroyed activity.
        Shizuku.removeBinderReceivedListener(binderReceivedListener)
        Shizuku.removeBinderDeadListener(binderDeadListener)
        Shizuku.removeRequestPermissionResultListener(permissionResultListener)
        super.onDestroy()
    }

    companion object {
        /**
         * This request code is passed to requestPermission, but the result listener ignores the
         * code it gets back.
         */
        private const val SHIZUKU_REQUEST_CODE = 1000
        private const val PREFS_NAME = "app_prefs"
        private const val KEY_SHOWN_VERSION = "update_dialog_version"
    }
}
