/*
 * Bridges audio playback and microphone recording to a caller through the AudioApi interface,
 * holding at most one MediaPlayer and one MediaRecorder at a time. startRecording first checks
 * RECORD_AUDIO. When that permission is missing, it asks the Activity for it, and on a full grant
 * the callback calls startRecording again with the argument saved in userInfo. recordPath marks a
 * recording in progress and is handed back by stopRecording, while release tears down both the
 * recorder and the player.
 */
package app.bridge

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import app.assets.PermissionCallback
import app.assets.PermissionList
import app.assets.PermissionRequester
import app.bridge.api.AudioApi
import app.bridge.api.AudioArg
import app.bridge.api.AudioPlayResult
import app.bridge.api.AudioRecordResult
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.AppEnvInfo
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AudioApiImpl(
    val context: Context
) : AudioApi {
    private val tag = "AudioApiImpl"
    private var player: MediaPlayer? = null
    private var recorder: MediaRecorder? = null
    private var recordPath: String? = null
    /**
     * Last argument passed to startRecording, kept so the permission callback can retry the
     * recording with the same value once access is granted; the retry's result is returned to no
     * caller.
     */
    private var userInfo = AudioArg()
    private val permissionCallback = object : PermissionCallback {
        override fun onPermissionResult(permissions: Array<out String>, grantResults: IntArray) {
            if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {
                // Every requested permission, both the microphone and the storage one, must be
                // granted; a single denial shows the toast instead of recording.
                val hasPermission = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if (hasPermission) {
                    TLog.i(tag, "audioPermission allow")
                    startRecording(userInfo)
                } else {
                    TLog.i(tag, "audioPermission denied")
                    AppEnvInfo.showToast(context, "please allow permissions to record audio")
                }
            }
        }
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it starts an asynchronous
     * request, but only when the context is an Activity, and returns false at once; the later
     * outcome arrives in permissionCallback.
     */
    private fun checkAudioPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val activity = context
            if (activity is Activity) {
                PermissionRequester.requestPermissions(
                    activity,
                    PermissionList.instance.requestCode(),
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    permissionCallback
                )
            }
            TLog.i(tag, "no audio permission , try request")
            return false
        }
        return true
    }

    override fun playAudio(arg: AudioArg): AudioPlayResult {
        val path = arg.value!!
        // Paths starting with http go to MediaPlayer as network sources without a file check; any
        // other path must name an existing regular file, or the result carries a zero duration.
        if (!path.startsWith("http")) {
            val file = File(path)
            if (!file.exists() || file.isDirectory) {
                TLog.i(tag, "audio file not exist : $path")
                return AudioPlayResult().apply {
                    this.duration = 0L
                }
            }
        }

        // The earlier player is released first, so starting a new clip stops the previous one.
        player?.release()
        player = null

        try {
            player = MediaPlayer()
            player!!.apply {
                isLooping = false
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                setDataSource(path)
                prepare()
                start()
            }
        } catch (e: IOException) {
            TLog.e(tag, "audio play err", e)
        }

        // The duration is the player's value in milliseconds, or 0 when the player is null.
        return AudioPlayResult().apply {
            this.duration = player?.duration?.toLong() ?: 0L
        }
    }

    override fun stopRecording(): AudioArg {
        val finalPath = AudioArg()

        // stop throws IllegalStateException when the recorder never started; catching it lets
        // release still run. Clearing recordPath lets the next startRecording proceed.
        recorder?.apply {
            try {
                stop()
            } catch (e: IllegalStateException) {
                TLog.w(tag, "recorder was not recording")
            }
            release()
            finalPath.value = recordPath ?: ""
            recordPath = null
        }

        recorder = null

        return finalPath
    }

    override fun stopPlaying() {
        player?.apply {
            pause()
            release()
        }
        player = null
    }

    override fun startRecording(userId: AudioArg): AudioRecordResult {
        userInfo = userId

        if (!checkAudioPermission()) {
            TLog.w(
                tag,
                "unable to record audio because of permission limit or other reason. permission granted ? ${
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.RECORD_AUDIO
                    )
                }"
            )
            return AudioRecordResult().apply {
                this.result = false
            }
        }

        TLog.i(tag, "trying to record")

        // A non-null recordPath means a recording is running, because it is set just before
        // prepare and cleared both on failure and in stopRecording.
        if (recordPath != null) {
            TLog.w(tag, "already recording")
            return AudioRecordResult().apply {
                this.result = false
            }
        }

        if (recorder == null) {
            recorder = MediaRecorder()
        }
        try {
            recorder!!.apply {
                // The setters follow MediaRecorder's required order: source, then output format,
                // then encoder, all before the output file and prepare.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                setAudioSamplingRate(8000)

                val recordDir = File(context.getExternalFilesDir(""), "audio")
                if (!recordDir.exists()) recordDir.mkdirs()
                // The name is a timestamp plus the caller's value, so a value of 42 gives
                // <timestamp>_42.amr and a null value gives <timestamp>_.amr; an existing file
                // with that name is replaced.
                val recordFileName =
                    SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.getDefault()).format(Date()) + "_${userId.value ?: ""}" + ".amr"
                val recordFile = File(recordDir, recordFileName)
                if (recordFile.exists()) recordFile.delete()
                recordFile.createNewFile()
                recordFile.deleteOnExit()

                recordPath = recordFile.absolutePath
                setOutputFile(recordPath)

                prepare()

                start()
            }

            TLog.w(tag, "start record now")
        } catch (t: Throwable) {
            recordPath = null
            TLog.e(tag, "startRecordAudio with err", t)
            return AudioRecordResult().apply {
                this.result = false
            }
        }

        return AudioRecordResult().apply {
            this.result = true
        }
    }

    override fun release() {
        recorder?.apply {
            try {
                stop()
            } catch (e: IllegalStateException) {
                TLog.w(tag, "recorder was not recording")
            }
            release()
        }
        recorder = null

        player?.apply {
            pause()
            release()
        }
        player = null
    }
}
