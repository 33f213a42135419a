package com.welbeno.netz.ui.legal

/**
 * The bundled in-app legal documents, each with its file name and display title.
 */
enum class LegalDoc(val fileName: String, val title: String) {
    Datenschutz("datenschutz.md", "Datenschutz"),
    Nutzung("nutzungsbedingungen.md", "Nutzungsbedingungen"),
    Impressum("impressum.md", "Impressum"),
    OssLizenzen("oss-lizenzen.md", "Open-Source-Lizenzen"),
    ;

    /**
     * Lookup matches the constant name, not fileName or title: "Nutzung" resolves,
     * "nutzungsbedingungen.md" gives null.
     */
    companion object {
        /** Null for a null or unknown name. */
        fun fromNameOrNull(name: String?): LegalDoc? = entries.firstOrNull { it.name == name }
    }
}
