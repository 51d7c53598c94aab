/*
 * Writes a module's description and its enable and disable scripts as the three entries of one zip
 * under filesDir/modules, named after the module id. It returns the zip's absolute path for the
 * caller to store as zipFilePath.
 */
package com.example.kbattery.utils

import android.content.Context
import com.example.kbattery.data.ModuleItem
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Packs a created module into filesDir/modules/<id>.zip, the folder ModulePreferences keeps and
 * shares module files from.
 */
object ModulePackager {
    fun createModuleZip(context: Context, module: ModuleItem): String {
        // If something that is not a folder already sits at this path, no folder is created.
        // Opening the zip below then throws, and failedAddKeepsListUnchanged relies on this.
        val dir = File(context.filesDir, "modules").apply { mkdirs() }
        // The same id gives the same file name, so packing a module again overwrites its earlier
        // zip.
        val zipFile = File(dir, "${module.id}.zip")
        // use closes the stream even when a write throws. On success, closing also finishes the
        // zip.
        ZipOutputStream(zipFile.outputStream()).use { zip ->
            mapOf(
                "description.txt" to module.description,
                "enable.sh" to module.enableCommand,
                "disable.sh" to module.disableCommand
            ).forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(name))
                // Kotlin's toByteArray defaults to UTF-8, so Chinese text reads back unchanged
                // with the default reader, as zipHoldsDescriptionAndScripts does.
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return zipFile.absolutePath
    }
}
