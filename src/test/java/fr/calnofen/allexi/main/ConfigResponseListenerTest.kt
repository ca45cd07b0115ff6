/*
 * Runs ConfigResponseListener on a real request answered by a local MockWebServer, then checks
 * what it leaves in Variables.AKOSCB.CONFIG. Setup starts the server, points the app's host
 * property at it and clears the shared config, so each test starts with no config. Teardown undoes
 * all three. requestConfig hands the networking library's callbacks to the listener and idles the
 * main looper until one of them has run, so the assertions see the listener's result.
 */
package fr.calnofen.allexi.main

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import fr.calnofen.allexi.idleMainLooperUntil
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.utils.Variables
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigResponseListenerTest {

    /**
     * One server per test instance, started in setup and shut down in teardown.
     */
    private val server = MockWebServer()

    @Before
    fun pointTheServerAtThisMachine() {
        server.start()
        // The property is set to the server's scheme, host and port, with the trailing slash
        // trimmed.
        System.setProperty("server.host.name", server.url("").toString().trimEnd('/'))
        // CONFIG is a static that outlives each test, so it is cleared here and again in teardown.
        Variables.AKOSCB.CONFIG = null
    }

    @After
    fun stop() {
        System.clearProperty("server.host.name")
        server.shutdown()
        Variables.AKOSCB.CONFIG = null
    }

    /** Asks for the configuration as the booking screen does, and waits for the listener to answer. */
    private fun requestConfig() {
        val listener = ConfigResponseListener()
        var answered = false
        // The request goes through the same builder and URL constant the app uses, so the path
        // checked below is the real one.
        Network.request(Network.Builder.get(URL.AKOSCB_CONFIG)).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                listener.onResponse(response)
                answered = true
            }

            override fun onError(anError: ANError) {
                listener.onError(anError)
                answered = true
            }
        })
        // The callbacks are delivered on the main looper, which only runs when idled, so it is
        // idled until either callback sets answered.
        idleMainLooperUntil { answered }
    }

    @Test
    fun storesTheParsedConfigAndKeepsItOnABadBody() {
        server.enqueue(MockResponse().setBody("""{"cbMin":10,"preAuthorisation":true}"""))
        requestConfig()

        val config = Variables.AKOSCB.CONFIG
        // The stored map holds the body's integer 10 as the Double 10.0.
        assertEquals(10.0, config["cbMin"])
        assertEquals(true, config["preAuthorisation"])
        assertEquals("/api/akoscb/config", server.takeRequest().path)

        // A body that is not JSON fails the JSON request, so the listener's onError runs this
        // time.
        server.enqueue(MockResponse().setBody("<html>erreur</html>"))
        requestConfig()
        // assertSame, not assertEquals: the failed request must leave the same map object in
        // place.
        assertSame(config, Variables.AKOSCB.CONFIG)
    }
}
