/*
 * Runs FFmpeg jobs picked by boolean extras on the start intent: a watermark overlay, a libx264
 * re-encode, audio extraction or a scaled compression. Each enabled branch inserts a pending
 * MediaStore row, builds an FFmpeg command from SAF read and write parameters for the source and
 * that row, posts a progress notification and, on Android Q and later, moves the service to the
 * foreground. A background thread registers a statistics callback that turns the encoded time into
 * a percentage for the notification and for local "VIDEO_CON_INTERNAL_BROADCAST" messages, then
 * runs FFmpeg synchronously. On success the row is published and its URI is broadcast; on failure
 * the row is deleted; both paths end with stopSelf(startId).
 */
package sj.videoconverter.services

import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import java.math.BigDecimal
import java.math.RoundingMode
import sj.videoconverter.R
import sj.videoconverter.SplashActivity
import sj.videoconverter.utils.GetSeconds
import sj.videoconverter.utils.Utilities

/**
 * onBind returns null, so work reaches this service only through start intents, and their extras
 * choose and configure each job.
 */
class VideoConvertService : Service() {

    /**
     * Not set at construction. Each branch assigns this field before its first notify, and the
     * statistics callback reads it later on FFmpeg's thread, so the callback uses whichever
     * manager was assigned last.
     */
    lateinit var notificationManagerCompat:NotificationManagerCompat
    /**
     * Holds the ongoing progress notification. The callback changes it with setProgress and
     * setContentTitle and rebuilds it on each update, and setOnlyAlertOnce stops those rebuilds
     * from alerting again.
     */
    lateinit var notificationBuilder:NotificationCompat.Builder

    /**
     * Reads every extra first, then runs each branch whose flag is true; the flags are checked
     * independently, not as an else-if chain. Each branch returns as soon as its thread is
     * started, so this method does not wait for FFmpeg. With no flag set, nothing is inserted,
     * notified or stopped, and the method only returns START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // The intent is force-unwrapped, so a null intent throws here. videoName and
        // selectedFormat make up the output display name: "clip" and "mp4" give "clip.mp4", and a
        // null extra is written as the text "null".
        val videoName = intent!!.getStringExtra("file_name_str_one")
        val selectedFormat = intent.getStringExtra("selected_format")
        // Kept as a string. The convert branch compares it with "-1" and pastes it after -b, and
        // the fast compress path parses it with toInt().
        val bitrateStr = intent.getStringExtra("meta_data_key_bitrate")
        // The same "video_uri" extra is read again with !! for the length lookup and inside every
        // statistics callback.
        val videoPathUri = Uri.parse(intent.getStringExtra("video_uri"))
        val convert = intent.getBooleanExtra("convert_video",false)
        val videoToAudio = intent.getBooleanExtra("video_to_audio",false)
        val compressVideo = intent.getBooleanExtra("compress_video",false)
        val compressResolution = intent.getStringExtra("compress_res")
        // Defaults to true, so an intent without this extra gets the CRF commands: crf 20 in the
        // convert branch, and scale with crf 30 in the compress branch.
        val isSlowProcess = intent.getBooleanExtra("is_slow_process",true)
        val watermarkVideo = intent.getBooleanExtra("watermark_video",false)

        var command = ""
        // Computed once and used as the divisor in every progress calculation below. The callbacks
        // query the length again only to decide whether to fall back to simple progress.
        val videoLength = GetSeconds.getVideoLength(this,intent.getStringExtra("video_uri")!!)

        // Watermark branch: combines the video with a second input through a filter graph supplied
        // by the caller, and saves the result under DCIM/Watermark Videos.
        if(watermarkVideo){

            val contentValues = ContentValues()
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, "$videoName.$selectedFormat")
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/*")
            // Puts the row under DCIM/Watermark Videos. The done notification text names the same
            // folder by hand, so a change here also needs a change there.
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Watermark Videos/")
            // The row stays pending until the encode succeeds, so other apps do not see a
            // half-written file. IS_PENDING is only cleared in the success branch, and a failure
            // deletes the row.
            contentValues.put(MediaStore.Video.Media.IS_PENDING, true)

            // Now Save location
            val savedVideoUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,contentValues)

            // Pasted verbatim inside -filter_complex, so it must be a complete FFmpeg filter graph
            // over input 0 (the video) and input 1 (the watermark). It is wrapped in double quotes
            // with no escaping, so it must not contain a double quote itself.
            val watermarkPosition = intent.getStringExtra("watermark_position")

            val watermarkPathUri = Uri.parse(intent.getStringExtra("watermark_uri"))

            // getSafParameterForRead returns a protocol string that FFmpeg can open in place of a
            // file path for a content URI. The watermark gets its own parameter and becomes the
            // second -i, input 1.
            val inputVideoParam = FFmpegKitConfig.getSafParameterForRead(this,videoPathUri)
            val watermarkPathParam = FFmpegKitConfig.getSafParameterForRead(this,watermarkPathUri)
            // The write parameter points at the pending row just inserted, so FFmpeg writes its
            // output straight into that MediaStore entry.
            val outputVideoParam = FFmpegKitConfig.getSafParameterForWrite(this,savedVideoUri)

            // -codec:a copy passes the audio through unchanged. The video must be re-encoded,
            // because it goes through the filter graph.
            val watermarkCommand = "-i $inputVideoParam -i $watermarkPathParam -filter_complex \"$watermarkPosition\" -codec:a copy $outputVideoParam"

            // Both shared fields must be assigned before the thread below starts, because the
            // statistics callback reads them; reading an unassigned lateinit field throws
            // UninitializedPropertyAccessException.
            notificationManagerCompat = NotificationManagerCompat.from(this)
            notificationBuilder = NotificationCompat.Builder(this,Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_CHANNEL)
            notificationBuilder.apply {
                setContentTitle("Processing...")
                setSmallIcon(R.drawable.noti_icon)
                setAutoCancel(true)
                // pendingIntent is the getter at the end of the class, so each access builds a
                // PendingIntent that opens SplashActivity when the notification is tapped.
                setContentIntent(pendingIntent)
                setOnlyAlertOnce(true)
            }
            // Posted before startForeground, so the notification also shows on devices below Q,
            // where startForeground is skipped and this notify is the only place it appears.
            notificationManagerCompat.notify(
                Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_ID,
                notificationBuilder.build()
            )

            // The startForeground overload that takes a service type exists from API 29 (Q). On
            // older devices the service stays a plain started service.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                startForeground(
                    Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_ID,
                    notificationBuilder.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            }

            // A plain Thread is used because FFmpegKit.execute blocks until the session ends,
            // while onStartCommand runs on the main thread and has to return quickly.
            Thread{
                // enableStatisticsCallback installs one global callback in FFmpegKitConfig and
                // replaces any earlier one. FFmpegKit calls it with running statistics while a
                // session encodes.
                FFmpegKitConfig.enableStatisticsCallback { statistics ->
                    if (!Utilities.IS_PREVIEW_VIDEO){
                        // When the shared preview flag is set, statistics are ignored. When the
                        // length lookup returns zero or less, no percentage can be computed, so on
                        // every tick a message with progress 0 and enable_simple_progress true is
                        // sent instead, and the notification keeps its first title.
                        if(GetSeconds.getVideoLength(this,intent.getStringExtra("video_uri")!!) <= 0){
                            val errorIntent = Intent("VIDEO_CON_INTERNAL_BROADCAST")
                            errorIntent.putExtra("conversion_progress", 0)
                            errorIntent.putExtra("enable_simple_progress",true)
                            // result_value 99 marks an in-progress message. Finish messages use 1
                            // for success and 0 for failure, and both carry conversion_progress
                            // -1.
                            errorIntent.putExtra("result_value",99)
                            // In-progress messages carry the literal string "null" as uri_string;
                            // only the success broadcast carries a real URI.
                            errorIntent.putExtra("uri_string","null")
                            errorIntent.putExtra("conversion_type", "video")

                            val localBroadCastManager =
                                LocalBroadcastManager.getInstance(this)
                            localBroadCastManager.sendBroadcast(errorIntent)
                            // Returns only from the lambda and ends this tick; FFmpeg keeps
                            // encoding.
                            return@enableStatisticsCallback
                        }
                        try {
                            // statistics.time is the encoded position in milliseconds, cut to an
                            // Int.
                            val timeInMilliseconds = statistics.time.toInt()
                            // Ticks at position 0 or below are skipped, so the first update comes
                            // once some output time has been encoded.
                            if (timeInMilliseconds > 0) {
                                // Worked example: time 30000 with videoLength 60 gives 30000 × 100
                                // / 60 = 50000 after HALF_UP rounding to a whole number, and the
                                // next step divides by 1000 to get 50. With a videoLength of 0 the
                                // divide throws ArithmeticException, and the empty catch below
                                // swallows it, so that tick sends nothing.
                                val completePercentage =
                                    BigDecimal(timeInMilliseconds).multiply(BigDecimal(100))
                                        .divide(BigDecimal(videoLength), 0, RoundingMode.HALF_UP)
                                        .toString()
                                // Integer division truncates, so 50999 becomes 50. A time above
                                // videoLength × 1000 gives a value over 100, which is passed on
                                // unchanged.
                                val finalCompletePercentage =
                                    completePercentage.toInt() / 1000
                                // Exactly 100 is skipped. The finish broadcast, with progress -1,
                                // signals completion instead.
                                if (finalCompletePercentage != 100) {
                                    // setProgress(100, n, false) draws a determinate bar out of
                                    // 100, and the title repeats the percentage. The same builder
                                    // is reused, so the icon, the content intent and the
                                    // alert-once setting stay in place.
                                    notificationBuilder.setProgress(
                                        100,
                                        finalCompletePercentage,
                                        false
                                    ).setContentTitle("Processing... $finalCompletePercentage%")
                                    // Reposting with the in-progress ID updates the existing
                                    // notification, which is also the foreground notification on Q
                                    // and later.
                                    notificationManagerCompat.notify(
                                        Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_ID,
                                        notificationBuilder.build()
                                    )
                                    // This local val shadows the service's intent parameter only
                                    // inside this block; the start intent is not changed.
                                    val intent = Intent("VIDEO_CON_INTERNAL_BROADCAST")
                                    intent.putExtra(
                                        "conversion_progress",
                                        finalCompletePercentage
                                    )
                                    intent.putExtra("result_value",99)
                                    intent.putExtra("uri_string","null")
                                    intent.putExtra("conversion_type", "video")

                                    val localBroadCastManager =
                                        LocalBroadcastManager.getInstance(this)
                                    // LocalBroadcastManager delivers only inside this app's
                                    // process, to receivers registered for
                                    // "VIDEO_CON_INTERNAL_BROADCAST".
                                    localBroadCastManager.sendBroadcast(intent)
                                }
                            }
                        } catch (_: Exception) {
                        }
                    }
                }

                // Blocks this thread until FFmpeg finishes. The statistics callback runs during
                // this call.
                val session = FFmpegKit.execute(watermarkCommand)
                // isValueSuccess is true only for return code 0; a cancelled or failed session
                // takes the else branch.
                if(session.returnCode.isValueSuccess){

                    // Clearing IS_PENDING makes the file visible to other apps. This is done only
                    // on Q and later, and the !! throws if the insert returned null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        contentValues.put(MediaStore.Video.Media.IS_PENDING, false)
                        contentResolver.update(savedVideoUri!!, contentValues, null, null)
                    }

                    // The done notification uses the CONVERSION_DONE channel and ID constants, not
                    // the in-progress ones.
                    val conCompBuilder =  NotificationCompat.Builder(this, Utilities.CONVERSION_DONE_NOTIFICATION_CHANNEL)
                    conCompBuilder.apply {
                        setContentTitle("Done")
                        setSmallIcon(R.drawable.noti_icon)
                        setAutoCancel(true)
                        setContentIntent(pendingIntent)
                        setContentText("Saved Video Path: DCIM/Watermark Videos")
                    }
                    val conCompNotificationManager = NotificationManagerCompat.from(this)
                    conCompNotificationManager.notify(
                        Utilities.CONVERSION_DONE_NOTIFICATION_ID,
                        conCompBuilder.build()
                    )

                    // Final message: progress -1, result_value 1 and the saved row's URI as a
                    // string, which receivers can turn back into a Uri with Uri.parse.
                    val intentBroadcast = Intent("VIDEO_CON_INTERNAL_BROADCAST")
                    intentBroadcast.putExtra("conversion_progress",-1)
                    intentBroadcast.putExtra("result_value",1)
                    intentBroadcast.putExtra("uri_string", savedVideoUri.toString())
                    intentBroadcast.putExtra("conversion_type", "video")

                    val localBroadCastManager = LocalBroadcastManager.getInstance(this)
                    localBroadCastManager.sendBroadcast(intentBroadcast)

                    // stopSelf(startId) stops the service only if no newer start request has
                    // arrived since this one. Otherwise the service keeps running for the later
                    // job.
                    stopSelf(startId)
                }else{
                    // Removes the pending row so a failed job leaves no entry in DCIM/Watermark
                    // Videos. The ?.let skips the delete when the insert returned null.
                    savedVideoUri?.let { contentResolver.delete(it, null, null) }
                    val conCompBuilder =  NotificationCompat.Builder(this, Utilities.CONVERSION_DONE_NOTIFICATION_CHANNEL)
                    conCompBuilder.apply {
                        setContentTitle("Something went wrong")
                        setSmallIcon(R.drawable.noti_icon)
                        setAutoCancel(true)
                        setContentIntent(pendingIntent)
                        setContentText("Something went wrong, please try again.")
                    }
                    val conCompNotificationManager = NotificationManagerCompat.from(this)
                    conCompNotificationManager.notify(
                        Utilities.CONVERSION_DONE_NOTIFICATION_ID,
                        conCompBuilder.build()
                    )

                    // Failure message: progress -1, result_value 0 and uri_string "null".
                    val intentBroadcast = Intent("VIDEO_CON_INTERNAL_BROADCAST")
                    intentBroadcast.putExtra("conversion_progress",-1)
                    intentBroadcast.putExtra("result_value",0)
                    intentBroadcast.putExtra("uri_string","null")
                    intentBroadcast.putExtra("conversion_type", "video")

                    val localBroadCastManager = LocalBroadcastManager.getInstance(this)
                    localBroadCastManager.sendBroadcast(intentBroadcast)

                    // Follows the same stop rule as the success path, so a failed job also lets
                    // the service end.
                    stopSelf(startId)
                }
            }.start()
        }

        // Convert branch: re-encodes the video with libx264 into DCIM/Converted Videos, using one
        // of three commands chosen below.
        if(convert){

            val contentValues = ContentValues()
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, "$videoName.$selectedFormat")
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/*")
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Converted Videos/")
            contentValues.put(MediaStore.Video.Media.IS_PENDING, true)

            // Now Save location
            val savedVideoUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,contentValues)

            // The command is chosen in this order. isSlowProcess wins whatever the bitrate is;
            // otherwise bitrateStr "-1" selects ultrafast with no bitrate; any other value becomes
            // the -b target. For example, isSlowProcess false with bitrateStr "2000000" gives "-b
            // 2000000 -preset ultrafast".
            if(isSlowProcess){
                val inputVideoParam = FFmpegKitConfig.getSafParameterForRead(this,videoPathUri)
                val outputVideoParam = FFmpegKitConfig.getSafParameterForWrite(this,savedVideoUri)
                // CRF 20 with AAC audio. "-strict -2" lets FFmpeg use encoders marked
                // experimental.
                command = "-i $inputVideoParam -c:v libx264 -crf 20 -c:a aac -strict -2 $outputVideoParam"
            }else if(bitrateStr == "-1"){
                val inputVideoParam = FFmpegKitConfig.getSafParameterForRead(this,videoPathUri)
                val outputVideoParam = FFmpegKitConfig.getSafParameterForWrite(this,savedVideoUri)
                // Neither -b nor CRF is given, so libx264 uses its default rate control with the
                // fastest preset.
                command = "-i $inputVideoParam -c:v libx264 -preset ultrafast $outputVideoParam"
            }else{
                val inputVideoParam = FFmpegKitConfig.getSafParameterForRead(this,videoPathUri)
                val outputVideoParam = FFmpegKitConfig.getSafParameterForWrite(this,savedVideoUri)
                // bitrateStr is pasted as given, in FFmpeg's -b syntax: bits per second, with k or
                // M suffixes allowed.
                command = "-i $inputVideoParam -c:v libx264 -b $bitrateStr -preset ultrafast $outputVideoParam"
            }

            // Reassigns the shared fields for this job. The convert callback reads them and shows
            // the "Converting..." title.
            notificationManagerCompat = NotificationManagerCompat.from(this)
            notificationBuilder = NotificationCompat.Builder(this,Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_CHANNEL)
            notificationBuilder.apply {
                setContentTitle("Converting...")
                setSmallIcon(R.drawable.noti_icon)
                setAutoCancel(true)
                setContentIntent(pendingIntent)
                setOnlyAlertOnce(true)
            }
            notificationManagerCompat.notify(
                Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_ID,
                notificationBuilder.build()
            )

            // Moves the service to the foreground on Q and later, the same way as the watermark
            // branch, with the in-progress notification ID.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                startForeground(
                    Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_ID,
                    notificationBuilder.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            }

            // Uses the same thread and callback pattern. conversion_type is "video" for both this
            // job and the watermark job, so receivers cannot tell them apart by that extra.
            Thread{
                FFmpegKitConfig.enableStatisticsCallback { statistics ->
                    if (!Utilities.IS_PREVIEW_VIDEO){
                        // Queried again on each tick. A length of zero or less switches receivers
                        // to simple progress for that tick.
                        if(GetSeconds.getVideoLength(this,intent.getStringExtra("video_uri")!!) <= 0){
                            val errorIntent = Intent("VIDEO_CON_INTERNAL_BROADCAST")
                            errorIntent.putExtra("conversion_progress", 0)
                            errorIntent.putExtra("enable_simple_progress",true)
                            errorIntent.putExtra("result_value",99)
                            errorIntent.putExtra("uri_string","null")
                            errorIntent.putExtra("conversion_type", "video")

                            val localBroadCastManager =
                                LocalBroadcastManager.getInstance(this)
                            localBroadCastManager.sendBroadcast(errorIntent)
                            return@enableStatisticsCallback
                        }
                        try {
                            val timeInMilliseconds = statistics.time.toInt()
                            if (timeInMilliseconds > 0) {
                                val completePercentage =
                                    BigDecimal(timeInMilliseconds).multiply(BigDecimal(100))
                                        .divide(BigDecimal(videoLength), 0, RoundingMode.HALF_UP)
                                        .toString()
                                // Example: time 45000 with videoLength 90 gives 4500000 / 90 =
                                // 50000, and dividing by 1000 gives 50.
                                val finalCompletePercentage =
                                    completePercentage.toInt() / 1000
                                if (finalCompletePercentage != 100) {
                                    notificationBuilder.setProgress(
                                        100,
                                        finalCompletePercentage,
                                        false
                                    ).setContentTitle("Converting... $finalCompletePercentage%")
                                    // Updates the same in-progress notification that the watermark
                                    // branch uses, now titled "Converting... n%".
                                    notificationManagerCompat.notify(
                                        Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_ID,
                                        notificationBuilder.build()
                                    )
                                    val intent = Intent("VIDEO_CON_INTERNAL_BROADCAST")
                                    intent.putExtra(
                                        "conversion_progress",
                                        finalCompletePercentage
                                    )
                                    intent.putExtra("result_value",99)
                                    intent.putExtra("uri_string","null")
                                    intent.putExtra("conversion_type", "video")

                                    val localBroadCastManager =
                                        LocalBroadcastManager.getInstance(this)
                                    localBroadCastManager.sendBroadcast(intent)
                                }
                            }
                        } catch (_: Exception) {
                        }
                    }
                }

                // Blocks until the chosen libx264 command ends. The return code decides whether
                // the row is published or deleted.
                val session = FFmpegKit.execute(command)
                if(session.returnCode.isValueSuccess){

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        contentValues.put(MediaStore.Video.Media.IS_PENDING, false)
                        // Publishes the converted file by clearing IS_PENDING on the row inserted
                        // at the start of this branch.
                        contentResolver.update(savedVideoUri!!, contentValues, null, null)
                    }

                    val conCompBuilder =  NotificationCompat.Builder(this, Utilities.CONVERSION_DONE_NOTIFICATION_CHANNEL)
                    conCompBuilder.apply {
                        setContentTitle("Done")
                        setSmallIcon(R.drawable.noti_icon)
                        setAutoCancel(true)
                        setContentIntent(pendingIntent)
                        // Names DCIM/Converted Videos, which matches the RELATIVE_PATH set above.
                        setContentText("Saved Video Path: DCIM/Converted Videos")
                    }
                    val conCompNotificationManager = NotificationManagerCompat.from(this)
                    conCompNotificationManager.notify(
                        Utilities.CONVERSION_DONE_NOTIFICATION_ID,
                        conCompBuilder.build()
                    )

                    val intentBroadcast = Intent("VIDEO_CON_INTERNAL_BROADCAST")
                    intentBroadcast.putExtra("conversion_progress",-1)
                    intentBroadcast.putExtra("result_value",1)
                    intentBroadcast.putExtra("uri_string", savedVideoUri.toString())
                    intentBroadcast.putExtra("conversion_type", "video")

                    val localBroadCastManager = LocalBroadcastManager.getInstance(this)
                    localBroadCastManager.sendBroadcast(intentBroadcast)

                    stopSelf(startId)
                }else{
                    // Deletes the pending row so a failed conversion leaves no empty entry.
                    savedVideoUri?.let { contentResolver.delete(it, null, null) }
                    val conCompBuilder =  NotificationCompat.Builder(this, Utilities.CONVERSION_DONE_NOTIFICATION_CHANNEL)
                    conCompBuilder.apply {
                        setContentTitle("Something went wrong")
                        setSmallIcon(R.drawable.noti_icon)
                        setAutoCancel(true)
                        setContentIntent(pendingIntent)
                        setContentText("Can't convert video, please try again.")
                    }
                    val conCompNotificationManager = NotificationManagerCompat.from(this)
                    conCompNotificationManager.notify(
                        Utilities.CONVERSION_DONE_NOTIFICATION_ID,
                        conCompBuilder.build()
                    )

                    val intentBroadcast = Intent("VIDEO_CON_INTERNAL_BROADCAST")
                    intentBroadcast.putExtra("conversion_progress",-1)
                    intentBroadcast.putExtra("result_value",0)
                    intentBroadcast.putExtra("uri_string","null")
                    intentBroadcast.putExtra("conversion_type", "video")

                    val localBroadCastManager = LocalBroadcastManager.getInstance(this)
                    localBroadCastManager.sendBroadcast(intentBroadcast)

                    // Ends this start request whatever the result; the service stops only if no
                    // newer start has arrived.
                    stopSelf(startId)
                }

            }.start()

        }

        // Audio branch: leaves out the video stream and saves into the audio collection under
        // Music/Video to Audio Files.
        if(videoToAudio){

            val contentValues = ContentValues()
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, "$videoName.$selectedFormat")
            // The MediaStore.Video.Media column names are the shared MediaColumns constants, so
            // they work unchanged for the audio collection used in the insert below.
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "audio/*")
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/Video to Audio Files/")
            contentValues.put(MediaStore.Video.Media.IS_PENDING, true)

            // Now Save location
            val savedVideoUri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,contentValues)

            // The write parameter refers to the new audio row, not a video row, because the insert
            // used the Audio collection.
            val inputVideoParam = FFmpegKitConfig.getSafParameterForRead(this,videoPathUri)
            val outputVideoParam = FFmpegKitConfig.getSafParameterForWrite(this,savedVideoUri)
            // The output container is chosen by FFmpeg from the selectedFormat extension in the
            // display name. -vn leaves the video stream out.
            command = "-i $inputVideoParam -vn $outputVideoParam"

            // Reassigns the shared notification fields with the "Converting..." title, the same as
            // the convert branch.
            notificationManagerCompat = NotificationManagerCompat.from(this)
            notificationBuilder = NotificationCompat.Builder(this,Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_CHANNEL)
            notificationBuilder.apply {
                setContentTitle("Converting...")
                setSmallIcon(R.drawable.noti_icon)
                setAutoCancel(true)
                setContentIntent(pendingIntent)
                setOnlyAlertOnce(true)
            }
            notificationManagerCompat.notify(
                Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_ID,
                notificationBuilder.build()
            )

            // Moves the service to the foreground on Q and later, the same way as the other
            // branches.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                startForeground(
                    Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_ID,
                    notificationBuilder.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            }

            Thread{
                FFmpegKitConfig.enableStatisticsCallback { statistics ->
                    if (!Utilities.IS_PREVIEW_VIDEO){
                        if(GetSeconds.getVideoLength(this,intent.getStringExtra("video_uri")!!) <= 0){
                            val errorIntent = Intent("VIDEO_CON_INTERNAL_BROADCAST")
                            errorIntent.putExtra("conversion_progress", 0)
                            errorIntent.putExtra("enable_simple_progress",true)
                            errorIntent.putExtra("result_value",99)
                            errorIntent.putExtra("uri_string","null")
                            // conversion_type is "audio" on every message from this branch, the
                            // simple-progress fallback included.
                            errorIntent.putExtra("conversion_type", "audio")

                            val localBroadCastManager =
                                LocalBroadcastManager.getInstance(this)
                            localBroadCastManager.sendBroadcast(errorIntent)
                            return@enableStatisticsCallback
                        }
                        try {
                            val timeInMilliseconds = statistics.time.toInt()
                            if (timeInMilliseconds > 0) {
                                // Uses the source video's length as the divisor, the same as the
                                // video branches.
                                val completePercentage =
                                    BigDecimal(timeInMilliseconds).multiply(BigDecimal(100))
                                        .divide(BigDecimal(videoLength), 0, RoundingMode.HALF_UP)
                                        .toString()
                                val finalCompletePercentage =
                                    completePercentage.toInt() / 1000
                                if (finalCompletePercentage != 100) {
                                    notificationBuilder.setProgress(
                                        100,
                                        finalCompletePercentage,
                                        false
                                    ).setContentTitle("Converting... $finalCompletePercentage%")
                                    notificationManagerCompat.notify(
                                        Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_ID,
                                        notificationBuilder.build()
                                    )
                                    val intent = Intent("VIDEO_CON_INTERNAL_BROADCAST")
                                    intent.putExtra(
                                        "conversion_progress",
                                        finalCompletePercentage
                                    )
                                    intent.putExtra("result_value",99)
                                    intent.putExtra("uri_string","null")
                                    intent.putExtra("conversion_type", "audio")

                                    val localBroadCastManager =
                                        LocalBroadcastManager.getInstance(this)
                                    localBroadCastManager.sendBroadcast(intent)
                                }
                            }
                        } catch (_: Exception) {
                        }
                    }
                }

                // Blocks until audio extraction ends; the callback above reports progress in the
                // meantime.
                val session = FFmpegKit.execute(command)
                if(session.returnCode.isValueSuccess){

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        contentValues.put(MediaStore.Video.Media.IS_PENDING, false)
                        // contentValues still holds the name, MIME type and path, so the update
                        // writes them again together with IS_PENDING false.
                        contentResolver.update(savedVideoUri!!, contentValues, null, null)
                    }

                    val conCompBuilder =  NotificationCompat.Builder(this, Utilities.CONVERSION_DONE_NOTIFICATION_CHANNEL)
                    conCompBuilder.apply {
                        setContentTitle("Done")
                        setSmallIcon(R.drawable.noti_icon)
                        setAutoCancel(true)
                        setContentIntent(pendingIntent)
                        // Names Music/Video to Audio Files, which matches the RELATIVE_PATH set
                        // above.
                        setContentText("Saved Video Path: Music/Video to Audio Files")
                    }
                    val conCompNotificationManager = NotificationManagerCompat.from(this)
                    conCompNotificationManager.notify(
                        Utilities.CONVERSION_DONE_NOTIFICATION_ID,
                        conCompBuilder.build()
                    )

                    val intentBroadcast = Intent("VIDEO_CON_INTERNAL_BROADCAST")
                    intentBroadcast.putExtra("conversion_progress",-1)
                    intentBroadcast.putExtra("result_value",1)
                    intentBroadcast.putExtra("uri_string", savedVideoUri.toString())
                    intentBroadcast.putExtra("conversion_type", "audio")

                    val localBroadCastManager = LocalBroadcastManager.getInstance(this)
                    localBroadCastManager.sendBroadcast(intentBroadcast)

                    stopSelf(startId)
                }else{
                    // Removes the pending audio row when extraction fails.
                    savedVideoUri?.let { contentResolver.delete(it, null, null) }
                    val conCompBuilder =  NotificationCompat.Builder(this, Utilities.CONVERSION_DONE_NOTIFICATION_CHANNEL)
                    conCompBuilder.apply {
                        setContentTitle("Something went wrong")
                        setSmallIcon(R.drawable.noti_icon)
                        setAutoCancel(true)
                        setContentIntent(pendingIntent)
                        setContentText("Can't convert video, please try again.")
                    }
                    val conCompNotificationManager = NotificationManagerCompat.from(this)
                    conCompNotificationManager.notify(
                        Utilities.CONVERSION_DONE_NOTIFICATION_ID,
                        conCompBuilder.build()
                    )

                    val intentBroadcast = Intent("VIDEO_CON_INTERNAL_BROADCAST")
                    intentBroadcast.putExtra("conversion_progress",-1)
                    intentBroadcast.putExtra("result_value",0)
                    intentBroadcast.putExtra("uri_string","null")
                    intentBroadcast.putExtra("conversion_type", "audio")

                    val localBroadCastManager = LocalBroadcastManager.getInstance(this)
                    localBroadCastManager.sendBroadcast(intentBroadcast)

                    // Ends this start request after the failure broadcast.
                    stopSelf(startId)
                }

            }.start()

        }

        // Compress branch: scales the video to compressResolution and writes it to DCIM/Compressed
        // Videos.
        if(compressVideo){

            val contentValues = ContentValues()
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, "$videoName.$selectedFormat")
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/*")
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Compressed Videos/")
            contentValues.put(MediaStore.Video.Media.IS_PENDING, true)

            // Now Save location
            val savedVideoUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,contentValues)

            if(isSlowProcess){
                val inputVideoParam = FFmpegKitConfig.getSafParameterForRead(this,videoPathUri)
                val outputVideoParam = FFmpegKitConfig.getSafParameterForWrite(this,savedVideoUri)
                // compressResolution is pasted after scale=, so it must use FFmpeg scale syntax
                // such as "1280:720" or "-2:720". The quality is CRF 30 with the veryfast preset.
                command = "-i $inputVideoParam -vf scale=$compressResolution -crf 30 -preset veryfast $outputVideoParam"
            }else{
                val inputVideoParam = FFmpegKitConfig.getSafParameterForRead(this,videoPathUri)
                // The fast path halves the bitrate with integer division, so "3000000" becomes -b
                // 1500000, and it also sets CRF 35. bitrateStr!! and toInt() run on the calling
                // thread before any notification is posted, so a null or non-numeric bitrate
                // throws here.
                command = "-i $inputVideoParam -b ${(bitrateStr!!.toInt() / 2)} -vf scale=$compressResolution -crf 35 ${FFmpegKitConfig.getSafParameterForWrite(this,savedVideoUri)}"
            }

            // Reassigns the shared fields, and the title reads "Compressing...".
            notificationManagerCompat = NotificationManagerCompat.from(this)
            notificationBuilder = NotificationCompat.Builder(this,Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_CHANNEL)
            notificationBuilder.apply {
                setContentTitle("Compressing...")
                setSmallIcon(R.drawable.noti_icon)
                setAutoCancel(true)
                setContentIntent(pendingIntent)
                setOnlyAlertOnce(true)
            }
            notificationManagerCompat.notify(
                Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_ID,
                notificationBuilder.build()
            )

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                startForeground(
                    Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_ID,
                    notificationBuilder.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            }

            Thread{
                FFmpegKitConfig.enableStatisticsCallback { statistics ->
                    if (!Utilities.IS_PREVIEW_VIDEO){
                        // Unlike the other branches, this fallback also reposts the notification
                        // with the plain "Compressing..." title on each tick.
                        if(GetSeconds.getVideoLength(this,intent.getStringExtra("video_uri")!!) <= 0){
                            val errorIntent = Intent("VIDEO_CON_INTERNAL_BROADCAST")
                            errorIntent.putExtra("conversion_progress", 0)
                            errorIntent.putExtra("enable_simple_progress",true)
                            errorIntent.putExtra("result_value",99)
                            errorIntent.putExtra("uri_string","null")
                            errorIntent.putExtra("conversion_type", "compress")

                            val localBroadCastManager =
                                LocalBroadcastManager.getInstance(this)
                            localBroadCastManager.sendBroadcast(errorIntent)

                            notificationBuilder.setContentTitle("Compressing...")
                            notificationManagerCompat.notify(
                                Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_ID,
                                notificationBuilder.build()
                            )
                            return@enableStatisticsCallback
                        }
                        try {
                            val timeInMilliseconds = statistics.time.toInt()
                            if (timeInMilliseconds > 0) {
                                val completePercentage =
                                    BigDecimal(timeInMilliseconds).multiply(BigDecimal(100))
                                        .divide(BigDecimal(videoLength), 0, RoundingMode.HALF_UP)
                                        .toString()
                                // Same arithmetic as the other branches: time × 100 / videoLength,
                                // rounded, then integer-divided by 1000.
                                val finalCompletePercentage =
                                    completePercentage.toInt() / 1000
                                if (finalCompletePercentage != 100) {
                                    notificationBuilder.setProgress(
                                        100,
                                        finalCompletePercentage,
                                        false
                                    ).setContentTitle("Compressing... $finalCompletePercentage%")
                                    notificationManagerCompat.notify(
                                        Utilities.CONVERSION_IN_PROGRESS_NOTIFICATION_ID,
                                        notificationBuilder.build()
                                    )
                                    val intent = Intent("VIDEO_CON_INTERNAL_BROADCAST")
                                    intent.putExtra(
                                        "conversion_progress",
                                        finalCompletePercentage
                                    )
                                    intent.putExtra("result_value",99)
                                    intent.putExtra("uri_string","null")
                                    intent.putExtra("conversion_type", "compress")

                                    val localBroadCastManager =
                                        LocalBroadcastManager.getInstance(this)
                                    localBroadCastManager.sendBroadcast(intent)
                                }
                            }
                        } catch (_: Exception) {
                        }
                    }
                }

                // Blocks until compression ends.
                val session = FFmpegKit.execute(command)
                if(session.returnCode.isValueSuccess){

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        contentValues.put(MediaStore.Video.Media.IS_PENDING, false)
                        // Publishes the compressed file by clearing IS_PENDING, on Q and later
                        // only.
                        contentResolver.update(savedVideoUri!!, contentValues, null, null)
                    }

                    val conCompBuilder =  NotificationCompat.Builder(this, Utilities.CONVERSION_DONE_NOTIFICATION_CHANNEL)
                    conCompBuilder.apply {
                        setContentTitle("Done")
                        setSmallIcon(R.drawable.noti_icon)
                        setAutoCancel(true)
                        setContentIntent(pendingIntent)
                        setContentText("Saved Video Path: DCIM/Compressed Videos")
                    }
                    val conCompNotificationManager = NotificationManagerCompat.from(this)
                    conCompNotificationManager.notify(
                        Utilities.CONVERSION_DONE_NOTIFICATION_ID,
                        conCompBuilder.build()
                    )

                    val intentBroadcast = Intent("VIDEO_CON_INTERNAL_BROADCAST")
                    intentBroadcast.putExtra("conversion_progress",-1)
                    intentBroadcast.putExtra("result_value",1)
                    intentBroadcast.putExtra("uri_string", savedVideoUri.toString())
                    // conversion_type "compress" marks messages from this branch.
                    intentBroadcast.putExtra("conversion_type", "compress")

                    val localBroadCastManager = LocalBroadcastManager.getInstance(this)
                    localBroadCastManager.sendBroadcast(intentBroadcast)

                    stopSelf(startId)
                }else{
                    // Removes the pending row when compression fails.
                    savedVideoUri?.let { contentResolver.delete(it, null, null) }
                    val conCompBuilder =  NotificationCompat.Builder(this, Utilities.CONVERSION_DONE_NOTIFICATION_CHANNEL)
                    conCompBuilder.apply {
                        setContentTitle("Something went wrong")
                        setSmallIcon(R.drawable.noti_icon)
                        setAutoCancel(true)
                        setContentIntent(pendingIntent)
                        setContentText("Can't compress video, please try again.")
                    }
                    val conCompNotificationManager = NotificationManagerCompat.from(this)
                    conCompNotificationManager.notify(
                        Utilities.CONVERSION_DONE_NOTIFICATION_ID,
                        conCompBuilder.build()
                    )

                    val intentBroadcast = Intent("VIDEO_CON_INTERNAL_BROADCAST")
                    intentBroadcast.putExtra("conversion_progress",-1)
                    intentBroadcast.putExtra("result_value",0)
                    intentBroadcast.putExtra("uri_string","null")
                    intentBroadcast.putExtra("conversion_type", "compress")

                    val localBroadCastManager = LocalBroadcastManager.getInstance(this)
                    localBroadCastManager.sendBroadcast(intentBroadcast)

                    // Ends this start request after the failure broadcast.
                    stopSelf(startId)
                }

            }.start()

        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives, so an interrupted job is not resumed.
        return START_NOT_STICKY

    }

    /**
     * A getter, not a stored value: each read calls PendingIntent.getActivity with request code 0
     * and an explicit SplashActivity intent. The same request code and an equal intent give a
     * matching PendingIntent, so repeated reads refer to the same one. FLAG_IMMUTABLE is required
     * for PendingIntents on Android 12 and later.
     */
    val pendingIntent:PendingIntent
        get() = PendingIntent.getActivity(
            this,
            0,
            Intent(
                this,
                SplashActivity::class.java
            ),
            PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * Returning null refuses binding, so the service runs only through start requests.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

}
