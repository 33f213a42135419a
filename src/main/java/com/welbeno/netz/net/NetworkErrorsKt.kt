@file:JvmName("NetworkErrorsKt")

package com.welbeno.netz.net

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Benutzerfreundliche Meldung für typische Netzwerkfehler. */
fun Throwable.networkErrorMessage(fallback: String = "Verbindungsfehler"): String =
    when (this) {
        is UnknownHostException ->
            "Server nicht erreichbar.\n\n" +
                "Bitte prüfen, ob die Netzwerk-Berechtigung für diese App aktiv ist:\n" +
                "Einstellungen → Apps → Beispiel-App → Netzwerk"
        is ConnectException ->
            "Keine Verbindung zum Server. Bitte Internetverbindung prüfen."
        is SocketTimeoutException ->
            "Zeitüberschreitung. Bitte später erneut versuchen."
        else -> localizedMessage ?: fallback
    }
