/*
 * Wraps the Fuel client for form POSTs whose reply comes back as JSON, for file downloads, and for
 * multipart file uploads. Each public method forwards to a private fuel* method, which starts the
 * request and returns at once. The caller's callback runs later with a success flag. On failure,
 * the POST and upload paths build a JSON object holding success false, a fixed message and the
 * quoted error text, so the callback still gets a JSONObject.
 */
package com.talvidor.ktcrmc.helpers

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Date

object HTTPRequestHelper {
    fun request(urlString: String, parameters: Map<String, Any?>,
                response: (success: Boolean, json: JSONObject) -> Unit) {
        // The JSONArray parse of the same body is dropped here, so a reply whose top level is an
        // array reaches the caller as an empty JSONObject.
        fuelPost(urlString, parameters, { success, result : JSONObject, _ ->
            response.invoke(success, result)
        })
    }

    fun download(urlString: String, file: File, response: ((success: Boolean) -> Unit)) {
        fuelDownload(urlString, file, response)
    }

    /**
     * The token is read from LoginHelper.accountModel at call time and sent as a form field next
     * to the file part.
     */
    fun upload(file: File,
               response: (success: Boolean, json: JSONObject) -> Unit) =
        fuelUpload(URLHelper.fileUploadAddress,
                mapOf("authToken" to LoginHelper.accountModel.authToken), file, response)


    private fun fuelPost(urlString: String,
                         parameters: Map<String, Any?>,
                         response: ((success: Boolean, json: JSONObject, jsonArray: JSONArray) -> Unit)) {
            // The _dc header holds the current time in milliseconds, so its value changes on every
            // call.
            Fuel.post(urlString, parameters.toList())
            .header(mapOf("u" to "user",
                    "_dc" to Date().time.toString()))
            .responseString { result ->
                when(result) {
                    is Result.Success ->
                        response.invoke(true, result.value.toJSONObject(), result.value.toJSONArray())
                    is Result.Failure -> response.invoke(false,
                            ("{\"success\":false,\"msg\":\"数据请求失败\",\"error\":"
                                    + JSONObject.quote("${result.error})") + "}").toJSONObject(), JSONArray())
                }
            }
    }

    /**
     * The body is always written to the given file whatever the request, and the callback learns
     * only whether the transfer succeeded.
     */
    private fun fuelDownload(urlString: String, file: File, response: ((success: Boolean) -> Unit)) {
            Fuel.download(urlString)
            .fileDestination {_, _ ->
                return@fileDestination file }
            .responseString { _, _, result ->
                when(result) {
                    is Result.Success ->
                        response.invoke(true)
                    is Result.Failure -> response.invoke(false)
                }
            }
    }

    private fun fuelUpload(urlString: String,
                           parameters: Map<String, Any?>,
                           file: File,
                           response: (success: Boolean, json: JSONObject) -> Unit) {
            Fuel.upload(urlString, Method.POST, parameters.toList())
            .add { FileDataPart(file) }
            .responseString { _, _, result ->
                when(result) {
                    is Result.Success ->
                        response.invoke(true, result.value.toJSONObject())
                    is Result.Failure -> response.invoke(false,
                            ("{\"success\":false,\"msg\":\"文件上传失败\",\"error\":"
                                    + JSONObject.quote("${result.error})") + "}").toJSONObject())
                }
            }
    }
}
