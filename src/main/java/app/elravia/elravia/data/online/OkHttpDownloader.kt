package app.elravia.elravia.data.online

import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/**
 * NewPipe's downloader over the app's OkHttp client: every request the extractor makes goes
 * through [client], so they all share its timeouts, redirects and dispatcher limits.
 */
class OkHttpDownloader(private val client: OkHttpClient) : Downloader() {

    /**
     * Sends [request] as is and hands back the status, headers, body and the URL it ended at after
     * redirects. Non-2xx answers are returned, not thrown; the extractor judges the code.
     */
    override fun execute(request: Request): Response {
        val builder = okhttp3.Request.Builder()
            .url(request.url())
            .method(request.httpMethod(), request.dataToSend()?.toRequestBody())
        // Each header name may carry several values, so they are added one by one.
        request.headers().forEach { (name, values) -> values.forEach { builder.addHeader(name, it) } }
        client.newCall(builder.build()).execute().use { r ->
            return Response(r.code, r.message, r.headers.toMultimap(), r.body?.string(), r.request.url.toString())
        }
    }
}
