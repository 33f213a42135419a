package com.welbeno.netz.ui.theme

import androidx.compose.ui.graphics.Color

/** Markenfarben. */
val WelbenoCyanBrand = Color(0xFF0097A7)
val WelbenoCyanLight = Color(0xFF4DD0E1)

/** Signalqualität, von sehr gut bis kein Signal. */
val signalExcellent = Color(0xFF2E7D32)
val signalGood = Color(0xFF7CB342)
val signalFair = Color(0xFFF9A825)
val signalPoor = Color(0xFFE53935)
val signalNone = Color(0xFF9E9E9E)

// Hell: sandfarbene Flächen, dunkle Schrift.
internal val Sand = Color(0xFFF4EDE0)
internal val SandVariant = Color(0xFFE6DCCB)
internal val Ink = Color(0xFF1E1B16)
internal val InkVariant = Color(0xFF4D463A)

// Dunkel: tiefes Slate, Cyan-Akzente.
internal val Slate = Color(0xFF0F172A)
internal val SlateVariant = Color(0xFF1E293B)
internal val SlateText = Color(0xFFE2E8F0)
internal val SlateTextVariant = Color(0xFF94A3B8)
