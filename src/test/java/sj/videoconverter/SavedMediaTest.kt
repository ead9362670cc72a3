/*
 * Tests ConvertedMediaActivity, whose ViewPager has four pages, each listing one of the Utilities
 * output folders on external storage. save() copies Host.video into a folder with a chosen
 * modification time before open() builds the screen, and page() switches pages and waits until the
 * page shows either a list or its empty label. rows() forces a measure and layout, so RecyclerView
 * binds the view holders that row() and menu() click. MediaIndex takes MediaStore's authority so
 * the test can see which paths the screen asks the index to delete.
 */
package sj.videoconverter

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.revenuecat.purchases.Purchases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sj.videoconverter.utils.Utilities
import java.io.File

/** The saved-media screen's four lists, started directly (the home screen hides its tile on Android 10+). */
@RunWith(RobolectricTestRunner::class)
class SavedMediaTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Taken once per test instance, so every saved file's age is measured from the same instant.
     */
    private val now = System.currentTimeMillis()

    /** A saved output in [folder], [age] ms old. */
    private fun save(folder: String, name: String, age: Long) =
        File(Environment.getExternalStorageDirectory(), folder + name).apply {
            parentFile!!.mkdirs()
            // Overwrites any earlier copy. Setting the time to now minus age means 300_000 gives a
            // file five minutes old.
            Host.video.copyTo(this, true)
            setLastModified(now - age)
        }

    /**
     * The media index, as the device's answers it for files it has not indexed (the test puts
     * them on disk itself): a delete matches no row. Robolectric's own fake throws instead.
     */
    class MediaIndex : ContentProvider() {
        /**
         * Paths passed to a matching delete, in call order.
         */
        val deleted = ArrayList<String>()
        override fun onCreate() = true
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
            // Records only path deletes on the external Files collection and always answers 0
            // rows, as for an unindexed file.
            if (uri == MediaStore.Files.getContentUri("external") && selection == MediaStore.MediaColumns.DATA + "=?") deleted.add(args!![0])
            return 0
        }
        /**
         * The remaining operations return nothing and change nothing.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    private lateinit var screen: ConvertedMediaActivity
    private lateinit var index: MediaIndex

    private fun open() {
        Purchases.testState.reset()
        // Registered after the files are saved but before the activity is built, so every delete
        // the screen makes lands here.
        index = Robolectric.setupContentProvider(MediaIndex::class.java, MediaStore.AUTHORITY)
        // visible() attaches the activity's window, so views are shown and the row popups in
        // menu() have a window to open from.
        screen = Robolectric.buildActivity(ConvertedMediaActivity::class.java).setup().visible().get()
    }

    /** Turns to [page] and waits for its list: the file names shown, or null when the empty label shows. */
    private fun page(page: Int, list: Int, label: Int): List<String>? {
        screen.findViewById<ViewPager>(R.id.viewpager).currentItem = page
        // Lookups are null-safe because a page's views may not exist until it is created. The wait
        // ends on whichever of list or label appears first.
        Host.waitFor { screen.findViewById<RecyclerView>(list)?.adapter != null || screen.findViewById<View>(label)?.visibility == View.VISIBLE }
        // A visible empty label wins even if an adapter is set, and the page counts as empty.
        if (screen.findViewById<View>(label).visibility == View.VISIBLE) return null
        return (0 until rows(list).adapter!!.itemCount).map { (row(list, it).findViewById<TextView>(R.id.file_name)).text.toString() }
    }

    /**
     * Measures and lays out at exactly 1080x1920, so view holders exist for the rows that fit and
     * findViewHolderForAdapterPosition can return them.
     */
    private fun rows(list: Int) = screen.findViewById<RecyclerView>(list).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * !! fails the test if the row at that position has no bound holder.
     */
    private fun row(list: Int, position: Int) = rows(list).findViewHolderForAdapterPosition(position)!!.itemView

    /** Opens the row's menu and taps [title] in the popup, as a user would. */
    private fun menu(list: Int, position: Int, title: String) {
        row(list, position).findViewById<View>(R.id.textViewOptions).performClick()
        Host.idle()
        // Depth-first search for the first ListView inside the popup's content view.
        fun find(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val items = find(shadowOf(app).latestPopupWindow.contentView)!!
        // Finds the item by its menu title. first throws NoSuchElementException if no item has
        // that title.
        val i = (0 until items.adapter.count).first { (items.adapter.getItem(it) as MenuItem).title == title }
        // performItemClick calls the list's item listener as a real tap on that row would.
        items.performItemClick(items.adapter.getView(i, null, items), i, items.adapter.getItemId(i))
        Host.idle()
    }

    /**
     * Takes the next started intent off the screen's queue, so repeated calls don't read the same
     * intent twice.
     */
    private fun nextScreen() = shadowOf(screen).nextStartedActivity

    @Test
    fun listsNewestFirstAndOpensSharesAndDeletes() {
        // By age: new.mkv 100 s, mid.avi 200 s, old.mp4 300 s. notes.txt is newest of all but not
        // a video.
        save(Utilities.CONVERTED_VIDEO_PATH, "old.mp4", 300_000)
        save(Utilities.CONVERTED_VIDEO_PATH, "new.mkv", 100_000)
        save(Utilities.CONVERTED_VIDEO_PATH, "mid.avi", 200_000)
        save(Utilities.CONVERTED_VIDEO_PATH, "notes.txt", 0)
        val song = save(Utilities.CONVERTED_VIDEO_TO_AUDIO_PATH, "song.mp3", 0)
        val marked = save(Utilities.WATERMARK_VIDEO_PATH, "marked.mp4", 0)
        open()

        val converted = R.id.coverted_video_list
        // Page 0 lists newest first and leaves notes.txt out, so the list is filtered as well as
        // sorted.
        assertEquals(listOf("new.mkv", "mid.avi", "old.mp4"), page(0, converted, R.id.no_converted_videos_label))
        assertEquals(listOf("song.mp3"), page(1, R.id.video_to_audio_list, R.id.no_audios_label))
        row(R.id.video_to_audio_list, 0).performClick()
        val listen = nextScreen()
        // The flags are masked to the read-grant bit, so other flags the screen sets don't affect
        // the check.
        assertEquals(listOf(Intent.ACTION_VIEW, "audio/mp3", Intent.FLAG_GRANT_READ_URI_PERMISSION),
            listOf(listen.action, listen.type, listen.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION))
        // Reading through the content resolver shows the URI resolves to the saved file's full
        // bytes.
        assertEquals(song.length(), app.contentResolver.openInputStream(listen.data!!)!!.use { it.readBytes().size.toLong() })
        // Nothing is saved in the compressed folder, so page 2 shows its empty label.
        assertNull(page(2, R.id.compressed_video_list, R.id.no_compressed_videos_label))
        val watermark = R.id.coverted_video_list_watermark
        assertEquals(listOf("marked.mp4"), page(3, watermark, R.id.no_converted_videos_label_watermark))

        // Open plays the file in the player.
        row(watermark, 0).performClick()
        val play = nextScreen()
        assertEquals(VideoPlayerActivity::class.java.name, play.component!!.className)
        assertEquals(marked.path, play.getStringExtra("videopath"))
        // The duration is registered before the player is built, so its MediaPlayer can report a
        // length for the file.
        Host.knowDuration(marked.path)
        assertFalse(Robolectric.buildActivity(VideoPlayerActivity::class.java, play).setup().get().isFinishing)

        // Share hands the file's content URI to a chooser.
        menu(watermark, 0, "Share")
        val chooser = nextScreen()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared URI uses the app's FileProvider authority from its string resource, not a raw
        // file path.
        assertEquals(app.getString(R.string.file_provider_authority), uri.authority)
        assertEquals(marked.length(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes().size.toLong() })

        // Delete removes the file; the last one gone, the empty label shows.
        menu(watermark, 0, "Delete")
        assertFalse(marked.exists())
        // Beyond removing the file, the screen asks the media index to drop exactly that absolute
        // path.
        assertEquals(listOf(marked.absolutePath), index.deleted)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.no_converted_videos_label_watermark).visibility)
        assertEquals(0, rows(watermark).adapter!!.itemCount)
    }

    @Test
    fun afterADeleteTheRowsBelowActOnTheirOwnFiles() {
        val old = save(Utilities.COMPRESS_VIDEO_PATH, "old.mp4", 300_000)
        val mid = save(Utilities.COMPRESS_VIDEO_PATH, "mid.mp4", 200_000)
        val new = save(Utilities.COMPRESS_VIDEO_PATH, "new.mp4", 100_000)
        open()
        val list = R.id.compressed_video_list
        assertEquals(listOf("new.mp4", "mid.mp4", "old.mp4"), page(2, list, R.id.no_compressed_videos_label))

        menu(list, 1, "Delete")
        assertFalse(mid.exists())
        // After mid.mp4 goes, position 1 holds old.mp4.
        assertEquals(listOf("new.mp4", "old.mp4"), (0..1).map { row(list, it).findViewById<TextView>(R.id.file_name).text.toString() })
        row(list, 1).performClick()
        // Clicking the moved row opens old.mp4, not the deleted file that used to sit at that
        // position.
        assertEquals(old.path, nextScreen().getStringExtra("videopath"))
        menu(list, 1, "Delete")
        assertFalse(old.exists())
        // new.mp4 survives, and with one row left the empty label stays hidden.
        assertEquals(listOf(true, View.GONE), listOf(new.exists(), screen.findViewById<View>(R.id.no_compressed_videos_label).visibility))
    }
}
