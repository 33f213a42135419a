package com.welbeno.netz.ui

/**
 * Grace period, in milliseconds, for the subscription UI before it may settle on a
 * subscription-tier conclusion.
 */
internal const val UI_SUBSCRIPTION_GRACE_MILLIS: Long = 5_000L
