/*
 * Reasons set as a CellSnapshot's error when a read falls short.
 */
package com.welbeno.netz.telephony

enum class CellReadError { PermissionDenied, NoTelephony, NoCell }
