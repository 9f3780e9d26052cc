/*
 * Logs each HTTP exchange through TLog at verbose level: the request line, headers and body text,
 * then the response status, timing, headers and body text. Requests whose encoded path contains
 * any excludePaths entry skip logging entirely. Each logging step runs in its own try, so a
 * logging failure does not change the request sent or the response returned to the caller.
 */
package app.network

import com.alletia.common.log.TLog
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

class LoggingInterceptor(
    private val logTag: String,
    private val excludePaths: Set<String>
) : Interceptor {

    private fun logRequest(request: Request) {
        log("--> ${request.method} ${request.url}")
        val requestBody = request.body
        if (requestBody == null) {
            log("--> END ${request.method}")
            return
        }

        val requestMediaType = requestBody.contentType()
        val contentLength = requestBody.contentLength()
        if (requestMediaType != null) {
            log("Content-Type: $requestMediaType")
        }
        if (contentLength != -1L) {
            log("Content-Length: $contentLength")
        }

        // Headers are printed only when a body exists, because a bodyless request returns above.
        // Content-Type and Content-Length are skipped here since they were already printed from
        // the body.
        val headers = request.headers
        for (i in 0 until headers.size) {
            val name = headers.name(i)
            if (!"Content-Type".equals(name, ignoreCase = true) && !"Content-Length".equals(name, ignoreCase = true)) {
                log("$name: ${headers.value(i)}")
            }
        }

        val buffer = Buffer()
        // The body is written into a separate buffer so it can be printed; the request itself is
        // still forwarded later with its original body object.
        requestBody.writeTo(buffer)
        val charset = requestMediaType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
        log("")  // 空行分隔
        log(buffer.readString(charset))
        log("--> END ${request.method} (${contentLength}-byte body)")
    }

    private fun logResponse(response: Response, tookMs: Long) {
        val responseBody = response.body
        val contentLength = responseBody?.contentLength() ?: -1L
        // A contentLength of -1 means the length is unknown and prints as unknown-length.
        val bodySize = if (contentLength != -1L) "$contentLength-byte" else "unknown-length"
        log("<-- ${response.code} ${response.message} ${response.request.url} (${tookMs}ms, $bodySize body)")

        val headers = response.headers
        for (i in 0 until headers.size) {
            log("${headers.name(i)}: ${headers.value(i)}")
        }

        if (responseBody != null && contentLength != 0L) {
            val source = responseBody.source()
            source.request(Long.MAX_VALUE)  // 缓冲整个 body
            val buffer = source.buffer
            val contentType = responseBody.contentType()
            val charset = contentType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
            if (buffer.size != 0L) {
                log("")  // 空行分隔
                log(buffer.clone().readString(charset))  // 用 clone() 避免消耗原 buffer
            }
            log("<-- END HTTP (${buffer.size}-byte body)")
        } else {
            log("<-- END HTTP")
        }
    }

    /**
     * TLog errors are swallowed so that logging cannot throw into the request path.
     */
    private fun log(message: String) {
        try {
            TLog.v(logTag, message)
        } catch (e: Throwable) {
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val hit = try {
            val path = request.url.encodedPath
            // Matching is a substring test on the encoded path, so an entry "/ping" also excludes
            // "/api/ping/v2".
            excludePaths.isNotEmpty() && excludePaths.any { path.contains(it) }
        } catch (e: Throwable) {
            // 解析url失败时不打印
            true
        }

        if (hit) {
            return chain.proceed(request)
        }

        try {
            logRequest(request)
        } catch (ex: Throwable) {
            log("log request error: ${ex.message}")
        }

        val t0 = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: Throwable) {
            // A failed call is logged and then rethrown unchanged, so callers see the same
            // exception.
            log("<-- HTTP FAILED: $e")
            throw e
        }
        val t1 = System.nanoTime()
        // Integer division truncates, so 2,999,999 ns logs as 2ms.
        val tookMs = (t1 - t0) / 1000000L

        try {
            logResponse(response, tookMs)
        } catch (ex: Throwable) {
            log("log response error: ${ex.message}")
        }

        return response
    }
}
