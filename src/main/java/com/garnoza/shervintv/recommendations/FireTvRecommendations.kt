package com.garnoza.shervintv.recommendations

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.toBitmap
import coil.imageLoader
import coil.request.ImageRequest
import com.garnoza.shervintv.MainActivity
import com.garnoza.shervintv.R
import com.garnoza.shervintv.data.ContentItem

/**
 * Posts titles as TV recommendations: notifications of the recommendation category with the title,
 * its poster and an intent that opens MainActivity on it. Each publish replaces the previous set,
 * at most [LIMIT] of them, under the notification ids 0 until [LIMIT].
 */
class FireTvRecommendations(private val context: Context) {
    private val notifications = NotificationManagerCompat.from(context)

    suspend fun publish(items: List<ContentItem>) {
        notifications.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("پیشنهادها").build()
        )
        for (index in 0 until LIMIT) {
            val item = items.getOrNull(index)
            if (item == null) notifications.cancel(index) else notifications.notify(index, notification(index, item))
        }
    }

    private suspend fun notification(index: Int, item: ContentItem): Notification {
        val open = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_CONTENT_ID, item.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code keeps one PendingIntent per slot, so the extras of one do not overwrite another's.
        val intent = PendingIntent.getActivity(context, index, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // A poster that cannot be loaded leaves the recommendation without a picture.
        val poster = item.posterUrl?.let { url ->
            context.imageLoader.execute(ImageRequest.Builder(context).data(url).allowHardware(false).build()).drawable?.toBitmap()
        }
        return NotificationCompat.Builder(context, CHANNEL)
            .setCategory(Notification.CATEGORY_RECOMMENDATION)
            .setSmallIcon(R.drawable.app_icon)
            .setContentTitle(item.title)
            .setContentText(item.description)
            .setLargeIcon(poster)
            .setContentIntent(intent)
            .setLocalOnly(true)
            .build()
    }

    companion object {
        const val EXTRA_CONTENT_ID = "content_id"
        private const val CHANNEL = "recommendations"
        private const val LIMIT = 10
    }
}
