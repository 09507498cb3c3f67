/*
 * Runs one speech-recognition session at a time on the main thread and reports each stage through
 * the constructor callbacks. start creates the recognizer when none exists and begins listening.
 * It also arms a 4-second readiness watchdog and a 15-second overall limit. The listener then
 * reports partial text, a final result or an error. The active flag gates every callback and
 * watchdog, so events arriving after done has run are ignored. A session that stops responding
 * goes through stuck, which discards the recognizer so the next start builds a fresh one.
 */
package ro.gallario.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

/**
 * Wraps [SpeechRecognizer] with watchdogs so a listening session cannot hang.
 */
class Speech(
    private val ctx: Context,
    private val onListening: (Boolean) -> Unit,
    private val onPartial: (String) -> Unit,
    private val onResult: (List<String>, Float?) -> Unit,
    private val onError: (String) -> Unit,
    /** Called when recognition is unavailable or stops responding. */
    private val onStuck: () -> Unit,
) {
    private var rec: SpeechRecognizer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from start until done runs; every listener result path and watchdog checks it, so late
     * events after a session ends are dropped.
     */
    private var active = false
    /**
     * Set by any sign of life from the recognizer; readyWatch treats it still being false after 4
     * seconds as a hang.
     */
    private var ready = false
    /**
     * Latest non-blank partial hypothesis, kept so finish can deliver it when no final result
     * arrives in time.
     */
    private var lastPartial = ""

    private fun create(): SpeechRecognizer? {
        // A null return makes start call onStuck instead of listening.
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) return null
        // Prefer the Google recognition service when it is installed.
        val service = ctx.packageManager.queryIntentServices(
            Intent(RecognitionService.SERVICE_INTERFACE), 0,
        ).firstOrNull { it.serviceInfo.packageName == "com.google.android.googlequicksearchbox" }
        val r = if (service != null)
            SpeechRecognizer.createSpeechRecognizer(
                ctx, ComponentName(service.serviceInfo.packageName, service.serviceInfo.name),
            )
        else SpeechRecognizer.createSpeechRecognizer(ctx)
        r.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                // done runs before the callbacks, so onListening(false) comes first and no
                // watchdog can fire after the result.
                if (!active) return; done()
                val hypotheses = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
                    .filter { it.isNotBlank() }
                // Only the first score is kept; it is null when the service sends no scores.
                val confidence = results?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)?.firstOrNull()
                if (hypotheses.isEmpty()) onError("I did not hear anything. Try again.")
                else onResult(hypotheses, confidence)
            }
            override fun onError(error: Int) {
                if (!active) return
                // Client, busy and language errors mean the recognizer itself is stuck.
                if (error == SpeechRecognizer.ERROR_CLIENT
                    || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                    || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                    || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                ) { stuck(); return }
                // These codes end the session normally but keep the recognizer for the next start.
                done(); onError(when (error) {
                    SpeechRecognizer.ERROR_NETWORK,
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                    SpeechRecognizer.ERROR_SERVER -> "Speech recognition has no internet. Type the command instead."
                    SpeechRecognizer.ERROR_NO_MATCH,
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "I did not hear anything. Try again."
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Gallario is not allowed to use the microphone."
                    else -> "Speech recognition failed ($error). Type the command instead."
                })
            }
            override fun onPartialResults(partial: Bundle?) {
                ready = true
                val top = partial?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()?.takeIf { it.isNotBlank() } ?: return
                lastPartial = top; onPartial(top)
            }
            override fun onReadyForSpeech(params: Bundle?) { ready = true }
            override fun onBeginningOfSpeech() { ready = true }
            // Once speech ends, the recognizer has 6 seconds to deliver a final result before the
            // session counts as stuck.
            override fun onEndOfSpeech() { handler.removeCallbacks(finalWatch); handler.postDelayed(finalWatch, 6000L) }
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        return r
    }

    private val readyWatch = Runnable { if (active && !ready) stuck() }
    private val finalWatch = Runnable { if (active) stuck() }
    /**
     * Reaching the 15-second limit does not fail the session; it calls finish, which can still
     * deliver the last partial text.
     */
    private val totalWatch = Runnable { if (active) finish() }

    private fun done() {
        active = false
        handler.removeCallbacks(readyWatch); handler.removeCallbacks(finalWatch); handler.removeCallbacks(totalWatch)
        onListening(false)
    }

    private fun stuck() {
        done()
        // Drop the recognizer so the next start creates a fresh one.
        runCatching { rec?.cancel() }
        runCatching { rec?.destroy() }
        rec = null
        onStuck()
    }

    fun start(lang: String) {
        if (active) { return }
        // A recognizer dropped by stuck or destroy is rebuilt here; if none can be created, only
        // onStuck is called.
        if (rec == null) { rec = create() ?: run { onStuck(); return } }
        active = true; ready = false; lastPartial = ""
        onListening(true)
        rec!!.startListening(recognizeIntent(lang))
        handler.postDelayed(readyWatch, 4000L)
        handler.postDelayed(totalWatch, 15000L)
    }

    /** Stops listening; if no final result arrives within a second, the last
     *  partial result is delivered instead. */
    fun finish() {
        if (!active) return
        rec?.stopListening()
        // readyWatch stays posted, so a recognizer that never became ready is still reported as
        // stuck.
        handler.removeCallbacks(finalWatch); handler.removeCallbacks(totalWatch)
        // If onResults or onError arrives within the second, active is already false and this
        // fallback does nothing; otherwise a partial such as "lights on" is delivered as
        // onResult(["lights on"], null).
        handler.postDelayed({
            if (!active) return@postDelayed
            val best = lastPartial; done(); runCatching { rec?.cancel() }
            if (best.isNotBlank()) onResult(listOf(best), null) else onError("I did not hear anything. Try again.")
        }, 1000L)
    }

    fun destroy() {
        // Clears every pending watchdog and any pending finish fallback before the recognizer is
        // released.
        handler.removeCallbacksAndMessages(null)
        runCatching { rec?.destroy() }; rec = null
    }
}
