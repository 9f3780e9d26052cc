package com.alletia.meemo

import bb.ConfigCallback
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.config.PBConfigProtocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The community server for tests: answers each path with its set body ({"code":0} otherwise) and records requests. */
class CommunityServer {
    private val server = MockWebServer()
    val answers = HashMap<String, String>()
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    val headers = CopyOnWriteArrayList<Pair<String, okhttp3.Headers>>()

    fun start(): CommunityServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!.substringBefore('?')
                headers.add(path to request.headers)
                requests.add(path to request.body.readUtf8())
                return MockResponse().setBody(answers[path] ?: """{"code":0,"msg":"ok"}""")
            }
        }
        server.start()
        // each test has its own Application; its MMKV starts empty
        MMKVUtil.init(RuntimeEnvironment.getApplication())
        MMKVUtil.encodeString("core_net_host", server.url("/").toString())
        return this
    }

    fun shutdown() = server.shutdown()

    /** Serves [data] (a JSON object) as the remote config and has PBConfigMgr fetch it. */
    fun applyConfig(data: String) {
        answers["/config/kv"] = """{"code":0,"data":$data}"""
        val got = CountDownLatch(1)
        PBConfigMgr.getInstance().request(PBConfigProtocol.ClientKVReq(), object : ConfigCallback {
            override fun onResult(code: Int, data: Map<String, String>) = got.countDown()
        }, true, false)
        check(got.await(5, TimeUnit.SECONDS))
    }

    /** Bodies sent to [path], waiting up to 5 s for at least [count]. */
    fun bodies(path: String, count: Int = 1): List<String> {
        repeat(100) {
            val found = requests.filter { it.first == path }.map { it.second }
            if (found.size >= count) return found
            Thread.sleep(50)
        }
        return requests.filter { it.first == path }.map { it.second }
    }
}
