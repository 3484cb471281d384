package sdk.lib.common.util

import android.graphics.BitmapFactory
import android.widget.ImageView
import sdk.core.common.util.TaskScheduler
import java.net.URL

/** Fetches an ad image in the background and sets it on the view; an empty URL leaves the placeholder. */
object ImageLoader {

    @JvmStatic
    fun load(url: String, target: ImageView) {
        if (url.isEmpty()) return
        TaskScheduler.execute {
            // A bad URL, a network error or undecodable data all give null, and the view is left
            // as it is.
            val bitmap = runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
            // Only a decoded bitmap is set, and it is set through post rather than on the worker
            // thread.
            if (bitmap != null) TaskScheduler.post { target.setImageBitmap(bitmap) }
        }
    }
}
