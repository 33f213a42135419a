package com.welbeno.netz.ui.theme

/**
 * The app's theme choice. The settings dialog lists the entries in this order; [key] is what
 * UserPreferences stores, [displayName] what Settings shows.
 */
enum class ThemeMode(val key: String, val displayName: String) {
    System("system", "System"),
    Light("light", "Hell"),
    Dark("dark", "Dunkel"),
    ;

    companion object {
        /** An unset or unknown key gives [System]. */
        fun fromKey(key: String?): ThemeMode = entries.firstOrNull { it.key == key } ?: System
    }
}
