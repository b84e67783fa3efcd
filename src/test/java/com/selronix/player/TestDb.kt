package com.selronix.player

import com.selronix.player.persistence.AppDatabase

/** Each Robolectric test gets a new app folder: the next getDatabase opens a new file there. */
fun resetDatabase() {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply {
        isAccessible = true
        (get(null) as AppDatabase?)?.close()
        set(null, null)
    }
}
