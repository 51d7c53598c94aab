/*
 * Immutable record of one module's details, commands, enabled state and zip path, serializable
 * with Java serialization.
 */
package com.example.kbattery.data

import java.io.Serializable

/**
 * Only id, name and description are required; other fields default to empty, zero, false or a
 * placeholder author.
 */
data class ModuleItem(
    val id: String,
    val name: String,
    val description: String,
    val author: String = "未知作者",
    val fileSize: Long = 0L,
    val tags: List<String> = emptyList(),
    val enableCommand: String = "",
    val disableCommand: String = "",
    val isEnabled: Boolean = false,
    val zipFilePath: String = ""
) : Serializable
