/*
 * Drives a native player port for recording, digital zoom and snapshots, and reports failures to
 * ErrorManager's last-error slot instead of throwing. Callers set started once playback runs, and
 * zoom and snapshot refuse to work until then. While recording, preRecordCallback appends raw data
 * to recordFile. stopRecord detaches that callback, converts the file into a sibling .trans file,
 * and renames the result to the record path minus its last four characters. A successful
 * electricZoom turns on bmpMode, which routes later snapshots through the BMP path instead of
 * JPEG.
 */
package app.player

import android.graphics.RectF
import android.util.Log
import android.view.SurfaceView
import app.intercom.PlayerErrorListener
import app.oblatix.log.Logger
import app.player.guard.PlayerGuard
import com.ez.stream.SystemTransformSim
import hik.common.os.hpnetsdk.callback.PlayCallback
import hik.common.os.hpnetsdk.error.ErrorManager
import hik.common.os.hpnetsdk.error.HPNetError
import org.MediaPlayer.PlayM4.Player
import org.MediaPlayer.PlayM4.Player.MPInteger
import org.MediaPlayer.PlayM4.Player.MPRect
import org.MediaPlayer.PlayM4.PlayerCallBack
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal class PlaybackController {

    /**
     * Only read here, by electricZoom and snapshot, before they touch the player.
     */
    var started = false

    /**
     * Set by the first successful electricZoom and never cleared in this class, so snapshots stay
     * on the BMP path afterwards.
     */
    var bmpMode = false

    val guard = PlayerGuard()

    /**
     * Raw recording target that preRecordCallback appends to. stopRecord converts it and clears it
     * on failure.
     */
    var recordFile: File? = null

    /**
     * Conversion output, always recordFile's absolute path with .trans appended.
     */
    var transFile: File? = null

    var recordCallback: PlayCallback? = null

    var recordListener: PlayerErrorListener? = null

    /**
     * Callers return false right after this, so the stored error is the only failure detail
     * available.
     */
    fun reportError(code: Int, module: String, message: String) {
        ErrorManager.setLastError(HPNetError(module, code, message))
    }

    /**
     * Each chunk opens the file in append mode and closes it via use, so chunks accumulate in
     * arrival order. A null body is skipped.
     */
    val preRecordCallback: PlayerCallBack.PlayerPreRecordCB = PlayerCallBack.PlayerPreRecordCB { _, body, size ->
        if (body == null) return@PlayerPreRecordCB

        // appends the pre-recorded data to the record file
        try {
            FileOutputStream(this@PlaybackController.recordFile, true).use { fos ->
                fos.write(body, 0, size)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val error = HPNetError("5", "[record] write data to file failed.")
            // Open and write failures go to recordListener with code 3 rather than through
            // reportError.
            recordListener?.onPlayerError(3, error)
        }
    }

    @Synchronized
    fun stopRecord(previewPort: Int): Boolean {
        var result = false
        // A port of -1 skips detaching the callback, but any existing recordFile is still
        // converted.
        if (previewPort != -1) {
            Player.getInstance().setPreRecordCallBack(previewPort, null)
            this.guard.setPreRecordFlag(previewPort, false)
        }
        val tmpFile = this@PlaybackController.recordFile
        if (tmpFile != null) {
            // A stale .trans file is removed first so the converter starts from an empty file.
            val destFile = File("${tmpFile.absolutePath}.trans")
            this@PlaybackController.transFile = destFile
            try {
                if (destFile.exists()) {
                    destFile.delete()
                }
                destFile.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
                // A failure here is reported, but conversion is still attempted.
                reportError(5, "5", "[transForm] Open file is failed.")
            }

            val secretKey: String? = null
            val srcFilePath = tmpFile.absolutePath
            val destFilePath = destFile.absolutePath
            val deleteSrcFile = true
            var recordFlag = 0
            var converted = false
            var transform: SystemTransformSim? = null
            try {
                Logger.debug(
                    "StreamUtils",
                    "trans.inputData " +
                            "secretKey = $secretKey, " +
                            "srcFilePath = $srcFilePath , " +
                            "destFilePath = $destFilePath , " +
                            "deleteSrcFile = $deleteSrcFile"
                )
                // A nonzero start result skips the polling loop and is reported below with that
                // code.
                transform = SystemTransformSim.create(5, srcFilePath, destFilePath)
                recordFlag = transform.start(secretKey)
                if (recordFlag == 0) {
                    // Polls progress every 20 ms and blocks the caller while holding this object's
                    // lock. The loop ends when progress reaches 100 or turns negative.
                    while (true) {
                        val percent = transform.percent.percent
                        if (Logger.enabled) {
                            Log.w("StreamUtils", "percent=$percent")
                        }
                        if (percent >= 100) {
                            transform.stop()
                            transform.release()
                            // Only a completed conversion deletes the source, so a failed one
                            // leaves the raw file for the cleanup at the end.
                            if (deleteSrcFile) {
                                File(srcFilePath).delete()
                            }
                            converted = true
                            break
                        }
                        if (percent < 0) {
                            transform.stop()
                            transform.release()
                            break
                        }
                        Thread.sleep(20L)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A failure inside the polling loop still ends the converter.
                transform?.stop()
                transform?.release()
            }
            // Exceptions and negative progress both leave converted false, so the partial output
            // is removed.
            if (!converted) {
                File(destFilePath).delete()
            }
            // If start succeeded but conversion did not, destFile was already deleted. renameTo
            // then fails and error 5 is reported.
            if (recordFlag != 0) {
                reportError(recordFlag, "7", "[transForm] Open file is failed.")
            } else {
                // Drops the last four characters of the source path, e.g. /sd/v1.mp4.raw becomes
                // /sd/v1.mp4.
                val newPath = tmpFile.absolutePath.substring(0, tmpFile.absolutePath.length - 4)
                if (!destFile.renameTo(File(newPath))) {
                    reportError(5, "5", "[transForm] Open file is failed.")
                } else {
                    result = true
                }
            }
        } else {
            // With no recording there is nothing to convert, which counts as success.
            result = true
        }
        // On failure both files are deleted and both fields are cleared. On success the fields
        // keep their old File values.
        if (!result) {
            this@PlaybackController.recordFile?.delete()
            this@PlaybackController.recordFile = null
            this@PlaybackController.transFile?.delete()
            this@PlaybackController.transFile = null
        }
        return result
    }

    /**
     * Maps the change from originRect to targetRect into a source-pixel region and shows only that
     * region on the surface.
     */
    @Synchronized
    fun electricZoom(
        previewPort: Int,
        surfaceView: SurfaceView,
        originRect: RectF,
        targetRect: RectF
    ): Boolean {
        if (!this.started) {
            reportError(2, "5", "[eletricZoom] no start playing.")
            return false
        }
        val width = MPInteger()
        val height = MPInteger()
        val sizeRet = Player.getInstance().getPictureSize(previewPort, width, height)
        if (!sizeRet) {
            reportError(Player.getInstance().getLastError(previewPort), "6", "[eletricZoom] PlayM4 get picture size failed")
            return false
        }
        val w = width.value
        val h = height.value
        // Example: origin 1080 wide and target 2160 wide give scale 0.5, so a 1920x1080 picture
        // yields a 960x540 region.
        val scale = (originRect.width() + 0.0) / targetRect.width()
        // Offsets scale the view distance between the rects' edges by picture size over target
        // size, e.g. |0-(-540)|*1920/2160 = 480.
        var selLeft = Math.abs(targetRect.left - originRect.left) * w.toFloat() / targetRect.width()
        var selTop = Math.abs(targetRect.top - originRect.top) * h.toFloat() / targetRect.height()
        var destWidth = (w * scale).toFloat()
        var destHeight = (h * scale).toFloat()
        // the smaller side is at least 16 pixels, keeping the aspect ratio
        if (destWidth < destHeight && destWidth < 16.0f) {
            destHeight = 16 * destHeight / destWidth
            destWidth = 16.0f
        }
        if (destHeight < destWidth && destHeight < 16.0f) {
            destWidth = 16 * destWidth / destHeight
            destHeight = 16.0f
        }
        // Left and top are clamped before right and bottom are derived from them.
        if (selLeft < 0.0f) {
            selLeft = 0.0f
        }
        var right = selLeft + destWidth
        if (selTop < 0.0f) {
            selTop = 0.0f
        }
        var bottom = selTop + destHeight
        // keep the region inside the picture
        if (right > w) {
            // Shifting back keeps the region size. If destWidth exceeds w, selLeft becomes
            // negative.
            selLeft = w - destWidth
            right = w.toFloat()
        }
        if (bottom > h) {
            selTop = h - destHeight
            bottom = h.toFloat()
        }
        val destRect = MPRect()
        // Each edge is truncated toward zero when converted to int.
        destRect.bottom = bottom.toInt()
        destRect.left = selLeft.toInt()
        destRect.right = right.toInt()
        destRect.top = selTop.toInt()
        val ret = Player.getInstance().setDisplayRegion(previewPort, 0, destRect, surfaceView.holder, 1)
        // On failure bmpMode stays unchanged, so snapshots keep their current path.
        if (!ret) {
            reportError(Player.getInstance().getLastError(previewPort), "6", "[eletricZoom] PlayM4 setDisplayRegion is failed.")
            return false
        }
        this.bmpMode = true
        return true
    }

    /**
     * Writes a still image of the port to filePath, as BMP after a zoom and as JPEG otherwise.
     */
    @Synchronized
    fun snapshot(previewPort: Int, filePath: String): Boolean {
        if (this.started) {
            return if (this.bmpMode) snapshotBmp(previewPort, filePath) else {
                val width = MPInteger()
                val height = MPInteger()
                val ret = Player.getInstance().getPictureSize(previewPort, width, height)
                if (ret) {
                    val w = width.value
                    // A reported 704x288 picture is sized as 704x576 for the buffer.
                    val h = if (w == 704 && height.value == 288) 576 else height.value
                    // The buffer holds w*h*3/2 bytes, e.g. 704x576 gives 608256, and the JPEG must
                    // fit within it.
                    val buffer = ByteArray(w * h * 3 / 2)
                    val size = MPInteger()
                    val jpegRet = Player.getInstance().getJPEG(previewPort, buffer, buffer.size, size)
                    // A false return and a zero size both count as capture failure.
                    val byteSize = if (jpegRet) size.value else 0
                    val captureFail = byteSize == 0
                    if (captureFail) {
                        reportError(Player.getInstance().getLastError(previewPort), "6", "[snapshot] PlayM4 getPictureData is failed.")
                        false
                    } else {
                        var fos: FileOutputStream? = null
                        // Returns straight from snapshot. The finally block closes the stream even
                        // when write throws.
                        return try {
                            fos = FileOutputStream(filePath)
                            fos.write(buffer, 0, byteSize)
                            fos.flush()
                            true
                        } catch (e: Exception) {
                            e.printStackTrace()
                            reportError(5, "5", "[snapshot] Open file is failed.")
                            false
                        } finally {
                            fos?.close()
                        }
                    }
                } else {
                    reportError(Player.getInstance().getLastError(previewPort), "6", "[snapshot] PlayM4 getPictureBufferSize is failed.")
                    false
                }
            }
        } else {
            reportError(2, "5", "snapshot no start playing.")
            return false
        }
    }

    /**
     * First asks for the BMP size by passing a null buffer, then fetches into an array of exactly
     * that size. It has no lock of its own and relies on snapshot's lock when called from there.
     */
    fun snapshotBmp(previewPort: Int, path: String): Boolean {
        val sizeLen = MPInteger()
        val sizeRet = Player.getInstance().getBmpEx(previewPort, null, 0, sizeLen)
        val byteSize = if (sizeRet) sizeLen.value else 0
        if (byteSize == 0) {
            reportError(Player.getInstance().getLastError(previewPort), "6", "[snapshot] PlayM4 getBMPEx size is failed.")
            return false
        } else {
            val buffer = ByteArray(byteSize)
            val retLen = MPInteger()
            val ret = Player.getInstance().getBmpEx(previewPort, buffer, buffer.size, retLen)
            // Only the returned length is written, since it may be smaller than the buffer.
            val returnVal = if (ret) retLen.value else 0
            return if (returnVal == 0) {
                reportError(Player.getInstance().getLastError(previewPort), "6", "[snapshot] PlayM4 getBMPEx is failed.")
                false
            } else {
                var fos: FileOutputStream? = null
                // The return inside try completes only after finally has closed the stream.
                try {
                    fos = FileOutputStream(path)
                    fos.write(buffer, 0, returnVal)
                    fos.flush()
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                    reportError(5, "5", "[snapshot] Open file is failed.")
                    return false
                } finally {
                    fos?.close()
                }
            }
        }
    }

}
