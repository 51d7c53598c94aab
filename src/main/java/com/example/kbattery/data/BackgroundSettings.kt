/*
 * Keeps one process-wide instance that stores background image settings in SharedPreferences and
 * mirrors them in a Compose mutable state, so readers of currentSettings see each change.
 * setBackground copies the picked image into app-private storage, decodes a downsampled bitmap,
 * and takes the colours and dark flag from ColorExtractor before saving. Every mutator builds a
 * new BackgroundSettingsData and passes it to saveSettings, which writes preferences and then
 * replaces the state value. The image always lives under one fixed file name, so a new image
 * overwrites the old one and clearBackground deletes it.
 */
package com.example.kbattery.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.toArgb
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 背景设置管理器
 * 使用单例模式全局共享背景设置状态
 */
class BackgroundSettings private constructor(context: Context) {

    /**
     * Preferences come from the context given on first creation. File work uses appContext, the
     * application context, which the singleton keeps alive.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val appContext = context.applicationContext

    // Compose 状态，用于响应式更新
    val currentSettings = mutableStateOf(loadSettings())

    companion object {
        private const val PREF_NAME = "background_settings"
        private const val KEY_BACKGROUND_URI = "background_uri"
        private const val KEY_IS_ENABLED = "is_enabled"
        private const val KEY_PRIMARY_COLOR = "primary_color"
        private const val KEY_SECONDARY_COLOR = "secondary_color"
        private const val KEY_TERTIARY_COLOR = "tertiary_color"
        private const val KEY_IS_DARK_THEME = "is_dark_theme"
        private const val KEY_GLASS_EFFECT = "glass_effect_enabled"

        // The path of this file is what gets stored under the URI key, not the content URI the
        // user picked.
        private const val BACKGROUND_FILE_NAME = "custom_background.jpg"

        // 单例实例
        @Volatile
        private var instance: BackgroundSettings? = null

        // Double-checked locking on the volatile field builds the instance once. Context arguments
        // on later calls are ignored.
        fun getInstance(context: Context): BackgroundSettings {
            return instance ?: synchronized(this) {
                instance ?: BackgroundSettings(context).also { instance = it }
            }
        }
    }

    /**
     * 加载保存的设置（带默认值）
     */
    private fun loadSettings(): BackgroundSettingsData {
        // A stored colour of 0 reads back as null, the same as a missing key, so an extracted ARGB
        // value of 0 is indistinguishable from "no colour". Glass effect defaults to true when
        // never saved.
        return BackgroundSettingsData(
            backgroundUri = prefs.getString(KEY_BACKGROUND_URI, null),
            isBackgroundEnabled = prefs.getBoolean(KEY_IS_ENABLED, false),
            extractedPrimaryColor = prefs.getInt(KEY_PRIMARY_COLOR, 0).takeIf { it != 0 },
            extractedSecondaryColor = prefs.getInt(KEY_SECONDARY_COLOR, 0).takeIf { it != 0 },
            extractedTertiaryColor = prefs.getInt(KEY_TERTIARY_COLOR, 0).takeIf { it != 0 },
            isDarkTheme = prefs.getBoolean(KEY_IS_DARK_THEME, false),
            isGlassEffectEnabled = prefs.getBoolean(KEY_GLASS_EFFECT, true)
        )
    }

    /**
     * 保存设置
     */
    private fun saveSettings(settings: BackgroundSettingsData) {
        prefs.edit().apply {
            putString(KEY_BACKGROUND_URI, settings.backgroundUri)
            putBoolean(KEY_IS_ENABLED, settings.isBackgroundEnabled)
            // A null colour removes its key rather than storing 0, which keeps loadSettings
            // returning null for it.
            settings.extractedPrimaryColor?.let { putInt(KEY_PRIMARY_COLOR, it) } ?: remove(KEY_PRIMARY_COLOR)
            settings.extractedSecondaryColor?.let { putInt(KEY_SECONDARY_COLOR, it) } ?: remove(KEY_SECONDARY_COLOR)
            settings.extractedTertiaryColor?.let { putInt(KEY_TERTIARY_COLOR, it) } ?: remove(KEY_TERTIARY_COLOR)
            putBoolean(KEY_IS_DARK_THEME, settings.isDarkTheme)
            putBoolean(KEY_GLASS_EFFECT, settings.isGlassEffectEnabled)
            // apply() writes to disk asynchronously. The in-memory state below is updated without
            // waiting for that write.
            apply()
        }
        // 更新 Compose 状态，触发响应式更新
        currentSettings.value = settings
    }

    /**
     * 设置自定义背景
     * @param uri 图片URI
     * @return 提取的颜色信息
     */
    suspend fun setBackground(uri: Uri): Result<BackgroundSettingsData> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. Any exception from opening, copying, decoding or colour
        // extraction becomes Result.failure instead of propagating.
        try {
            // 获取图片输入流并复制到私有目录
            val inputStream = appContext.contentResolver.openInputStream(uri)
                ?: return@withContext Result.failure(Exception("无法打开图片"))

            val backgroundFile = File(appContext.filesDir, BACKGROUND_FILE_NAME)

            // Both streams are closed by use even if copyTo throws.
            inputStream.use { input ->
                FileOutputStream(backgroundFile).use { output ->
                    input.copyTo(output)
                }
            }

            // 提取颜色（使用内存优化版本）
            val bitmap = decodeSampledBitmap(backgroundFile.absolutePath, 360, 640)
                ?: return@withContext Result.failure(Exception("图片解码失败"))

            // Colours come from a bitmap sampled towards 360x640, smaller than the 720x1280
            // default used by getBackgroundBitmap.
            val colors = ColorExtractor.extractColors(bitmap)
            val isDark = ColorExtractor.isDarkImage(bitmap)

            // isGlassEffectEnabled is not passed, so the previous glass choice is not carried
            // over.
            val newSettings = BackgroundSettingsData(
                backgroundUri = backgroundFile.absolutePath,
                isBackgroundEnabled = true,
                extractedPrimaryColor = colors.primary.toArgb(),
                extractedSecondaryColor = colors.secondary.toArgb(),
                extractedTertiaryColor = colors.tertiary.toArgb(),
                isDarkTheme = isDark
            )

            saveSettings(newSettings)
            Result.success(newSettings)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 清除自定义背景
     */
    fun clearBackground() {
        // The result of delete is ignored; settings are reset whether or not the file went away.
        val backgroundFile = File(appContext.filesDir, BACKGROUND_FILE_NAME)
        if (backgroundFile.exists()) {
            backgroundFile.delete()
        }

        // Every field except the flag takes the constructor defaults, so the stored colours, path
        // and dark flag are also dropped.
        val newSettings = BackgroundSettingsData(
            isBackgroundEnabled = false
        )

        saveSettings(newSettings)
    }

    /**
     * 切换背景启用状态
     */
    fun toggleBackground(enabled: Boolean) {
        val current = currentSettings.value
        // Enabling is refused without a stored path; disabling always proceeds. Only the path is
        // checked here, not whether the file exists.
        if (enabled && current.backgroundUri == null) {
            // 无法启用，没有背景图
            return
        }

        val newSettings = current.copy(isBackgroundEnabled = enabled)
        saveSettings(newSettings)
    }

    /**
     * 切换玻璃效果
     */
    fun toggleGlassEffect(enabled: Boolean) {
        val current = currentSettings.value
        val newSettings = current.copy(isGlassEffectEnabled = enabled)
        saveSettings(newSettings)
    }

    /**
     * 获取背景图片文件
     */
    fun getBackgroundFile(): File? {
        val file = File(appContext.filesDir, BACKGROUND_FILE_NAME)
        return if (file.exists()) file else null
    }

    /**
     * 获取背景图片Bitmap
     * @param maxWidth 最大宽度（用于压缩）
     * @param maxHeight 最大高度（用于压缩）
     */
    fun getBackgroundBitmap(maxWidth: Int = 720, maxHeight: Int = 1280): Bitmap? {
        // Two decode passes: the bounds-only pass fills outWidth/outHeight without allocating
        // pixels, and the second decodes at the computed sample size.
        val file = getBackgroundFile() ?: return null

        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(file.absolutePath, options)

        val scaleFactor = calculateInSampleSize(options, maxWidth, maxHeight)

        options.apply {
            inJustDecodeBounds = false
            inSampleSize = scaleFactor
        }

        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        // If the bounds pass failed, outWidth/outHeight are negative, neither exceeds the request,
        // and 1 is returned.
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Doubles while both halved sides still reach the request. For example, 3000x4000
            // against 720x1280 gives halves 1500 and 2000; at 2 they are 750 and 1000, and 1000 <
            // 1280 stops the loop. The result is 2, giving 1500x2000.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * 解码采样Bitmap（内存优化）
     */
    private fun decodeSampledBitmap(filePath: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        // Same two-pass decode as getBackgroundBitmap. It returns null when the file cannot be
        // decoded, which setBackground reports as a failure.
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(filePath, options)

        options.inJustDecodeBounds = false
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        return BitmapFactory.decodeFile(filePath, options)
    }

    /**
     * 检查是否有自定义背景
     */
    fun hasBackground(): Boolean {
        // All three must hold. The file check uses the fixed name rather than the stored path.
        return currentSettings.value.isBackgroundEnabled &&
               currentSettings.value.backgroundUri != null &&
               File(appContext.filesDir, BACKGROUND_FILE_NAME).exists()
    }
}
