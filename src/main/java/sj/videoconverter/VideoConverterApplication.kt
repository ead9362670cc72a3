package sj.videoconverter

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import sj.videoconverter.utils.Utilities

/**
 * Creates the conversion notification channels before any service posts to them, configures
 * Purchases so the start screen can read the purchase state, and starts the app-open ad manager.
 */
class VideoConverterApplication : Application() {

    /**
     * Held for the life of the process; it registers itself for activity and process callbacks.
     */
    lateinit var appOpenManager: AppOpenManager

    override fun onCreate() {
        super.onCreate()

        createConversionNotificationChannels()

        Purchases.configure(PurchasesConfiguration.Builder(this, "goog_REVENUECAT_PUBLIC_API_KEY").build())

        appOpenManager = AppOpenManager(this)
    }

    /**
     * Progress ticks re-post the same notification many times, so its channel is low importance
     * (no sound); the result channel uses the default importance.
     */
    private fun createConversionNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val inProgressChannel = NotificationChannel(
                Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_CHANNEL,
                "Conversion in progress",
                NotificationManager.IMPORTANCE_LOW
            )
            val doneChannel = NotificationChannel(
                Utilities.CONVERSION_DONE_NOTIFICATION_CHANNEL,
                "Conversion done",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(inProgressChannel)
            notificationManager.createNotificationChannel(doneChannel)
        }
    }
}
