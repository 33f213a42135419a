package com.welbeno.netz.speed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Über welche Verbindung der Speed-Check misst. */
enum class ActiveTransport(val label: String) {
    Wifi("WLAN"),
    Cellular("Mobilfunk"),
    /** Keine aktive Verbindung oder eine andere Art, etwa Ethernet. */
    Other("Unbekannt"),
}

/** Die Verbindungsart des aktiven Netzes laut [ConnectivityManager]. */
fun activeTransport(context: Context): ActiveTransport {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork)
    return when {
        capabilities == null -> ActiveTransport.Other
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ActiveTransport.Wifi
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ActiveTransport.Cellular
        else -> ActiveTransport.Other
    }
}
