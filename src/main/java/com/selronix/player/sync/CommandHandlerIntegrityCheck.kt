/*
 * Checks media records from the DAO against the files on disk and returns counts of checked, valid
 * and invalid items, plus the details of each invalid one. With a media_ids array in params, only
 * those ids are checked; otherwise every item with status completed is.
 */
package com.selronix.player.sync

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Verifica integridade dos arquivos de mídia no cache. */
internal suspend fun CommandHandler.integrityCheck(params: JSONObject?): JSONObject {
    val mediaIds = params?.optJSONArray("media_ids")?.let { arr ->
        (0 until arr.length()).map { arr.getString(it) }
    }

    val items = if (mediaIds != null) {
        // Requested ids that have no record are skipped, so checked can be smaller than the list
        // passed in.
        dao.getAllMedia().filter { it.mediaId in mediaIds }
    } else {
        dao.getAllMedia().filter { it.status == "completed" }
    }

    val results = items.map { item ->
        val file = File(item.filePath)
        // The order matters: a missing file is never reported as empty. An expectedSize of 0 or
        // less skips the size check, so a 500-byte file with expectedSize 0 is valid.
        val status = when {
            !file.exists() -> "missing"
            file.length() == 0L -> "empty"
            item.expectedSize > 0 && file.length() != item.expectedSize -> "size_mismatch"
            else -> "valid"
        }

        JSONObject().apply {
            put("media_id", item.mediaId)
            put("status", status)
            put("file_size", file.length())
            put("expected_size", item.expectedSize)
        }
    }

    val valid = results.filter { it.getString("status") == "valid" }
    val invalid = results.filter { it.getString("status") != "valid" }

    return JSONObject().apply {
        put("checked", results.size)
        put("valid", valid.size)
        put("invalid", invalid.size)
        put("invalid_items", JSONArray(invalid))
        put("timestamp", System.currentTimeMillis())
    }
}
