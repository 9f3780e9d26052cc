/*
 * Decides whether a local video is worth re-encoding under a configurable policy and, if so,
 * transcodes it on a background thread and reports the result. compressVideo checks the input,
 * picks a compress_video directory in external or internal cache with room for the source, then
 * checks canCompress (the policy's own values) and isMatchCompressPolicy (file and device
 * thresholds). buildTask then turns the source metadata and the policy into a Transcoder job with
 * target size, frame rate and bit rate. Progress, success and failure pass through dispatch
 * methods that run on the main thread, then reach the listener and the optional channel. trackInfo
 * and runningTasks are shared by every call on the singleton.
 */
package video.compress

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.os.Handler
import android.os.Looper
import channel.ChannelSender
import com.alletia.meemo.plugins.video_processer.compress.DeviceBaseInfo
import com.alletia.meemo.plugins.video_processer.compress.bean.VideoCompresserPolicy
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil
import utils.FileUtils
import utils.Logger
import utils.Probe

/**
 * Singleton that keeps the application context when one is available, so a long-lived instance
 * does not hold on to an Activity.
 */
class VideoCompressManager private constructor(context: Context) {
    /**
     * Policy, device info and channel keep their default instances until setConfig replaces them.
     */
    private var deviceInfo = DeviceBaseInfo();
    private var policy = VideoCompresserPolicy();
    private var channel: ChannelSender? = null;
    private var context: Context? = null
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        this.context = context
        if (this.context!!.applicationContext != null) {
            this.context = this.context!!.applicationContext;
        }
    }

    /**
     * Counts background transcodes: incremented just before a thread starts and decremented in its
     * finally block. The cache directories are wiped only while it reads zero.
     */
    private val runningTasks = AtomicInteger(0)
    /**
     * Source and device metrics filled by isMatchCompressPolicy and cleared at the start of each
     * compressVideo call. The same map instance is handed to the listener's success and failure
     * callbacks.
     */
    private val trackInfo = HashMap<String, String>();
    /**
     * Replaces all three values at once. Checks and jobs started afterwards read the new policy
     * and device info.
     */
    fun setConfig(
        policy: VideoCompresserPolicy,
        deviceBaseInfo: DeviceBaseInfo,
        channel: ChannelSender?
    ) {
        this.policy = policy;
        this.deviceInfo = deviceBaseInfo;
        this.channel = channel;
    }

    companion object {
        @Volatile
        private var instance: VideoCompressManager? = null

        /**
         * Double-checked locking on the volatile field. Only the first caller's context is used,
         * and later contexts are ignored.
         */
        fun getInstance(context: Context): VideoCompressManager {
            if (instance != null) {
                return instance!!
            }
            synchronized(VideoCompressManager::class.java) {
                if (instance == null) {
                    instance = VideoCompressManager(context.applicationContext)
                }
            }
            return instance!!
        }
    }


    /**
     * onProgress has an empty default body, so implementers only need onFail and onSuccess.
     */
    interface CompressListener {
        fun onProgress(taskId: String, progress: Float) {}
        fun onFail(
            task_id: String,
            err_code: Int,
            msg: String,
            trackInfo: Map<String, String>
        )

        fun onSuccess(task_id: String, path: String, trackInfo: Map<String, String>)
    }


    /**
     * Reads width, height and bit rate from the file's metadata. A missing key fails the non-null
     * assertion and a non-numeric value throws on parse; either error reaches the background
     * thread's catch and is reported as -100018.
     */
    private fun buildTask(path: String): Transcoder.TranscodeJob {

        // 初始化MediaMetadataRetriever以检索视频元数据
        val mmr = MediaMetadataRetriever();
        mmr.setDataSource(path);
        // 提取视频的宽度、高度
        val originWidth = Integer.parseInt(
            mmr.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
            )!!
        );
        val originHeight = Integer.parseInt(
            mmr.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
            )!!
        );

        // 提取视频的比特率
        val bitRate = java.lang.Double.parseDouble(
            mmr.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_BITRATE
            )!!
        );

        var width = originWidth.toFloat()
        var height = originHeight.toFloat()
        // 根据视频的WH和maxwh来调整视频的宽度和高度
        val oldMaxWh = originWidth.coerceAtLeast(originHeight);
        var bitRateToWhScale = 0.0
        // Scales the larger side down to maxWH and keeps the aspect ratio. For example, 1920x1080
        // with maxWH 1280 gives ratio 1.5 and a target of 1280x720. Square and portrait sources
        // take the else branch.
        if (oldMaxWh > policy.maxWH && policy.maxWH > 0) {
            var ratio = oldMaxWh.toFloat() / policy.maxWH
            if (originWidth > originHeight) {
                width = policy.maxWH.toFloat();
                height = height / ratio;
            } else {
                height = policy.maxWH.toFloat();
                width = width / ratio;
            }
        }

        // 使用路径来读取视频的帧率
        val tSrc = Transcoder.TranscodeSource(path);
        // A non-positive probed rate falls back to an estimate, rounded up.
        var fps = Probe.readFrameRate(tSrc);
        if (fps <= 0) {
            fps = ceil(Probe.estimateFrameRate(tSrc)).toInt();
        }
        var newFps = fps
        if (fps > policy.frameRate) {
            newFps = policy.frameRate;
        }
        // 根据原始比特率、宽度和高度计算比特率
        var newBitRate = bitRate
        // Bits per pixel per frame are measured at the target size and frame rate. For example,
        // 8,000,000 bps at 1280x720 (921,600 px) and 30 fps gives about 0.289. If dataRatePerPix
        // is 0.1, the bit rate becomes 0.1 × 921,600 × 30 = 2,764,800. Otherwise the source bit
        // rate is kept.
        val pix = width * height;
        if (pix > 0 && newFps > 0) {
            bitRateToWhScale = bitRate / pix / newFps;
        }
        if (bitRateToWhScale > policy.dataRatePerPix) {
//           自己调整新的比特率
            newBitRate = policy.dataRatePerPix * pix * newFps;
        }
        // 创建一个TranscodeJob并返回
        if (Logger.isEnabled()) {
            Logger.log("VideoCompresserManager", "before Compress args size:" + originWidth +
                    "X" + originHeight + " bitRate:" + bitRate / 1000 / 1000 + " frameRate:" + fps);
            Logger.log(
                "VideoCompresserManager",
                "after Compress args size:" + width + "X" + height + " bitRate:" + newBitRate / 1000 / 1000 + " frameRate:" + newFps
            );
        }
        // Fractional sizes and bit rates are truncated to Int here.
        return Transcoder.create(context!!)
            .source(path)
            .width(width.toInt())
            .height(height.toInt())
            .bitRate((newBitRate.toInt()))
            .frameRate(newFps)
            .startTimeMs(0);
    }

    /**
     * Deletes both candidate output directories with everything in them, including finished
     * outputs from earlier tasks.
     */
    private fun clearCacheDirs() {
        // Old outputs go with their compress_video directory.
        var dir = File(context!!.externalCacheDir, "compress_video/")
        if (dir.exists()) {
            dir.deleteRecursively();
        }
        dir = File(context!!.cacheDir, "compress_video/")
        if (dir.exists()) {
            dir.deleteRecursively();
        }
    }


    // 处理失败的回调
    private fun dispatchFailure(
        taskId: String,
        errCode: Int,
        errorMsg: String,
        compressListener: CompressListener?,
        outputFile: File? = null
    ) {
        // Notifies at once on the main thread, or posts the call otherwise. The output file is
        // deleted right away on the calling thread, without waiting for the posted callback.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            notifyFail(taskId, errCode, errorMsg, compressListener)
        } else {
            handler.post { notifyFail(taskId, errCode, errorMsg, compressListener) }
        }
        outputFile?.delete()
    }

    // 通知失败的回调
    private fun notifyFail(
        taskId: String,
        errCode: Int,
        errorMsg: String,
        compressListener: CompressListener?
    ) {
        // Calls the listener first, then sends code, task_id and msg nested under "data" over the
        // channel.
        compressListener?.onFail(taskId, errCode, errorMsg, trackInfo);
        val data = mapOf(
            "code" to errCode,
            "task_id" to taskId,
            "msg" to errorMsg
        )
        channel?.send("onFail", mapOf("data" to data));
    }

    // 处理进度更新回调
    private fun dispatchProgress(
        taskId: String,
        p: Float,
        compressListener: CompressListener?,
    ) {
        // Follows the same main-thread rule as dispatchFailure. Calls coming from the background
        // job's progress hook are posted.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            notifyProgress(taskId, p, compressListener);
        } else {
            handler.post { notifyProgress(taskId, p, compressListener) }
        }
    }

    // 通知进度更新回调
    private fun notifyProgress(
        taskId: String,
        p: Float,
        compressListener: CompressListener?
    ) {
        compressListener?.onProgress(taskId, p);
    }

    // 处理成功的回调
    private fun dispatchSuccess(
        taskId: String,
        path: String,
        compressListener: CompressListener?
    ) {
        // Runs on the background thread after the transcode, so in that case notifySuccess is
        // posted to the main looper.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            notifySuccess(taskId, path, compressListener);
        } else {
            handler.post { notifySuccess(taskId, path, compressListener) }
        }
    }

    // 通知成功的回调
    private fun notifySuccess(
        taskId: String,
        path: String,
        compressListener: CompressListener?
    ) {
        compressListener?.onSuccess(taskId, path, trackInfo);
        val data = mapOf(
            "task_id" to taskId,
            "path" to path
        )
        channel?.send("onSuccess", mapOf("data" to data));
    }

    /**
     * Checks only the policy values, not the video. The frame-rate cap must exceed 20, and every
     * other threshold must be positive or non-empty. A false result makes compressVideo report
     * -100002.
     */
    private fun canCompress(): Boolean {
        if (policy.frameRate <= 20) {
            return false;
        }
        if (policy.dataRatePerPix <= 0.0) {
            return false;
        }
        if (policy.maxWH <= 0) {
            return false;
        }
        if (policy.fileSize <= 0) {
            return false;
        }
        if (policy.deviceRequire.minWH <= 0) {
            return false;
        }
        if (policy.deviceRequire.cpu.isEmpty()) {
            return false;
        }
        if (policy.dataRatePerPix <= 0.0) {
            return false;
        }
        return true
    }

    /**
     * Records track info, then rejects on file size, SDK level, screen size, CPU, or invalid
     * dimensions. It accepts early when the resolution or frame rate exceeds the policy. Otherwise
     * the outcome depends on how far the bit-rate density exceeds the policy. Each return releases
     * the retriever first.
     */
    private fun isMatchCompressPolicy(path: String): Boolean {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(path)

// 提取视频的宽度、高度
        val width = Integer.parseInt(retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!)

        val height = Integer.parseInt(retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!)

// 提取视频的比特率
        val bitRate = java.lang.Double.parseDouble(retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)!!)
        if (Logger.isEnabled()) {
            Logger.log(
                "VideoCompresserManager",
                "isMatchCompressPolicy policy=$policy deviceBaseInfo=$deviceInfo"
            );
        }
        var fileSize: Long = 0;
        val file = File(path);
        if (file.isFile) {
            fileSize = file.length()
        }
        trackInfo["origin_file_size"] = fileSize.toString();
        trackInfo["resolution"] = "" + width + "x" + height;
        trackInfo["bitRate"] = bitRate.toString()
        trackInfo["bitRate"] = bitRate.toString()
        trackInfo["cpuNum"] = deviceInfo.cpuNum.toString()
        trackInfo["maxFreq"] = deviceInfo.maxFreq.toString()
        trackInfo["sdkVer"] = deviceInfo.sdkVer.toString()
        trackInfo["device_size"] = "" + deviceInfo.width + "x" + deviceInfo.height
        // Integer division gives whole decimal megabytes, so 4,999,999 bytes counts as 4 and is
        // rejected when fileSize is 5.
        if (fileSize / 1000 / 1000 < policy.fileSize) {
            retriever.release()
            return false;
        }
        if (deviceInfo.sdkVer < policy.deviceRequire.sdkVer) {
            retriever.release()
            return false;
        }
//        判断可否超出
        if (deviceInfo.width.coerceAtLeast(deviceInfo.height) <= policy.deviceRequire.minWH) {
            retriever.release()
            return false;
        }
        // A CPU entry matches when the device has at least its core count and its maxFreq divided
        // by 1,000,000 reaches cpuFreq. dCpuNum tracks the largest core count listed, so a device
        // with more cores than every entry passes regardless of frequency. For example, with
        // entries of 4 and 8 cores, a 10-core device passes.
        var cpuHit = false;
        var dCpuNum = 0;
        for (cpu in policy.deviceRequire.cpu) {
            if (cpu.cpuNum > dCpuNum) {
                dCpuNum = cpu.cpuNum
            }
            if (deviceInfo.cpuNum < cpu.cpuNum) {
                continue;
            }
            if (deviceInfo.maxFreq.toDouble() / 1000 / 1000 < cpu.cpuFreq) {
                continue;
            }
            cpuHit = true;
            break;
        }
        if (deviceInfo.cpuNum > dCpuNum) {
            cpuHit = true;
        }
        if (!cpuHit) {
            retriever.release()
            return false;
        }
        if (width <= 0 || height <= 0) {
            retriever.release()
            return false;
        }

        // A resolution above maxWH is enough on its own, because buildTask will downscale it.
        if (width.coerceAtLeast(height) > policy.maxWH) {
            retriever.release()
            return true
        }

        val tSrc = Transcoder.TranscodeSource(path);
        var fps = Probe.readFrameRate(tSrc);
        if (fps <= 0) {
            fps = ceil(Probe.estimateFrameRate(tSrc)).toInt();
        }
        trackInfo["fps"] = fps.toString();
        // A rate still non-positive after estimation cannot be judged, so the file is skipped.
        if (fps <= 0) {
            retriever.release()
            return false;
        }

        if (fps > policy.frameRate) {
            retriever.release()
            return true
        }

        if (bitRate > 0 && width > 0 && height > 0 && fps > 0) {
            // Gives the fraction of the current density that exceeds the policy. At 1280x720 and
            // 30 fps, 5,529,600 bps is 0.2 bits per pixel per frame. With dataRatePerPix 0.1 this
            // yields (0.2 − 0.1) / 0.2 = 0.5, which is accepted when minRate ≤ 0.5.
            var defineRatio = bitRate / (width * height * fps);
            defineRatio = (defineRatio - policy.dataRatePerPix) / defineRatio;
            if (defineRatio >= policy.minRate) {
                retriever.release()
                return true
            }
        }
        retriever.release()
        return false;
    }


    /**
     * Caps the stack trace at its first 256 characters for the outer failure message.
     */
    private fun errorMessage(e: Throwable): String {
        val raw = e.stackTraceToString()
        return if (raw.length <= 256) raw else raw.substring(0, 256)
    }

    /**
     * 压缩视频
     */
    fun compressVideo(taskId: String?, srcPath: String?, compressListener: CompressListener?) {
        // Declared outside the try, so the outer catch can delete a partly written output.
        var videoCompressOutputFile: File? = null
        trackInfo.clear();
        try {
            // Clears old outputs only when no background transcode is counted, so running jobs
            // keep their files.
            if (runningTasks.get() == 0) {
                clearCacheDirs();
            }


            // A null or empty id or path fails with -100001. An id of null is reported as an empty
            // string.
            if (taskId == null || taskId.isEmpty() || srcPath == null || srcPath.isEmpty()) {
                dispatchFailure(
                    taskId ?: "",
                    -100001,
                    "path:$srcPath",
                    compressListener
                )
                return;
            }
            val srcFile = File(srcPath)
            if (!srcFile.exists()) {
                dispatchFailure(
                    taskId,
                    -100017,
                    "path:$srcPath",
                    compressListener
                )
                return;
            }
            // The source size doubles as the free-space requirement for the output directory.
            var fileSize: Long = 0;
            if (srcFile.isFile) {
                fileSize = srcFile.length()
            }
            if (Logger.isEnabled()) {
                Logger.log(
                    "VideoCompresserManager",
                    "startCompress fileSize=" + fileSize / 1024.0 / 1024.0 + " exter=" + FileUtils.availableSpace(
                        context!!.externalCacheDir?.path
                    ) / 1024.0 / 1024.0 + " inter=" + FileUtils.availableSpace(context!!.cacheDir.path) / 1024.0 / 1024.0
                );
            }


            var tmpDir: File? = null

            val outDir = context!!.externalCacheDir
            // Prefers external cache when it is mounted and has more free bytes than the source.
            // Otherwise it uses internal cache, and fails with -10012 when neither has room.
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() && FileUtils.availableSpace(
                    outDir?.path
                ) > fileSize
            ) {
                tmpDir = File(outDir, "compress_video/")
            }
            if (tmpDir == null) {
                if (FileUtils.availableSpace(context!!.cacheDir.path) > fileSize) {
                    tmpDir = File(context!!.cacheDir, "compress_video/")
                } else {
                    dispatchFailure(
                        taskId,
                        -10012,
                        "path:$srcPath",
                        compressListener
                    )
                    return;
                }
            }


            if (!tmpDir!!.exists()) {
                tmpDir.mkdirs();
            }

            val extension = srcFile.extension
            // The millisecond timestamp plus the source's extension names the output.
            val outputName = "${System.currentTimeMillis()}.$extension"
            videoCompressOutputFile = File(tmpDir, outputName)
            val videoCompressOutputPath = videoCompressOutputFile.path;
            Logger.log(
                "VideoCompresserManager",
                "startCompress videoCompressOutputPath=$videoCompressOutputPath"
            );

            // The policy checks run after the directory exists but before any output is written,
            // so a rejection leaves no file behind.
            if (!canCompress()) {
                dispatchFailure(
                    taskId,
                    -100002,
                    "path:$srcPath",
                    compressListener
                )
                return;
            }
            if (!isMatchCompressPolicy(srcPath)) {
                dispatchFailure(
                    taskId,
                    -100004,
                    "path:$srcPath",
                    compressListener
                )
                return;
            }
            // Counted before the thread starts, so a concurrent call cannot clear the directory
            // under this job.
            runningTasks.incrementAndGet()
            Thread {
                try {
                    val startTime = System.currentTimeMillis()
                    Logger.log("VideoCompresserManager", "startCompress start");
                    // Success is dispatched only after start returns without throwing. The elapsed
                    // time and output size are logged first when logging is on.
                    buildTask(
                        srcPath
                    )
                        .taskId(taskId)
                        .outputPath(videoCompressOutputPath)
                        .onProgress { p -> dispatchProgress(taskId, p, compressListener) }
                        .start(compressListener)
                    if (Logger.isEnabled()) {
                        val endTime: Long = System.currentTimeMillis()
                        val costTime = (endTime - startTime).toFloat()
                        Logger.log(
                            "VideoCompresserManager",
                            "startCompress end 耗时:" + costTime / 1000 + "  原始文件大小:" + fileSize / 1000f / 1000f + " 压缩之后的文件大小:" + File(
                                videoCompressOutputPath
                            ).length() / 1000f / 1000f
                        );
                    }
                    dispatchSuccess(taskId, videoCompressOutputPath!!, compressListener)

                } catch (e: Exception) {
                    e.printStackTrace();
                    // Any exception from building or running the job reports -100018 and deletes
                    // the partial output.
                    dispatchFailure(
                        taskId,
                        -100018,
                        e.toString(),
                        compressListener,
                        videoCompressOutputFile
                    )
                } finally {
                    // Runs on both paths, so the counter returns to zero once all jobs end.
                    runningTasks.decrementAndGet()
                }
            }.start()
        } catch (e: Exception) {
            e.printStackTrace();
            // Catches setup errors on the caller's thread, such as metadata parsing in
            // isMatchCompressPolicy. The message appends the truncated stack trace.
            dispatchFailure(
                taskId ?: "",
                -100018,
                e.toString() + " stack:" + errorMessage(e),
                compressListener,
                videoCompressOutputFile
            )
        }
    }
}
