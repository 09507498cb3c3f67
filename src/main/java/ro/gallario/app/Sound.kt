package ro.gallario.app

import android.content.Context
import android.media.RingtoneManager

/** Redă sunetul implicit de notificare; erorile sunt ignorate. */
object Sound {
    fun play(ctx: Context) {
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // Application context avoids holding the caller's context; a null ringtone plays
            // nothing.
            RingtoneManager.getRingtone(ctx.applicationContext, uri)?.play()
        } catch (e: Throwable) {}
    }
}
