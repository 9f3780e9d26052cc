/*
 * For POST requests with a JSON body longer than 2 bytes, serializes the body into a byte array
 * and replaces it with an in-memory body of the same content type. All other requests pass through
 * untouched.
 */
package app.network

import okhttp3.Interceptor
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

class RequestBodyInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        //获取请求
        var request = chain.request()
        //请求方法是Post
        val isPost = request.method == "POST"
        //获取当前请求body，判断内容长度
        val oldRequestBody = request.body
        // The > 2 test skips bodies of unknown length (-1) and tiny ones such as "{}". The subtype
        // must equal "json" exactly, so "application/json; charset=utf-8" matches but
        // "application/vnd.api+json" does not.
        if (isPost && oldRequestBody != null && oldRequestBody.contentLength() > 2) {
            val contentType = oldRequestBody.contentType()
            val mediaSubtype = contentType?.subtype
            if (mediaSubtype == "json") {
                //读取请求内容
                val buffer = Buffer()
                oldRequestBody.writeTo(buffer)
                //读取请求的内容并重新组装
                val body = buffer.readByteArray()
                request = request.newBuilder()
                    .post(body.toRequestBody(
                        oldRequestBody.contentType()
                    ))
                    .build()
            }
        }
        return chain.proceed(request)
    }
}
