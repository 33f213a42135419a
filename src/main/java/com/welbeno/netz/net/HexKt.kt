@file:JvmName("HexKt")

package com.welbeno.netz.net

/** Die Bytes als Hex-Text in Kleinbuchstaben, zwei Zeichen je Byte. */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
