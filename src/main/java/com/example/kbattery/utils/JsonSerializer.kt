/*
 * Converts the module list to and from a JSON array string, with one object per ModuleItem, a
 * fixed key per field and the tags as a nested string array. deserialize expects exactly what
 * serialize writes. The strict getters throw JSONException on a missing key or a wrong type, and
 * array order is kept both ways.
 */
package com.example.kbattery.utils

import com.example.kbattery.data.ModuleItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Module list <-> JSON for ModulePreferences; every ModuleItem field is written and read back.
 */
object JsonSerializer {
    /**
     * An empty list yields "[]". Values go through JSONObject.put, so org.json escapes quotes and
     * newlines in descriptions and scripts. The test module with quoted text and a two-line enable
     * script depends on that round trip.
     */
    fun serialize(modules: List<ModuleItem>): String = JSONArray().apply {
        modules.forEach { m ->
            put(
                JSONObject()
                    .put("id", m.id)
                    .put("name", m.name)
                    .put("description", m.description)
                    .put("author", m.author)
                    .put("fileSize", m.fileSize)
                    .put("tags", JSONArray(m.tags))
                    .put("enableCommand", m.enableCommand)
                    .put("disableCommand", m.disableCommand)
                    .put("isEnabled", m.isEnabled)
                    .put("zipFilePath", m.zipFilePath)
            )
        }
    }.toString()

    fun deserialize(json: String): List<ModuleItem> {
        val array = JSONArray(json)
        // Builds one ModuleItem per array index, keeping order. An element that is not an object
        // makes getJSONObject throw.
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            // Tags are read one element at a time as strings, so ["x","y"] becomes listOf("x",
            // "y").
            val tags = o.getJSONArray("tags")
            ModuleItem(
                id = o.getString("id"),
                name = o.getString("name"),
                description = o.getString("description"),
                author = o.getString("author"),
                fileSize = o.getLong("fileSize"),
                tags = (0 until tags.length()).map { tags.getString(it) },
                enableCommand = o.getString("enableCommand"),
                disableCommand = o.getString("disableCommand"),
                isEnabled = o.getBoolean("isEnabled"),
                zipFilePath = o.getString("zipFilePath")
            )
        }
    }
}
