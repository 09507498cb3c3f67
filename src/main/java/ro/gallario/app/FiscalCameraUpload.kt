/*
 * Marks busy, shrinks and base64-encodes the photo off the main thread, and posts it as the jpeg
 * field. An ApiException, a failed decode included, becomes the note; then busy clears and reload
 * is bumped.
 */
package ro.gallario.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fiscal-device camera flow: the photo in the file is downscaled, sent as
 *  base64 JPEG, and the tab reloads. */
internal suspend fun fiscalCameraUpload(
	vm: Vm,
	busy: MutableState<Boolean>,
	file: File,
	note: MutableState<String?>,
	reload: MutableIntState
) {
	busy.value = true
	try {
		val jpeg = withContext(Dispatchers.IO) {
			val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
			// Decodes only the bounds into opts, so the photo's size is known without allocating
			// pixels.
			BitmapFactory.decodeFile(file.path, opts)
			var sample = 1
			// Doubles the sample until the longer side divided by it is at most 1800; for example,
			// 4000x3000 gives 4000, 2000 and then 1000, so the sample is 4.
			while (max(opts.outWidth, opts.outHeight) / sample > 1_800) sample *= 2
			val bmp = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
				inSampleSize = sample
			}) ?: throw ApiException("The photo could not be read", 0)
			val stream = ByteArrayOutputStream()
			bmp.compress(Bitmap.CompressFormat.JPEG, 70, stream)
			Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
		}
		vm.admin("POST", "/pos/admin/z/photo", JSONObject().put("jpeg", jpeg))
		note.value = null
	} catch (e: ApiException) {
		note.value = e.message
	}
	busy.value = false
	reload.intValue++
}
