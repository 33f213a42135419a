package com.welbeno.netz.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.welbeno.netz.net.networkErrorMessage
import com.welbeno.netz.net.openHttp
import com.welbeno.netz.net.requireOk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Update-Prüfung über eine server-gehostete Manifest-Datei.
 *
 * Die Manifest-Datei liegt unter [UPDATE_URL]. Format:
 *
 * ```json
 * {
 *   "versionCode": 20000,
 *   "versionName": "2.0.0",
 *   "apkUrl":  "https://updates.example/netz/releases/v2.0.0/Netz-v2.0.0-arm64.apk",
 *   "changelog": "Kurzbeschreibung der Änderungen.",
 *   "size": "~5 MB",
 *   "sha256": "4b2e9a...64 hex chars...",
 *   "minSdk": 28
 * }
 * ```
 *
 * Felder `changelog`, `size`, `sha256` und `minSdk` sind optional — die App verwendet
 * Standardwerte, wenn sie fehlen.
 *
 * Ein Update gilt als verfügbar, wenn der `versionCode` des Servers größer ist als der
 * der laufenden App.
 */
class UpdateChecker(private val context: Context) {

    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val changelog: String,
        val size: String,
        /** SHA-256-Prüfsumme der APK (hex). Optional, null wenn leer. */
        val sha256: String?,
        /** Minimale Android-API-Stufe. Optional. Wenn null → keine Einschränkung. */
        val minSdk: Int?,
    )

    sealed interface Result {
        /** Update verfügbar das auf diesem Gerät läuft. */
        data class Available(val info: UpdateInfo) : Result
        /** Update vorhanden, aber Android zu alt. [requiredSdk] = erforderliche API-Stufe. */
        data class Incompatible(val info: UpdateInfo, val requiredSdk: Int) : Result
        /** Kein neueres Update. */
        data object UpToDate : Result
        /** Prüfung schlug fehl. */
        data class Error(val message: String) : Result
    }

    suspend fun check(): Result = withContext(Dispatchers.IO) {
        try {
            val conn = openHttp(
                UPDATE_URL,
                connectTimeoutMillis = CONNECT_TIMEOUT_MILLIS,
                readTimeoutMillis = READ_TIMEOUT_MILLIS,
            )
            conn.setRequestProperty("Accept", "application/json")
            try {
                conn.requireOk()
                val body = conn.inputStream.bufferedReader().readText()
                val json = JSONObject(body)
                val latest = json.getInt("versionCode")
                // An equal versionCode counts as up to date. This return skips building
                // UpdateInfo, so a missing versionName or apkUrl only fails when an update is
                // newer.
                if (latest <= currentVersionCode()) return@withContext Result.UpToDate

                val info = UpdateInfo(
                    versionCode = latest,
                    versionName = json.getString("versionName"),
                    apkUrl = json.getString("apkUrl"),
                    changelog = json.optString("changelog", ""),
                    size = json.optString("size", ""),
                    sha256 = json.optString("sha256", "").let { s -> if (s.isBlank()) null else s },
                    minSdk = json.optInt("minSdk", 0).takeIf { it > 0 },
                )

                // Prüfen ob die Geräte-API-Stufe ausreicht
                val deviceApi = Build.VERSION.SDK_INT
                if (info.minSdk != null && info.minSdk > deviceApi) {
                    Result.Incompatible(info, info.minSdk)
                } else {
                    Result.Available(info)
                }
            } finally {
                // Runs on every path, including the early UpToDate return.
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Any failure ends here as Error, including a non-200 reply, malformed JSON, a missing
            // versionCode/versionName/apkUrl or an unknown package name.
            Result.Error(e.networkErrorMessage())
        }
    }

    /** versionCode der laufenden App — verwendet longVersionCode ab API 28. */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun currentVersionCode(): Int {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // toInt() keeps only the low 32 bits of longVersionCode, so the comparison with the
            // manifest's Int versionCode uses that part alone.
            info.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode
        }
    }

    /** versionName der laufenden App, "?" wenn nicht ermittelbar. */
    val currentVersionName: String
        get() = runCatching {
            // A null versionName or any exception gives "?".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "?"

    private companion object {
        /** Manifest-Endpoint — statisches JSON. */
        const val UPDATE_URL = "https://updates.example/apps/netz/latest.json"

        const val CONNECT_TIMEOUT_MILLIS = 10_000
        const val READ_TIMEOUT_MILLIS = 10_000
    }
}
