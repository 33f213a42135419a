package com.welbeno.netz.net

/**
 * Bietet einen neuen Prozentwert nur dann an, wenn sich dieser gegenüber dem zuletzt gemeldeten
 * Wert geändert hat.
 */
class PercentTracker(private val total: Long) {
    /**
     * -1 is never a real percent, so the first valid value is always reported.
     */
    private var last = -1

    /** Liefert den neuen Prozentwert, falls er sich geändert hat, sonst `null`. */
    fun update(written: Long): Int? {
        val percent = percentOf(written, total) ?: return null
        if (percent == last) return null
        last = percent
        return percent
    }
}
