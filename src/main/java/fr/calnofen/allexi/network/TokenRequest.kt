package fr.calnofen.allexi.network

import com.google.gson.Gson
import com.welremex.tessa.demo.BuildConfig
import fr.calnofen.allexi.model.Token
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * The access token of the dispatch hub (radar, available companies), from the identity server's
 * realm BuildConfig.ROYAUME. Its base URL is BuildConfig.AUTH_HOST_NAME, or the system property
 * "auth.host.name" when set. The token is kept in Variables.TOKEN.TOKEN; its lifetimes and refresh
 * token here, for the life of the process.
 */
object TokenRequest {

    private const val TAG = "TokenRequest"

    /** A token this close to its end counts as expired, so that it does not lapse on its way. */
    private const val EXPIRY_MARGIN_MS = 30_000L

    /**
     * One client for every token call, so they share its connection pool.
     */
    private val client = OkHttpClient()

    /** The fields of the identity server's answer read here (the Token model is filled from it too). */
    private class Answer(
        val access_token: String?,
        val expires_in: Long?,
        val refresh_token: String?,
        val refresh_expires_in: Long?
    )

    /** The access token of the last answer, for the hub requests of this package. */
    internal var accessToken: String? = null
        private set
    /**
     * 0 until the first answer, so accessTokenIsValid is false before any token is stored.
     */
    private var expiresAt = 0L
    private var refreshToken: String? = null
    private var refreshExpiresAt = 0L

    private val tokenUrl: String
        get() = (System.getProperty("auth.host.name") ?: BuildConfig.AUTH_HOST_NAME) +
                "/" + BuildConfig.ROYAUME + URL.TOKEN.endpoint

    /** True while a token is held and has not reached its end. */
    @Synchronized
    fun accessTokenIsValid(): Boolean =
        Variables.TOKEN.TOKEN != null && accessToken != null && System.currentTimeMillis() < expiresAt - EXPIRY_MARGIN_MS

    /**
     * Asks the identity server for a new token and waits for it: blocks, so it runs off the main
     * thread. With refresh, the refresh token of the last answer is traded (false when none is
     * held or it has expired); otherwise the app's client credentials are.
     *
     * @return true when a new token is stored in Variables.TOKEN.TOKEN
     */
    @Synchronized
    fun accesToken(refresh: Boolean = false): Boolean {
        val form = FormBody.Builder()
            .add(Variables.TOKEN.CLIENT_ID, BuildConfig.CLIENT_ID)
            .add(Variables.TOKEN.CLIENT_SECRET, BuildConfig.CLIENT_SECRET)
        if (refresh) {
            val token = refreshToken
            // Example: a refresh token that ends in 10 s is already refused, since the margin is
            // 30 s.
            if (token == null || System.currentTimeMillis() >= refreshExpiresAt - EXPIRY_MARGIN_MS) return false
            form.add(Variables.TOKEN.GRANT_TYPE, Variables.TOKEN.GRANT_TYPE.REFRESH)
                .add(Variables.TOKEN.REFRESH_TOKEN, token)
        } else {
            form.add(Variables.TOKEN.GRANT_TYPE, Variables.TOKEN.GRANT_TYPE.CLIENT)
        }
        val request = try {
            // url() throws IllegalArgumentException on a malformed address, such as a bad
            // "auth.host.name" property.
            Request.Builder().url(tokenUrl).post(form.build()).build()
        } catch (e: IllegalArgumentException) {
            Utils.loge(TAG, "Adresse du serveur d'identité invalide : $tokenUrl")
            return false
        }
        return try {
            // use closes the response on every path, including the early return below.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (!response.isSuccessful || body == null) {
                    Utils.loge(TAG, "Token refusé : HTTP ${response.code}")
                    // Returns from accesToken itself; the token already held and its lifetimes
                    // stay untouched.
                    return false
                }
                store(body)
            }
        } catch (e: IOException) {
            Utils.loge(TAG, "Serveur d'identité injoignable : " + e.message)
            false
        }
    }

    private fun store(body: String): Boolean {
        val gson = Gson()
        val answer = try {
            gson.fromJson(body, Answer::class.java)
        } catch (e: RuntimeException) {
            null
        }
        // Both are required: without expires_in no end can be computed for the token.
        if (answer?.access_token == null || answer.expires_in == null) {
            Utils.loge(TAG, "Réponse du serveur d'identité illisible")
            return false
        }
        val now = System.currentTimeMillis()
        // The body is parsed twice: into Answer for the lifetimes, and into Token for
        // Variables.TOKEN.TOKEN.
        Variables.TOKEN.TOKEN = gson.fromJson(body, Token::class.java)
        accessToken = answer.access_token
        // expires_in is in seconds. Example: 300 ends the token 300 000 ms from now, and it counts
        // as valid for 270 s because of the margin.
        expiresAt = now + answer.expires_in * 1000
        // A client-credentials answer may come without a refresh token: the next renewal then
        // asks with the credentials again.
        refreshToken = answer.refresh_token
        // A refresh lifetime of 0 (or none) is a refresh token without end.
        val refreshLifetime = answer.refresh_expires_in ?: 0L
        // Long.MAX_VALUE minus the margin stays positive, so the check in accesToken never
        // overflows.
        refreshExpiresAt = if (refreshLifetime <= 0L) Long.MAX_VALUE else now + refreshLifetime * 1000
        return true
    }
}
