package com.welbeno.netz.ui

/**
 * Grace period, in milliseconds, that a view model's shared flows keep running after the screen's
 * last subscriber leaves, so a rotation does not restart them.
 */
internal const val UI_SUBSCRIPTION_GRACE_MILLIS: Long = 5_000L
