/*
 * Makes sure each package under imported_packages has a cached icon bitmap, then builds the
 * imported game list with loadImportedGames. Icons are fetched only for packages missing from
 * iconCache, so cached ones cost nothing on later calls.
 */
package com.example.kbattery

import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import androidx.collection.LruCache

// 根据 imported_packages 读取导入项，必要时补齐图标缓存
fun loadImportedGamesWithIcons(
    prefs: SharedPreferences,
    packageManager: PackageManager,
    distinctGames: List<InstalledGameCandidate>,
    iconCache: LruCache<String, Bitmap>
): List<ImportedGame> {
    val importedPkgs = prefs.getStringSet("imported_packages", emptySet()) ?: emptySet()
    importedPkgs.forEach { pkgName ->
        if (iconCache.get(pkgName) == null) {
            // 使用 runCatching 忽略图标加载失败
            runCatching {
                val drawable = packageManager.getApplicationIcon(pkgName)
                // A BitmapDrawable's own bitmap is cached directly, with no redraw.
                val bitmap = when (drawable) {
                    is BitmapDrawable -> drawable.bitmap
                    else -> {
                        // 非 BitmapDrawable 时将其绘制到新建的 Bitmap 上
                        val width = drawable.intrinsicWidth.coerceAtLeast(1)
                        val height = drawable.intrinsicHeight.coerceAtLeast(1)
                        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bmp ->
                            val canvas = Canvas(bmp)
                            // Bounds are set to the whole canvas so the drawing fills the bitmap,
                            // whatever bounds the drawable had before.
                            drawable.setBounds(0, 0, canvas.width, canvas.height)
                            drawable.draw(canvas)
                        }
                    }
                }
                // Reached only on success; a package that fails, such as one no longer installed,
                // stays uncached and is tried again on the next call.
                iconCache.put(pkgName, bitmap)
            }
        }
    }
    return loadImportedGames(packageManager, distinctGames, prefs)
}
