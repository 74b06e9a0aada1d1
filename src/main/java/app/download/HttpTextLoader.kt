package app.download

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/** HttpTextLoader is a **[CallbackAsyncTask]** subclass that loads text content from an
 * HTTP endpoint and performs callbacks on results or exceptions.
 *
 * Expects one **[ResourceRequest]** object as task argument.
 * Returns the response content lines joined into one string, separated by line breaks.
 */
class HttpTextLoader(onSuccess: (String) -> Unit, onError: (Exception) -> Unit)
    : CallbackAsyncTask<ResourceRequest, Void, String>(onSuccess, onError) {
    /**
     * The request's connect and read timeouts are in milliseconds. A value of zero means no
     * timeout.
     */
    override fun computeInBackground(vararg downloaderAsyncTaskConfigs: ResourceRequest): String {
        val request = downloaderAsyncTaskConfigs[0]
        var connection: HttpURLConnection? = null
        try {
            connection = URL(request.uri.toString()).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = request.connectTimeout
            connection.readTimeout = request.readTimeout
            connection.connect()

            // Any status other than 200 is treated as a failure, including other 2xx codes. The
            // error body is then carried in the exception message.
            if (connection.responseCode!=HttpURLConnection.HTTP_OK) {
                // read the error body so it can be reported with the exception
                val errorBufferedReader = BufferedReader(InputStreamReader(connection.errorStream ?: "".byteInputStream()))
                var errorLine = errorBufferedReader.readLine()
                val errorContent = StringBuilder()
                while (errorLine!=null) {
                    errorContent.append(errorLine)
                    errorLine = errorBufferedReader.readLine()
                }
                throw IOException("Received unexpected response with code (${connection.responseCode}) and " +
                        "content: $errorContent")
            }

            // readLine strips line terminators, so the lines are joined with "\n" between them.
            val responseBufferedReader = BufferedReader(InputStreamReader(connection.inputStream))
            var textLine = responseBufferedReader.readLine()
            var content = StringBuilder()
            while (textLine!=null) {
                content.append(textLine)
                textLine = responseBufferedReader.readLine()
                if (textLine!=null) content.append('\n')
            }

            return content.toString() // just return raw string content
        } finally {
            // This runs on success and on failure, including the IOException thrown for a non-200
            // status.
            connection?.disconnect()
        }
    }
}
