/*
 * Runs a long-lived service that, every 15 seconds, reads two switches from the "library_settings"
 * preferences and writes the matching values into secure system settings through SettingsWriter.
 * onCreate opens the preferences, sets up the notification channel and starts one coroutine loop;
 * if the notification cannot be set up or posted, the loop still runs without it. Each pass
 * rewrites the notification text to list the active features. onDestroy cancels the scope, which
 * ends the loop.
 */
package com.example.kbattery

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.BatteryManager
import android.os.IBinder
import android.util.Log
import com.example.kbattery.utils.SettingsWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ForegroundKeepAliveService : Service() {

    /**
     * IO dispatcher because each pass does preference and settings I/O; the SupervisorJob keeps
     * one failed child from cancelling the scope, and cancelling the scope is what stops the loop.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Assigned in onCreate before any loop is launched, so every pass can read it.
     */
    private lateinit var prefs: SharedPreferences

    companion object {
        private const val PREFS_NAME = "library_settings"
        private const val CHANNEL_ID = "keep_alive_service_channel"
        /**
         * Shared by startForeground and later notify calls, so each status update replaces the
         * foreground notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 1109
        /**
         * Milliseconds between passes, counted after a pass finishes, so passes never overlap.
         */
        private const val EXECUTION_INTERVAL = 15000L

        /**
         * After startForegroundService the service must call startForeground soon; an exception
         * from this call is logged, not thrown to the caller.
         */
        fun startService(context: Context) {
            try {
                val intent = Intent(context, ForegroundKeepAliveService::class.java)
                context.startForegroundService(intent)
            } catch (e: Exception) {
                Log.e("KeepAliveService", "startService failed", e)
            }
        }

        /**
         * Stopping leads to onDestroy, which cancels the loop.
         */
        fun stopService(context: Context) {
            try {
                val intent = Intent(context, ForegroundKeepAliveService::class.java)
                context.stopService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // If the channel cannot be created, the foreground path is skipped and the catch below
        // starts the same loop without a notification.
        try {
            createNotificationChannel()
            startForegroundLoop()
        } catch (e: Exception) {
            Log.e("KeepAliveService", "onCreate failed, falling back to loop without foreground", e)
            // Start loop without foreground notification
            serviceScope.launch {
                while (isActive) {
                    try { executeEnabledFeatures() } catch (e: Exception) { Log.e("KeepAliveService", "executeEnabledFeatures error", e) }
                    delay(EXECUTION_INTERVAL)
                }
            }
        }
    }

    /**
     * Does no work per start request: the loop is launched only in onCreate, so repeated
     * startService calls reuse the running loop. START_STICKY asks the system to recreate the
     * service after it is killed, which runs onCreate and the loop again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startForegroundLoop() {
        try {
            // Empty text makes createNotification show its placeholder until the first pass
            // replaces it.
            val notification = createNotification("")
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.w("KeepAliveService", "startForeground failed, running without notification", e)
        }

        // Launched even when startForeground failed; an exception in one pass is logged and the
        // next pass still runs after the delay.
        serviceScope.launch {
            while (isActive) {
                try { executeEnabledFeatures() } catch (e: Exception) { Log.e("KeepAliveService", "executeEnabledFeatures error", e) }
                delay(EXECUTION_INTERVAL)
            }
        }
    }

    /**
     * Rereads both switches on every pass, so a preference change takes effect within one
     * interval; with both off it writes nothing and only reports the idle status. If an apply call
     * throws, the notification is not updated for that pass.
     */
    private suspend fun executeEnabledFeatures() {
        val directPowerEnabled = prefs.getBoolean("direct_power", false)
        val frameInterpolationEnabled = prefs.getBoolean("global_frame_interpolation", false)

        val activeFeatures = mutableListOf<String>()
        if (directPowerEnabled) {
            activeFeatures.add("直驱供电")
            applyDirectPowerSettings()
        }
        if (frameInterpolationEnabled) {
            activeFeatures.add("全局插帧")
            applyFrameInterpolation()
        }

        val statusText = if (activeFeatures.isNotEmpty()) {
            "正在执行: ${activeFeatures.joinToString(", ")}"
        } else {
            "无启用功能"
        }
        updateNotification(statusText)
    }

    private fun applyDirectPowerSettings() {
        val cr: ContentResolver = contentResolver

        // Fixed values are written on every pass, so a change made to these keys elsewhere is
        // overwritten within one interval.
        SettingsWriter.putSecure(cr, "power_engine_and_plugged_state_and_charging_aod", "1,1,true")
        SettingsWriter.putSecure(cr, "settings_battery_charge_director", "1")
        SettingsWriter.putSecure(cr, "settings_battery_charge_director_game_cube", "1")
        SettingsWriter.putSecure(cr, "vivo_keyguard_super_speed_charge_switch", "0")
        SettingsWriter.putSecure(cr, "balance_charge_switch", "0")
        SettingsWriter.putSecure(cr, "vivo_keyguard_show_charge_mode_switch", "0")

        val batteryManager = getSystemService(BATTERY_SERVICE) as BatteryManager
        // Current charge percentage; at 80 % the upper value becomes "80", and because this
        // repeats each pass it follows the battery level as it changes.
        val batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        SettingsWriter.putSecure(cr, "smart_charge_upper_value", batteryLevel.toString())
    }

    private fun applyFrameInterpolation() {
        // Writes the same fixed string on every pass while the switch is on.
        SettingsWriter.putSecure(contentResolver, "gamecube_frame_interpolation", "1:1:pid:48:144")
    }

    /**
     * Failures are only logged, so a notification problem never stops the loop.
     */
    private fun updateNotification(contentText: String) {
        try {
            val notification = createNotification(contentText)
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.w("KeepAliveService", "updateNotification failed", e)
        }
    }

    /**
     * IMPORTANCE_LOW keeps the ongoing notification silent; creating a channel whose ID already
     * exists leaves the existing channel in place.
     */
    private fun createNotificationChannel() {
        val serviceChannel = NotificationChannel(
            CHANNEL_ID,
            "系统功能服务",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "循环执行已开启的系统功能" }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(serviceChannel)
    }

    private fun createNotification(contentText: String): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds;
        // FLAG_IMMUTABLE stops the receiver from altering the intent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("系统功能运行中")
            .setContentText(contentText.ifEmpty { "正在执行系统功能..." })
            .setSmallIcon(R.drawable.ic_app_logo)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }
}
