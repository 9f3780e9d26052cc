/*
 * Tracks whether the app's activities are in the foreground through lifecycle callbacks registered
 * in init and, on Android 15 and later, notifies listeners once total background time within the
 * last 24 hours passes a configurable limit. onActivityPaused stamps the start of a background
 * span, sums earlier spans and schedules a delayed coroutine for the remaining budget, or fires
 * right away if none is left. onActivityResumed cancels that job, stores the finished span and
 * clears the timeout state. checkDataSyncTimeout lets callers poll the same budget, and
 * handleServicesTimeout calls listeners and latches the timeout until the next resume. State is
 * shared between the main thread and Dispatchers.Default through volatile fields and concurrent
 * collections.
 */
package com.belmeno.mgpa.toolkit.util

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * ForegroundServiceUtil - 前台服务管理工具类
 *
 * 主要功能：
 * 1. 监控应用前后台状态
 * 2. 管理前台服务超时
 * 3. 计算后台运行时间
 * 4. 提供超时回调机制
 */
object ForegroundServiceUtil : Application.ActivityLifecycleCallbacks {

    // 标签
    private const val TAG = "ForegroundServiceUtil"

    // 时间常量
    const val MILLIS_24_HOUR = 86400000L  // 24小时
    /**
     * 18,000,000 ms; setTimeoutDuration may replace it with any value above 0 and up to 6 hours.
     */
    private const val DEFAULT_TIMEOUT_DURATION = 5 * 1000 * 3600L  // 默认5小时

    // 协程异常处理器
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        LogUtil.e(TAG, "Coroutine error: ${throwable.message}")
    }
    // 协程作用域
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob() + exceptionHandler)
    // 超时任务
    private var dataSyncTimeoutJob: Job? = null

    // 线程安全的状态变量
    @Volatile private var dataSyncStartTime = 0L
    /**
     * Set by handleServicesTimeout; cleared on resume or when checkDataSyncTimeout finds the
     * budget not exceeded.
     */
    @Volatile private var isDataSyncTimeout = false
    @Volatile private var isForeground = false
    @Volatile private var timeoutDuration = DEFAULT_TIMEOUT_DURATION

    // 监听器列表
    private val dataSyncTimeoutListeners = CopyOnWriteArrayList<OnForegroundServiceTimeoutListener>()

    // 服务时间记录
    val dataSyncServerRunTimeMap = ConcurrentHashMap<Long, Long>()
    /**
     * Holds the wall-clock time at which handleServicesTimeout ran, otherwise -1; a positive value
     * makes checkDataSyncTimeout return the latched flag without recomputing.
     */
    @Volatile var dataSyncServiceTimeoutTime: Long = -1
    /**
     * Only reset to -1 here, on resume.
     */
    @Volatile var mediaProcessingTimeoutTime: Long = -1

    /**
     * 检查前台服务是否超时
     */
    fun checkDataSyncTimeout(): Boolean {

        // Android15 及以上才有前台服务时间限制
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return false
        }

        // 运行超过超时时间后，后续不再检查，直到下次进入前台
        if (dataSyncServiceTimeoutTime > 0) {
            // Latched after handleServicesTimeout, so repeated polls skip the map scan until
            // onActivityResumed resets the time to -1.
            return isDataSyncTimeout
        }

        // 在前台，不做超时检查
        if (isForeground) {
            return false
        }

        val currentTime = System.currentTimeMillis()

        // 当前后台时长
        var currentAppBgTime: Long =
            if (dataSyncStartTime == 0L) {
                0L
            } else {
                // The span still in progress, e.g. paused 30 minutes ago gives 1,800,000 ms.
                currentTime - dataSyncStartTime
            }

        val iterator = dataSyncServerRunTimeMap.iterator()
        // 累加各历史时间段的后台时长
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val startTime = entry.key
            val exitTime = entry.value

            // 移除超过24小时的时间段
            if (currentTime - startTime > MILLIS_24_HOUR) {
                // Entries are pruned by their key (the resume time) once it is more than 24 hours
                // old, so only recent spans count toward the budget.
                iterator.remove()
                continue
            }

            // The key is the resume time and the value the pause time, so key minus value is the
            // span length, e.g. paused at 1000 and resumed at 4000 adds 3000.
            currentAppBgTime += startTime - exitTime
        }

        // Example with the 5-hour default: 4 h of history plus 1.5 h in progress is 5.5 h, so this
        // returns true but neither calls listeners nor latches.
        return if (currentAppBgTime > timeoutDuration) {

            LogUtil.i(TAG, "DataSync timeout: ${if(currentAppBgTime>0) currentAppBgTime/60000 else 0}m")
            true

        } else {

            // Below the limit the latch is cleared, so a stale timeout state never outlives a
            // check that finds budget left.
            dataSyncServiceTimeoutTime = -1
            isDataSyncTimeout = false
            isDataSyncTimeout
        }
    }

    /**
     * 后台运行时间
     * <startTime - exitTime, startTime - exitTime, >
     */
    private fun calculateHistoryBgTime(bgMap : ConcurrentHashMap<Long, Long>): Long {

        try {
            val currentTime = System.currentTimeMillis()
            var currentAppBgTime = 0L
            val iterator = bgMap.iterator()
            // 累加各历史时间段的后台时长
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val startTime = entry.key
                val exitTime = entry.value

                // 移除超过24小时的时间段
                if (currentTime - startTime > MILLIS_24_HOUR) {
                    iterator.remove()
                    continue
                }
                // Same span arithmetic as checkDataSyncTimeout, but without the in-progress span,
                // since onActivityPaused calls this right after stamping it.
                currentAppBgTime += startTime - exitTime
            }

            return currentAppBgTime

        } catch (e: Exception) {
            LogUtil.e(TAG, "Calc history error: ${e.message}")
            return 0L
        }
    }

    // 添加DataSync超时监听器
    fun addDataSyncTimeoutListener(listener: OnForegroundServiceTimeoutListener) {
        dataSyncTimeoutListeners.add(listener)
    }

    // 移除DataSync超时监听器
    fun removeDataSyncTimeoutListener(listener: OnForegroundServiceTimeoutListener) {
        dataSyncTimeoutListeners.remove(listener)
    }

    // 触发DataSync服务超时
    fun handleServicesTimeout() {

        LogUtil.i(TAG, "DataSync timeout triggered")

        // CopyOnWriteArrayList iterates a snapshot, so listeners may add or remove listeners
        // inside the callback; a throwing listener is logged and the rest still run.
        for (listener in dataSyncTimeoutListeners) {
            try {
                listener.onForegroundServiceTimeout()
            } catch (e: Exception) {
                LogUtil.e(TAG, "Listener fail: ${e.message}")
            }
        }
        // Latching happens after all listeners return, so a listener polling checkDataSyncTimeout
        // during its callback does not yet see the latched state.
        dataSyncServiceTimeoutTime = System.currentTimeMillis()
        isDataSyncTimeout = true
    }

    // 取消DataSync超时检查任务
    fun cleanup() {

        try {

            dataSyncTimeoutJob?.cancel()
            // Cancels the scope's SupervisorJob; jobs launched afterwards by onActivityPaused
            // start cancelled and never reach handleServicesTimeout.
            scope.cancel()

        } catch (e: Exception) {

            LogUtil.e(TAG, "Cleanup error: ${e.message}")

        }
    }

    override fun onActivityPaused(activity: Activity) {

        LogUtil.i(TAG, "Activity paused")

        isForeground = false
        // Marks the start of the current background span; onActivityResumed turns it into a map
        // entry.
        dataSyncStartTime = System.currentTimeMillis()

        // Android15 前台服务限制
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            try {

                val historyBgTime = calculateHistoryBgTime(dataSyncServerRunTimeMap)
                // Example: a 5-hour limit with 3 hours already used gives a 2-hour delay.
                val leftBgTime = timeoutDuration - historyBgTime
                if (leftBgTime > 0) {

                    // 启动超时任务
                    dataSyncTimeoutJob = scope.launch {
                        try {

                            // The delay is cancellable; onActivityResumed cancels the job, and the
                            // resulting CancellationException is swallowed below.
                            delay(leftBgTime)
                            handleServicesTimeout()

                        } catch (e: CancellationException) {

                            // 协程被取消时不做任何处理

                        } catch (e: Exception) {

                            LogUtil.e(TAG, "DataSync job error: ${e.message}")

                        }
                    }
                } else {

                    // Budget already spent, so listeners run at once on the thread delivering the
                    // pause callback.
                    handleServicesTimeout()

                }

            } catch (e: Exception) {

                LogUtil.e(TAG, "Launch job error: ${e.message}")

            }
        }
    }

    override fun onActivityResumed(activity: Activity) {

        LogUtil.i(TAG, "Activity resumed")

        // 取消超时任务
        dataSyncTimeoutJob?.cancel()
        // Only the flag is cleared here; dataSyncServiceTimeoutTime is reset below, which together
        // lift the latch.
        isDataSyncTimeout = false

        val exitTime = System.currentTimeMillis()

        // 记录本次后台时间段
        if (dataSyncStartTime > 0) {
            // Keyed by resume time with the pause time as value; two resumes in the same
            // millisecond would overwrite one span.
            dataSyncServerRunTimeMap[exitTime] = dataSyncStartTime
        }

        // 重置状态
        dataSyncStartTime = 0
        dataSyncServiceTimeoutTime = -1
        mediaProcessingTimeoutTime = -1
        // While true, checkDataSyncTimeout returns false without scanning.
        isForeground = true
    }

    // 设置超时时间
    fun setTimeoutDuration(duration: Long): Boolean {
        if (duration <= 0) {
            LogUtil.e(TAG, "Invalid duration: $duration")
            return false
        }
        // 21,600,000 ms is the upper bound; values under one hour only log a warning and are still
        // applied.
        if (duration > 6 * 3600 * 1000L) {// 6 hours
            LogUtil.e(TAG, "Duration too long: $duration")
            return false
        }
        if (duration < 3600 * 1000L) {
            LogUtil.w(TAG, "Duration < 1h: $duration")
        }
        // Takes effect at the next pause or check; an already scheduled job keeps its original
        // delay.
        timeoutDuration = duration
        LogUtil.i(TAG, "Timeout: ${if(duration>0) duration/60000 else 0}m")
        return true
    }

    // 实现ActivityLifecycleCallbacks接口的空方法
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * 前台服务超时监听器接口
     */
    interface OnForegroundServiceTimeoutListener {
        // DataSync服务超时回调
        fun onForegroundServiceTimeout()
    }

    /**
     * Runs on first access to the object and requires AppUtil.getAppContext() to return an
     * Application, otherwise the cast throws.
     */
    init {
        // 注册Activity生命周期回调
        val application = AppUtil.getAppContext() as Application
        application.registerActivityLifecycleCallbacks(this)
    }
}
