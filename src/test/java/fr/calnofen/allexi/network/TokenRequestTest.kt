/*
 * Drives TokenRequest and AvailableRequest against two local MockWebServer instances, whose base
 * URLs reach the code through system properties, and checks Network.authStr against the login kept
 * in preferences. Setup points the properties at the servers and clears the held token. Teardown
 * undoes both and also drops BaseActivity.mPreferences, because all three are static state shared
 * between tests. Each server's requests are read back with takeRequest in the order they arrived.
 */
package fr.calnofen.allexi.network

import android.util.Base64
import androidx.preference.PreferenceManager
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndJSONArrayRequestListener
import com.google.android.gms.maps.model.LatLng
import fr.calnofen.allexi.idleMainLooperUntil
import fr.calnofen.allexi.main.BaseActivity
import fr.calnofen.allexi.utils.Variables
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TokenRequestTest {

    private val auth = MockWebServer()
    private val hub = MockWebServer()

    @Before
    fun pointTheServersAtThisMachine() {
        auth.start()
        hub.start()
        // Each base URL is handed over without its trailing '/'; the path assertions below expect
        // exactly one slash between the host and the path.
        System.setProperty("auth.host.name", auth.url("").toString().trimEnd('/'))
        System.setProperty("hub.host.name", hub.url("").toString().trimEnd('/'))
        // Clearing the held token makes accessTokenIsValid start false, whatever an earlier test
        // left.
        Variables.TOKEN.TOKEN = null
    }

    @After
    fun stop() {
        System.clearProperty("auth.host.name")
        System.clearProperty("hub.host.name")
        auth.shutdown()
        hub.shutdown()
        Variables.TOKEN.TOKEN = null
        // The second test sets mPreferences; leaving it set would carry its stored login into
        // later tests.
        BaseActivity.mPreferences = null
    }

    /**
     * Builds a token-endpoint JSON body: tokenAnswer("first", 300, "refresh-1") gives access_token
     * first, expires_in 300, token_type Bearer, refresh_token refresh-1 and refresh_expires_in
     * 1800. With refresh null, both refresh fields are left out.
     */
    private fun tokenAnswer(token: String, expiresIn: Int, refresh: String?) = MockResponse().setBody(
        """{"access_token":"$token","expires_in":$expiresIn,"token_type":"Bearer"""" +
                (if (refresh == null) "" else ""","refresh_token":"$refresh","refresh_expires_in":1800""") + "}")

    @Test
    fun tokenIsAskedWithCredentialsRenewedWithItsRefreshTokenAndUsedOnTheHub() {
        assertFalse(TokenRequest.accessTokenIsValid())

        auth.enqueue(tokenAnswer("first", 300, "refresh-1"))
        // A 300-second token is expected to be got with a client_credentials grant and to count as
        // valid right after.
        assertTrue(TokenRequest.accesToken())
        val first = auth.takeRequest()
        assertEquals("/toulon/protocol/openid-connect/token", first.path)
        assertTrue(first.body.readUtf8().contains("grant_type=client_credentials"))
        assertTrue(TokenRequest.accessTokenIsValid())

        // A token about to end counts as expired; its refresh token still gets a new one.
        auth.enqueue(tokenAnswer("second", 10, "refresh-2"))
        // With true, the form body is expected to carry the refresh token kept from the first
        // answer, refresh-1.
        assertTrue(TokenRequest.accesToken(true))
        assertTrue(auth.takeRequest().body.readUtf8().contains("grant_type=refresh_token&refresh_token=refresh-1"))
        // With the same check, 300 seconds of life counted as valid, while 10 seconds does not.
        assertFalse(TokenRequest.accessTokenIsValid())

        // Refused, then an unreadable answer: no new token.
        auth.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":"invalid_grant"}"""))
        // The refused answer has a readable JSON body; its 401 status alone must make the call
        // fail.
        assertFalse(TokenRequest.accesToken(true))
        auth.enqueue(MockResponse().setBody("<html/>"))
        // The HTML body can't be read as a token answer, so this call fails too.
        assertFalse(TokenRequest.accesToken())

        // The hub asks for a valid token first, then gets it as Bearer.
        auth.enqueue(tokenAnswer("third", 300, null))
        hub.enqueue(MockResponse().setBody("""[{"id":1,"name":"Taxis Toulon","specificities":[]}]"""))
        var companies: JSONArray? = null
        // The listener is called back on the main looper, so companies is only set once
        // idleMainLooperUntil below runs it. onError is empty, so a failure leaves companies null.
        AvailableRequest.getAvailable(LatLng(43.12, 5.93), object : OkHttpResponseAndJSONArrayRequestListener {
            override fun onResponse(okHttpResponse: Response, response: JSONArray?) {
                companies = response
            }

            override fun onError(anError: ANError) {}
        })
        idleMainLooperUntil { companies != null }
        assertEquals(1, companies!!.length())
        val asked = hub.takeRequest()
        // Coordinates are expected as query parameters written as the doubles print.
        assertEquals("/api/available?latitude=43.12&longitude=5.93", asked.path)
        assertEquals("Bearer third", asked.getHeader("Authorization"))

        // After logout no token is held.
        Variables.TOKEN.TOKEN = null
        // Clearing this field alone is enough for the validity check to turn false.
        assertFalse(TokenRequest.accessTokenIsValid())
    }

    @Test
    fun basicCredentialsComeFromTheStoredLogin() {
        // These are the Robolectric application's default preferences; BaseActivity.mPreferences
        // is set by hand because no activity is started here.
        val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        BaseActivity.mPreferences = preferences
        preferences.edit().putString("username", "marie").putString("password", "s3cret:é").apply()
        // authStr is expected to be the Base64, without line breaks, of "username:password" in
        // UTF-8. The password itself holds a colon and an accented letter, and both come back
        // unchanged.
        assertEquals("marie:s3cret:é", String(Base64.decode(Network.authStr, Base64.NO_WRAP), Charsets.UTF_8))

        // Signed up with an e-mail only.
        preferences.edit().remove("username").putString("email", "marie@example.fr").apply()
        // With no username stored, the email preference takes its place before the colon.
        assertEquals("marie@example.fr:s3cret:é", String(Base64.decode(Network.authStr, Base64.NO_WRAP), Charsets.UTF_8))
    }
}
