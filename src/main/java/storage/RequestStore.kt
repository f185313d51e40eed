package storage

import android.content.Context
import android.util.Base64
import app.diagnostics.ConfigParser
import app.diagnostics.EngineRequest
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey
import org.json.JSONArray
import org.json.JSONObject
import security.REQUEST_KEY_ALIAS
import security.obtainKey
import vn.lanriza.softether.log.RtLog

/**
 * The last started request, kept for the always-on start: its map as JSON, encrypted with
 * AES/GCM, stored as the IV followed by the ciphertext, Base64 under prefs rt_last_request/request.
 */
object RequestStore {
    /** Failing to save the request is only logged; the connection goes ahead anyway. */
    @JvmStatic
    fun save(context: Context, request: EngineRequest) {
        try {
            val last = JSONObject(request.toMap()).toString().toByteArray(Charsets.UTF_8)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, obtainKey())
            }
            // Stored as IV followed by the ciphertext
            val encrypted = cipher.iv + cipher.doFinal(last)
            context.getSharedPreferences("rt_last_request", Context.MODE_PRIVATE).edit()
                .putString("request", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .apply()
        } catch (e: Exception) {
            RtLog.w("RaldaTiaVpn", "could not store the last request", e)
        }
    }

    /** The key [save] used; throws when there is none, which readers treat as no saved request. */
    @JvmStatic
    fun loadKey(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return store.getKey(REQUEST_KEY_ALIAS, null) as SecretKey
    }

    /** Parses a decrypted request the way a connect call's map is parsed. */
    @JvmStatic
    fun parseRequest(json: JSONObject): EngineRequest = ConfigParser.fromMap(plain(json) as Map<*, *>)

    /** JSON objects and arrays back to maps and lists, JSON null to null. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
