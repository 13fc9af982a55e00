/*
 * Fetches the update manifest from the Klee server and downloads the APK it names, checking its
 * SHA-256. Both throw on failure; UpdateRunner turns that into FAILED.
 */
package ru.solnenex.klee.update

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import ru.solnenex.klee.core.AppConfig
import ru.solnenex.klee.core.Http

/** Манифест обновления: что предлагает сервер. */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    /** Самая старая сборка, которая ещё поддерживается. */
    val minVersionCode: Int,
    val apkUrl: String,
    val sha256: String,
) {
    /**
     * The running build's versionCode is compared with this offer in branch order. For example,
     * with versionCode 14 and minVersionCode 12, a build of 14 or above gets NONE, 11 gets
     * REQUIRED and 13 gets AVAILABLE. Because the NONE test comes first, a build that is not
     * behind the offer is never REQUIRED, even when it is below minVersionCode.
     */
    fun decide(versionCode: Int): UpdateDecision = when {
        this.versionCode <= versionCode -> UpdateDecision.NONE
        versionCode < minVersionCode -> UpdateDecision.REQUIRED
        else -> UpdateDecision.AVAILABLE
    }

    companion object {
        /**
         * getInt and getString throw JSONException when a key is missing or has the wrong type, so
         * a malformed manifest fails the check. minVersionCode uses optInt, so a missing key gives
         * 0, and then decide never answers REQUIRED for a positive build code.
         */
        fun parse(json: String): UpdateManifest = JSONObject(json).run {
            UpdateManifest(
                versionCode = getInt("versionCode"),
                versionName = getString("versionName"),
                minVersionCode = optInt("minVersionCode"),
                apkUrl = getString("apkUrl"),
                sha256 = getString("sha256"),
            )
        }
    }
}

class UpdateChecker(private val app: Context) {

    /** null — у сервера нет обновления для приложения (204/404); прочие неудачи — исключение. */
    suspend fun fetchManifest(): UpdateManifest? = withContext(Dispatchers.IO) {
        // AppConfig.api reads the base URL on every call, so a test that points klee.base_url at a
        // stub is used here.
        val request = Request.Builder().url(AppConfig.api(MANIFEST)).get().build()
        Http.client.newCall(request).execute().use { response ->
            when {
                // 204 and 404 are matched before the success test, so a 404 means "no update"
                // rather than an error.
                response.code == 204 || response.code == 404 -> null
                !response.isSuccessful -> throw IOException("Update manifest: HTTP ${response.code}")
                else -> UpdateManifest.parse(response.body!!.string())
            }
        }
    }

    /** APK в кеш приложения; контрольная сумма не совпала — файл удаляется, исключение. */
    suspend fun download(manifest: UpdateManifest): File = withContext(Dispatchers.IO) {
        // The file has a fixed name in cacheDir, so each download overwrites the previous APK.
        val apk = File(app.cacheDir, APK_NAME)
        val digest = MessageDigest.getInstance("SHA-256")
        val request = Request.Builder().url(manifest.apkUrl).get().build()
        Http.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("APK download: HTTP ${response.code}")
            // The digest is updated as bytes pass through DigestInputStream into the file, so the
            // hash covers exactly what was written, with no second read.
            DigestInputStream(response.body!!.byteStream(), digest).use { input ->
                apk.outputStream().use { input.copyTo(it) }
            }
        }
        // Each byte becomes two lowercase hex digits. The comparison ignores case, so an uppercase
        // hash in the manifest still matches.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (!actual.equals(manifest.sha256, ignoreCase = true)) {
            // The mismatched file is removed before throwing, so it cannot be handed to the
            // installer.
            apk.delete()
            throw IOException("APK SHA-256 mismatch")
        }
        apk
    }

    private companion object {
        const val MANIFEST = "/api/app/update"
        const val APK_NAME = "klee-update.apk"
    }
}
