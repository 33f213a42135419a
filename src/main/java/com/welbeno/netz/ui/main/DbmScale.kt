package com.welbeno.netz.ui.main

/**
 * The dBm range of the signal meter's vertical axis.
 *
 * - [top]: the value at the top of the axis.
 * - [bottom]: the value at the bottom of the axis.
 */
internal data class DbmScale(val top: Int, val bottom: Int)
