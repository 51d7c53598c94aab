/*
 * A version label paired with its list of change descriptions.
 */
package com.example.kbattery

data class ChangelogItem(
    val version: String,
    val changes: List<String>
)
