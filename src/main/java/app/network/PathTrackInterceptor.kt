/*
 * Forwards each request unchanged and stores its URL path in the path field, which each later
 * request overwrites; the body-length check only reads a header.
 */
package app.network

import okhttp3.Interceptor
import okhttp3.Response

class PathTrackInterceptor : Interceptor {

    companion object

    private var path: String? = ""

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        path = original.url.toUri().path

        if (original.body != null) {
            if (original.body!!.contentLength() >= 128) {
                original.header("Content-Encoding")
            }
        }
        return chain.proceed(original)
    }
}
