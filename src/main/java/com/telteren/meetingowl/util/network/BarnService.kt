/*
 * Builds JSON requests for an owl's registration and sends them with HttpURLConnection on the
 * global daemon pool. The returned promise is settled from that worker thread. The check call
 * reads a registered boolean from the reply, and the submit call posts the form and discards the
 * reply text. The server address is read on every call, so a change to the owl.server.url property
 * applies to the next request.
 */
package com.telteren.meetingowl.util.network

import com.elvivan.promisekt.DispatchExecutor
import com.elvivan.promisekt.Promise
import com.elvivan.promisekt.fulfill
import com.telteren.meetingowl.models.Owl
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The registration server's client. Calls run off the main thread; a failed call rejects with
 * BarnServiceError.
 */
class BarnService {

    companion object {
        /** The server's address: the owl.server.url setting, or this machine's port 8765. */
        @JvmStatic
        fun serverUrl(): String = System.getProperty("owl.server.url", "http://127.0.0.1:8765")

        private const val TIMEOUT_MS = 10000
    }

    /** Fulfils with whether the server holds a registration for the owl's serial. */
    fun checkExistingRegistration(owl: Owl): Promise<Boolean> =
        call("GET", registrationPath(owl), null) { JSONObject(it).getBoolean("registered") }

    fun submitRegistration(owl: Owl, form: RegistrationForm): Promise<Unit> {
        val body = JSONObject()
            .put("serial", owl.serial)
            .put("owlSoftwareVersion", owl.softwareVersion)
            .put("name", form.name)
            .put("company", form.company)
            .put("email", form.email)
            .put("emailOptInState", form.emailOptInState.value)
            .put("emailOptDefaultState", form.emailOptDefaultState.value)
            .put("appVersion", form.appVersion)
            .put("appLanguage", form.appLocationCountry?.toLanguageTag())
            .put("owlCountry", form.owlLocationCountry?.country)
            .put("owlDataSharingChoice", form.owlDataSharingChoice?.value)
        // The empty parse lambda yields Unit, so the promise fulfils with Unit once any 2xx reply
        // has been read.
        return call("POST", registrationPath(owl), body.toString()) { }
    }

    /**
     * Encoding the serial stops a slash or space in it from changing the request path.
     */
    private fun registrationPath(owl: Owl) = "/registrations/" + URLEncoder.encode(owl.serial, "UTF-8")

    private fun <T> call(method: String, path: String, body: String?, parse: (String) -> T): Promise<T> {
        val (promise, resolver) = Promise.pending<T>()
        DispatchExecutor.global.execute {
            try {
                val connection = URL(serverUrl() + path).openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val status = connection.responseCode
                // For example, a 404 throws BarnServiceError(404). The first catch rejects with it
                // unchanged, so the caller still sees the server's status.
                if (status !in 200..299) {
                    throw BarnServiceError(status)
                }
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                // If parse throws, for example on JSON without a registered field, the generic
                // catch rejects with code 500 and the parser's message.
                resolver.fulfill(parse(text))
            } catch (error: BarnServiceError) {
                resolver.reject(error)
            } catch (error: Exception) {
                // No answer, or one that could not be read
                resolver.reject(BarnServiceError(500, error.message))
            }
        }
        return promise
    }
}
