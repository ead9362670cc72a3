package sj.videoconverter.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetSeconds {

    /**
     * Only whole hh:mm:ss is read, so fractional seconds are dropped: "time=00:01:30.50" yields
     * 90 seconds, which is 50 percent of a 180-second video. "time=N/A" or a negative time does
     * not match.
     */
    static Pattern pattern = Pattern.compile("time=(\\d+:\\d+:\\d+)");
    static long videoLengthInSec;


    public static long getVideoLength(Context context, String input) {
        Uri uri = Uri.parse(input);
        MediaPlayer mp = MediaPlayer.create(context, uri);
        // A source the player cannot open has no known length.
        if (mp == null) {
            videoLengthInSec = 0;
            return videoLengthInSec;
        }
        int duration = mp.getDuration();
        // Truncates to whole seconds, so 1500 ms becomes 1.
        videoLengthInSec = TimeUnit.MILLISECONDS.toSeconds(duration);
        mp.release();
        return videoLengthInSec;

    }

    // Converts the "time=hh:mm:ss" of a progress line into a percentage of the video length
    public static long getProgress(String message) {
        if (message.contains("speed")) {
            Matcher m = pattern.matcher(message);
            if (!m.find()) {
                return 0;
            }
            String time = String.valueOf(m.group(1));
            String[] splitTime = time.split(":");

            long hoursSec = TimeUnit.HOURS.toSeconds(Long.parseLong(splitTime[0]));
            long minutesSec = TimeUnit.MINUTES.toSeconds(Long.parseLong(splitTime[1]));
            long seconds = Long.parseLong(splitTime[2]);
            long totalSeconds = hoursSec + minutesSec + seconds;
            // Lengths under one second, including when getVideoLength was never called, skip the
            // division so it never divides by zero.
            if (videoLengthInSec < 1) {
                return (totalSeconds * 100);
            } else {
                return ((totalSeconds) * 100) / videoLengthInSec;
            }
        }
        return 0;
    }
}
