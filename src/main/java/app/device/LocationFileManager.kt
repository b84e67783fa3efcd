/*
 * Stores the device's city and state in app preferences and mirrors them as a JSON object with
 * "city" and "state" into location.json under two folders of the media storage root.
 * updateLocationFileFromPreferences reads those preferences and passes them to writeLocationFile,
 * so it writes nothing until saveCityState has stored both values. File writing runs on the IO
 * dispatcher and succeeds when at least one path ends up with a non-empty file.
 */
package app.device

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileWriter

object LocationFileManager {
    
    /**
     * Retorna os caminhos onde o location.json é salvo
     */
    fun buildLocationFilePaths(context: Context): List<String> {
        val root = MediaStorage.resolveRoot(context)
        // Both paths hang off the same root from MediaStorage.resolveRoot, and writeLocationFile
        // writes them in this list order.
        return listOf(
            File(root, "PlayTV_Content/location.json").absolutePath,
            File(root, "playtv_media/location.json").absolutePath
        )
    }

    /**
     * Salva cidade e estado nas preferências do app
     */
    suspend fun saveCityState(context: Context, city: String, state: String) {
        val prefs = AppPreferences(context)
        // These keys must match the ones read in getCityStateFromPreferences.
        prefs.setPref("location_city", city)
        prefs.setPref("location_state", state)
        android.util.Log.d("LocationFileManager", "Localização salva nas preferências: $city, $state")
    }

    /**
     * Obtém cidade e estado das preferências
     */
    suspend fun getCityStateFromPreferences(context: Context): Pair<String?, String?> {
        val prefs = AppPreferences(context)
        val city = prefs.getPrefOrDefault("location_city", "")
        val state = prefs.getPrefOrDefault("location_state", "")
        
        // The result is all-or-nothing: city "X" with state "" gives (null, null), so callers
        // never see a half pair.
        return if (city.isNotEmpty() && state.isNotEmpty()) {
            Pair(city, state)
        } else {
            Pair(null, null)
        }
    }

    /**
     * Atualiza o arquivo de localização com os dados das preferências
     */
    suspend fun updateLocationFileFromPreferences(context: Context): Boolean {
        val (city, state) = getCityStateFromPreferences(context)
        // Whitespace-only values pass this null check and are rejected later by the isBlank test
        // in writeLocationFile.
        return if (city != null && state != null) {
            writeLocationFile(context, city, state)
        } else {
            android.util.Log.w("LocationFileManager", "Não foi possível atualizar location.json: Preferências vazias")
            false
        }
    }

    /**
     * Cria/atualiza o location.json em cada um dos caminhos conhecidos.
     */
    suspend fun writeLocationFile(context: Context, city: String, state: String): Boolean {
        return withContext<Boolean>(Dispatchers.IO) {
            if (city.isBlank() || state.isBlank()) {
                android.util.Log.e("LocationFileManager", "Cidade ou estado vazios, não criando location.json")
                return@withContext false
            }

            val jsonContent = try {
                val jsonObject = org.json.JSONObject().apply {
                    put("city", city)
                    put("state", state)
                }
                jsonObject.toString()
            } catch (e: Exception) {
                android.util.Log.e("LocationFileManager", "Erro ao gerar JSON: ${e.message}")
                return@withContext false
            }

            var fileCreated = false
            // Each path is tried on its own, so a failure on the first path does not stop the
            // second.
            buildLocationFilePaths(context).forEach { path ->
                try {
                    val file = File(path)
                    file.parentFile?.mkdirs()
                    // Passing false overwrites any previous content instead of appending to it.
                    FileWriter(file, false).use { writer ->
                        writer.write(jsonContent)
                        writer.flush()
                    }
                    // A single success is enough: if the first path throws and the second is
                    // written, the result is true.
                    if (file.exists() && file.length() > 0) {
                        fileCreated = true
                        android.util.Log.d("LocationFileManager", "✅ location.json criado: $path")
                    }
                } catch (e: Exception) {
                    android.util.Log.e("LocationFileManager", "Erro ao criar arquivo em $path: ${e.message}")
                }
            }

            fileCreated
        }
    }
}
