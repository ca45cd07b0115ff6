package fr.calnofen.allexi.network

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.welremex.tessa.demo.BuildConfig

/**
 * Requests to the booking server. Its base URL is BuildConfig.SERVER_HOST_NAME, or the system
 * property "server.host.name" when set (to reach a server on this machine).
 */
class Network {

    class Builder {
        companion object {
            private val serverHost: String
                get() = System.getProperty("server.host.name") ?: BuildConfig.SERVER_HOST_NAME

            fun get(url: String): ANRequest.GetRequestBuilder = AndroidNetworking.get(serverHost + url)

            fun get(url: URL): ANRequest.GetRequestBuilder = get(url.endpoint)

            fun post(url: String): ANRequest.PostRequestBuilder = AndroidNetworking.post(serverHost + url)

            fun post(url: URL): ANRequest.PostRequestBuilder = post(url.endpoint)

            fun delete(url: String): ANRequest.DeleteRequestBuilder = AndroidNetworking.delete(serverHost + url)
        }
    }

    companion object Companion_2 {
        fun request(builder: ANRequest.GetRequestBuilder): ANRequest = builder.build()

        fun request(builder: ANRequest.PostRequestBuilder): ANRequest = builder.build()
    }
}
