package com.welbeno.netz.ui

/**
 * Navigation route names for the app destinations.
 *
 * [LEGAL_DETAIL] takes the legal document name as its `{doc}` argument; [legalDetail] builds the
 * concrete route for a given document name.
 */
internal object NetzRoutes {
    const val MAIN = "main"
    const val SETTINGS = "settings"
    const val LEGAL = "legal"
    const val LEGAL_DETAIL = "legal/{doc}"
    /**
     * Prefixes LEGAL so the result matches the LEGAL_DETAIL pattern, e.g. "Impressum" gives
     * "legal/Impressum".
     */
    fun legalDetail(docName: String) = "$LEGAL/$docName"
}
