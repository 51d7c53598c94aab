/*
 * Builds one candidate per launcher-entry activity, pairing its package name with its display
 * label.
 */
package com.example.kbattery

import android.content.Intent
import android.content.pm.PackageManager

// 从 PackageManager 读取启动器可见的应用
fun loadLauncherGames(packageManager: PackageManager): ArrayList<InstalledGameCandidate> {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // There is one result per matching activity, so a package with several launcher activities
    // appears more than once.
    val appList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)

    return ArrayList<InstalledGameCandidate>(appList.size).apply {
        for (app in appList) {
            val pkgName = app.activityInfo.packageName
            val label = try {
                app.loadLabel(packageManager).toString()
            } catch (e: Exception) {
                pkgName
            }
            add(
                InstalledGameCandidate(
                    packageName = pkgName,
                    appName = label
                )
            )
        }
    }
}
