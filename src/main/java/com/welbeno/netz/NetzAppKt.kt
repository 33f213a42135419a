/*
 * Gives any Context typed access to the NetzApp application object.
 */
@file:JvmName("NetzAppKt")

package com.welbeno.netz

import android.content.Context

val Context.netzApp: NetzApp
    get() = applicationContext as NetzApp
