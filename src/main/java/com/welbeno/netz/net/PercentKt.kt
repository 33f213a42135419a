@file:JvmName("PercentKt")

package com.welbeno.netz.net

/** Anteil von [done] an [total] in ganzen Prozent (0–100); null, solange [total] unbekannt (≤ 0) ist. */
fun percentOf(done: Long, total: Long): Int? =
    if (total <= 0) null else (done * 100 / total).toInt().coerceIn(0, 100)
