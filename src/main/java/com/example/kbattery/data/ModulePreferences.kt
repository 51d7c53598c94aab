/*
 * Keeps the list of imported modules in a Compose state, stores it as one JSON string in private
 * SharedPreferences, and keeps copied module zip files in a "modules" folder under the app's files
 * directory. getInstance creates one shared instance, and construction starts a background load
 * that fills the state from the saved string. Adding and removing take the mutex, which stays
 * locked until that load ends, so both wait for the saved list. Status updates, clearing and
 * existence checks do not take the mutex. Each change replaces the list value and then writes the
 * whole list back.
 */
package com.example.kbattery.data

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.example.kbattery.utils.JsonSerializer
import com.example.kbattery.utils.ModulePackager

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 模块偏好管理类
 * 负责存储和管理已导入的模块数据，以及管理模块文件的存储
 */
class ModulePreferences private constructor(context: Context) {
    private val prefs: SharedPreferences
    private val appContext: Context = context.applicationContext
    private val modulesDir: File
    // Held until the saved list is loaded, then by each add or remove, so none of them works on a
    // list that another one is about to replace.
    private val mutex = Mutex(locked = true)

    @Volatile
    var modules: MutableState<List<ModuleItem>> = mutableStateOf(emptyList())
        private set

    init {
        prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        
        // 初始化模块文件存储目录
        modulesDir = File(appContext.filesDir, "modules")
        
        // 异步加载模块数据
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            // loadModules catches its own exceptions, so the unlock below is always reached after
            // a normal load or a failed parse.
            loadModules()
            // This unlock releases any addModule or removeModule call that was waiting for the
            // saved list.
            mutex.unlock()
        }
    }

    /**
     * 确保模块存储目录存在
     */
    private fun ensureModulesDir() {
        if (!modulesDir.exists()) {
            modulesDir.mkdirs()
        }
    }

    /**
     * 从SharedPreferences加载模块数据
     */
    private fun loadModules() {
        try {
            // With nothing saved yet, the default empty string leaves the list empty; unreadable
            // JSON also resets the list to empty.
            val moduleListJson = prefs.getString(KEY_MODULES, "") ?: ""
            if (moduleListJson.isNotBlank()) {
                modules.value = JsonSerializer.deserialize(moduleListJson)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            modules.value = emptyList()
        }
    }

    /**
     * 保存模块数据到SharedPreferences
     */
    private suspend fun saveModules() {
        withContext(Dispatchers.IO) {
            try {
                val moduleListJson = JsonSerializer.serialize(modules.value)
                // apply() updates the preferences in memory at once and writes to disk in the
                // background, so a failed write is not reported here.
                prefs.edit().putString(KEY_MODULES, moduleListJson).apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 添加模块到列表
     */
    suspend fun addModule(module: ModuleItem) = mutex.withLock {
        withContext(Dispatchers.IO) {
            try {
                val currentList = modules.value.toMutableList()
                // A blank zip path means the module has no archive yet, so ModulePackager builds
                // one and its size is recorded. Otherwise the given zip is copied in as
                // "<id>.zip", and the stored path points at that copy.
                val processedModule = if (module.zipFilePath.isBlank()) {
                    val zipPath = ModulePackager.createModuleZip(appContext, module)
                    module.copy(
                        fileSize = File(zipPath).length(),
                        zipFilePath = zipPath
                    )
                } else {
                    ensureModulesDir()
                    val sourceZip = File(module.zipFilePath)
                    if (!sourceZip.exists()) {
                        throw Exception("模块 ZIP 文件不存在：${module.zipFilePath}")
                    }

                    val moduleDestFile = File(modulesDir, "${module.id}.zip")
                    // overwrite = true replaces an earlier copy that has the same id.
                    sourceZip.copyTo(moduleDestFile, overwrite = true)
                    module.copy(zipFilePath = moduleDestFile.absolutePath)
                }
                // Ids are not checked here, so adding an id that is already listed appends a
                // second entry.
                currentList.add(processedModule)
                val updatedList = currentList.toList()
                modules.value = updatedList

                saveModules()

                withContext(Dispatchers.Main) {
                    modules.value = updatedList
                }
            } catch (e: Exception) {
                // Any failure, including a missing source zip, is rethrown with only the original
                // message. A failure before the list is assigned leaves the list unchanged.
                throw Exception("添加模块失败：${e.message}")
            }
        }
    }

    /**
     * 从列表中移除模块
     */
    suspend fun removeModule(moduleId: String) = mutex.withLock {
        withContext(Dispatchers.IO) {
            try {
                // 删除模块文件
                val module = modules.value.firstOrNull { it.id == moduleId }
                // Only the first matching entry's file is deleted, while removeAll below drops
                // every entry with that id. An unknown id deletes nothing, but the list is still
                // saved.
                module?.zipFilePath?.let { zipPath ->
                    val file = File(zipPath)
                    if (file.exists()) {
                        file.delete()
                    }
                }
                
                val currentList = modules.value.toMutableList()
                currentList.removeAll { it.id == moduleId }
                modules.value = currentList
                
                saveModules()
            } catch (e: Exception) {
                // Failures are rethrown as a plain Exception with the original message, as in
                // addModule.
                throw Exception("删除模块失败：${e.message}")
            }
        }
    }

    /**
     * 更新模块启用状态
     */
    suspend fun updateModuleStatus(moduleId: String, isEnabled: Boolean) {
        withContext(Dispatchers.IO) {
            try {
                val currentList = modules.value
                val index = currentList.indexOfFirst { it.id == moduleId }
                if (index >= 0) {
                    val module = currentList[index]
                    // Nothing is written when the id is missing or the flag already matches.
                    // Errors are only printed, never thrown to the caller.
                    if (module.isEnabled != isEnabled) {
                        val updatedList = currentList.toMutableList()
                        updatedList[index] = module.copy(isEnabled = isEnabled)
                        modules.value = updatedList
                        saveModules()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 检查模块是否存在
     */
    fun isModuleExists(moduleId: String): Boolean {
        return modules.value.any { it.id == moduleId }
    }

    /**
     * 清空所有模块
     */
    suspend fun clearAllModules() {
        withContext(Dispatchers.IO) {
            try {
                // 删除模块存储目录及其所有内容
                modulesDir.deleteRecursively()
                modules.value = emptyList()
                saveModules()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private const val PREF_NAME = "module_preferences"
        private const val KEY_MODULES = "imported_modules"

        @Volatile
        private var instance: ModulePreferences? = null

        fun getInstance(context: Context): ModulePreferences {
            // The volatile read skips the lock once the instance exists. The second check inside
            // the lock stops two threads from both constructing it. Only the first caller's
            // context is used.
            return instance ?: synchronized(this) {
                instance ?: ModulePreferences(context).also { instance = it }
            }
        }
    }
}
