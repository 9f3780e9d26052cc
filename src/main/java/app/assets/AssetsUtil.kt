/*
 * Reads a text resource into one String, either from the app's assets or from a file path,
 * decoding it as UTF-8. Each line is appended without its line terminator, so line breaks are
 * dropped from the result. Both readers open a stream, wrap it in a BufferedReader and close
 * everything in finally. On any exception they log it and return whatever was read so far, often
 * an empty string.
 */
package app.assets

import android.content.Context
import android.util.Log
import io.flutter.FlutterInjector
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader

object AssetsUtil {

    private const val TAG = "AssetsUtil"

    /**
     * 从assets中读取单个文件, 或从本地文件读取
     * @param filePath 可以为assets路径，也可以为文件路径
     */
    fun readAssetOrFile(context: Context, filePath: String?): String {

        val buf = StringBuilder()

        var inputStream: InputStream? = null
        var inputStreamReader: InputStreamReader? = null
        var bufReader: BufferedReader? = null

        var isAssetFile: Boolean = false
        try {
            // The value returned by i() decides the source: when it is non-null and non-empty,
            // filePath is opened with FileInputStream, otherwise it is opened from assets. A null
            // filePath throws inside the try and yields an empty string.
            val value = FlutterInjector.instance().flutterLoader().i()
            // 取到的值非空时，filePath 按本地文件读取
            isAssetFile = !value.isNullOrEmpty()
            inputStream = if (isAssetFile) {
                FileInputStream(filePath)
            } else context.assets.open(filePath!!)

            inputStreamReader = InputStreamReader(inputStream, "UTF-8")
            bufReader = BufferedReader(inputStreamReader)

            var line: String?
            while ((bufReader.readLine().also { line = it }) != null) buf.append(line)
            bufReader.close()
        } catch (ex: Exception) {
            Log.e(TAG, "readAssetToString: $isAssetFile", ex)
        } finally {
            // bufReader.close() has already closed the whole chain on success, so these calls
            // matter only after an exception; a close failure is just logged and the buffered text
            // is still returned.
            try {
                inputStream?.close()
                inputStreamReader?.close()
                bufReader?.close()
            } catch (e: Throwable) {
                Log.e(TAG, "close input stream err: e$e")
            }
        }

        return buf.toString()
    }

    /**
     * 从assets中读取单个文件
     */
    fun readAsset(context: Context, fileName: String?): String {
        val buf = StringBuilder()

        var inputStream: InputStream? = null
        var inputStreamReader: InputStreamReader? = null
        var bufReader: BufferedReader? = null

        try {
            val assets = context.assets
            // Always reads from assets; a null or missing fileName is caught below and the method
            // returns an empty string.
            inputStream = assets.open(fileName!!)

            inputStreamReader = InputStreamReader(inputStream, "UTF-8")
            bufReader = BufferedReader(inputStreamReader)

            var line: String?
            while ((bufReader.readLine().also { line = it }) != null) buf.append(line)
            bufReader.close()

        } catch (ex: Exception) {
            Log.e(TAG, "readAssetToString:", ex)
        } finally {
            try {
                inputStream?.close()
                inputStreamReader?.close()
                bufReader?.close()
            } catch (e: Throwable) {
                Log.e(TAG, "close input stream err: e$e")
            }
        }

        return buf.toString()
    }


}
