package sj.videoconverter

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.revenuecat.purchases.Purchases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sj.videoconverter.services.NotificationService

/** The home screen sets up the channel; a push message posts its title and text on it. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest {

    @Test
    fun pushMessagePostsANotificationOnTheHomeScreensChannel() {
        Purchases.testState.reset()
        Host.sampleDatabase()
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        Host.idle()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(manager.getNotificationChannel("VideoConverterNotifications"))

        // A message as firebase-messaging hands it over: a notification payload in gcm.n.* keys.
        val data = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "New quote")
            putString("gcm.n.body", "Open the app to read it")
        }
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(data))

        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("VideoConverterNotifications", posted.channelId)
        assertEquals("New quote", shadowOf(posted).contentTitle.toString())
        assertEquals("Open the app to read it", shadowOf(posted).contentText.toString())

        // A data-only message has nothing to show, and the service takes it without breaking.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("quote_id", "7") }))
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }
}
