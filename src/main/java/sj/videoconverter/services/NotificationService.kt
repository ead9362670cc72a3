/*
 * Receives Firebase Cloud Messaging pushes and shows each one that carries a notification payload
 * as a system notification. onMessageReceived takes the title and body and passes them to
 * showNotification, which builds the notification and posts it.
 */
package sj.videoconverter.services

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import sj.videoconverter.R

class NotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Only a notification payload is shown; a data-only message has none and is skipped.
        val notification = remoteMessage.notification ?: return
        showNotification(
            title = notification.title,
            message = notification.body
        )
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    fun showNotification(title: String?, message: String?) {

        // On Android 8 and later this channel id must name a registered channel, or nothing is
        // shown; auto-cancel dismisses it on tap.
        val notification = NotificationCompat.Builder(this,"VideoConverterNotifications")
            .setContentTitle(title)
            .setSmallIcon(R.drawable.noti_icon)
            .setAutoCancel(true)
            .setContentText(message)

        val manager = NotificationManagerCompat.from(this)
        // The fixed id 999 makes each new notification replace the previous one instead of
        // stacking.
        manager.notify(999, notification.build())

    }
}
