package parser

import android.util.Log
import com.google.gson.Gson
import com.selronix.player.layout.models.Layout
import com.selronix.player.layout.models.LayoutResponse

/**
 * Reads a layout item's JSON (`{"layouts":[…]}`) into its first Layout, tagged with the media item
 * it came from and that item's place in the playlist.
 */
object LayoutParser {
    private val gson = Gson()

    /** Null when the JSON is not a layout or holds none. */
    fun parse(json: String, mediaId: String, position: Int): Layout? = try {
        // Only the first layout is used; Gson gives null for empty input, which returns null here
        // too.
        gson.fromJson(json, LayoutResponse::class.java)?.layouts?.firstOrNull()?.apply {
            sourceMediaId = mediaId
            sourceMediaPosition = position
        }
    } catch (e: Exception) {
        Log.e("LayoutParser", "Layout JSON invalido ($mediaId): ${e.message}")
        null
    }
}
