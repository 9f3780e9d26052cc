/*
 * Forwards push data maps to PushForwardService in this package over a bound Messenger, binding
 * lazily on first use. forward sends directly when a messenger is held; otherwise it queues the
 * map and starts a bind, and onServiceConnected drains the queue. Binding state lives in volatile
 * fields shared by the connection callback, the 30-second timeout and callers. A failed bind, null
 * binding, dead binding or timeout clears the binding flag and unbinds so a later forward can bind
 * again, while queued items wait for that next connection.
 */
package com.alletia.flutter.im

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import com.alletia.common.log.TLog
import crashreport.CrashReporter
import java.util.concurrent.ConcurrentLinkedQueue

object PushForwardClient {

    private const val TAG = "PushForwardClient"

    @Volatile
    private var serviceMessenger: Messenger? = null

    /**
     * True from the start of bindService until a connection, a failure or the timeout; it blocks
     * overlapping binds.
     */
    @Volatile
    private var binding = false
    /**
     * Application context used for the current bind; unbindQuietly needs it and clears it after
     * unbinding.
     */
    @Volatile
    private var boundContext: Context? = null

    // 未连接上时暂存推送
    private val pendingQueue = ConcurrentLinkedQueue<HashMap<String, String>>()

    /**
     * Runs the bind timeout on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * One shared instance, because unbindService must get the same connection object that was
     * passed to bindService.
     */
    private val connection = ServiceConnectionCallback()

    private class ServiceConnectionCallback: ServiceConnection {

        override fun onBindingDied(name: ComponentName?) {
            TLog.w(TAG, "onBindingDied: $name")
            // Clearing the messenger makes forward queue again and start a fresh bind instead of
            // sending to a dead binder.
            serviceMessenger = null
            binding = false
            unbindQuietly()
        }

        override fun onNullBinding(name: ComponentName?) {
            TLog.w(TAG, "onNullBinding: $name")
            binding = false
            unbindQuietly()
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            TLog.i(TAG, "onServiceConnected: $name pendingSize=${pendingQueue.size}")
            serviceMessenger = Messenger(service)
            binding = false
            // 发送暂存的推送
            drainPending()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            TLog.i(TAG, "onServiceDisconnected: $name")
            // The binding flag is left as is and the binding stays registered, so the system may
            // later call onServiceConnected again on the same connection.
            serviceMessenger = null
        }

    }

    private fun bindService(context: Context) {
        // One bind in flight at a time, and none while connected.
        if (binding || serviceMessenger != null) return
        binding = true
        val ctx = context.applicationContext
        boundContext = ctx
        try {
            val intent = Intent(ctx, PushForwardService::class.java)
            // Pins the intent to this app's own package.
            intent.setPackage(ctx.packageName)
            val ok = ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            TLog.i(TAG, "bindService ret=$ok")
            if (!ok) {
                binding = false
                unbindQuietly()
                CrashReporter.reportError("PushForwardClient.bindReturnFalse", RuntimeException("bindService returned false"))
                return
            }
            // bindService 返回 true 不代表 onServiceConnected 一定会触发
            // 30s 未回调则主动解绑
            mainHandler.postDelayed({ onBindTimeout() }, (30 * 1000).toLong())
        } catch (t: Throwable) {
            binding = false
            unbindQuietly()
            Log.e(TAG, "bindService err", t)
            CrashReporter.reportError("PushForwardClient.bind", t)
        }
    }

    private fun onBindTimeout() {
        // Checked when the timeout fires, since the posted timeout is never cancelled; a
        // connection or failure that came first makes this a no-op.
        if (binding && serviceMessenger == null) {
            CrashReporter.reportError(
                "PushForwardClient.bindTimeout30s",
                RuntimeException("onServiceConnected not fired in 30s, pending=${pendingQueue.size}")
            )
            binding = false
            unbindQuietly()
        }
    }

    private fun drainPending() {
        // Does nothing when there is no messenger, so the queue is kept for a later connection.
        val m = serviceMessenger ?: return
        // Polls until empty; a RemoteException re-queues the item and clears serviceMessenger,
        // which ends the loop so the queue waits for the next bind.
        while (serviceMessenger === m) {
            val data = pendingQueue.poll() ?: return
            sendMessage(m, data)
        }
    }

    private fun sendMessage(m: Messenger, data: HashMap<String, String>) {
        try {
            m.send(PushForwardService.buildMessage(data))
        } catch (e: RemoteException) {
            // 远端异常，重新入队
            TLog.w(TAG, "send RemoteException, re-enqueue: ${e.message}")
            // offer appends to the tail, so the re-queued item goes after any items already
            // waiting.
            pendingQueue.offer(data)
            serviceMessenger = null
        } catch (t: Throwable) {
            // Errors other than RemoteException drop the item without re-queueing it.
            Log.e(TAG, "send throwable", t)
            CrashReporter.reportError("PushForwardClient.trySend", t)
        }
    }

    private fun unbindQuietly() {
        // With no bound context there is nothing to unbind, for example when a second failure path
        // runs after the first has already unbound.
        val ctx = boundContext ?: return
        try {
            ctx.unbindService(connection)
        } catch (t: Throwable) {
            // 已解绑或者context已经死亡等
            TLog.w(TAG, "unbindQuietly ignore: ${t.message}")
        }
        boundContext = null
    }

    fun forward(context: Context, data: HashMap<String, String>) {

        try {
            val ctx = context.applicationContext
            // Reads the volatile field once, so a concurrent disconnect cannot null it between the
            // check and the send.
            val m = serviceMessenger
            if (m != null) {
                sendMessage(m, data)
            } else {
                pendingQueue.offer(data)
                // Does nothing while a bind is already in flight; the queued item is sent when
                // that bind connects.
                bindService(ctx)
            }
            // Logged on both paths, including when the data was only queued.
            TLog.i(TAG, "forward send: $data")
        } catch (t: Throwable) {
            Log.e(TAG, "send err", t)
            CrashReporter.reportError("PushForwardClient.send", t)
        }
    }
}
