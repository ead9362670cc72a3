/*
 * Serves the games list from a local HttpServer on a free port and points the sample database's
 * games_info at it, then drives the home strip and the games screen. requests counts only list
 * fetches, and listStatus and listBody change what the list request returns. row scrolls to an
 * item and forces a measure and layout so a holder is bound, and title and titles read rows
 * through it. more taps the strip's More tile and builds the games screen from the intent it
 * started. opened checks that a game URL went out as ACTION_VIEW, in a custom tab or not.
 */
package sj.videoconverter

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.revenuecat.purchases.Purchases
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

/**
 * The home screen's games strip from games_info and a served JSON list, the games screen's
 * grid, search, favourites and play.
 */
@RunWith(RobolectricTestRunner::class)
class GamesStripAndScreenTest {
    /**
     * Nine games: the strip shows the first seven, and two names start with "Space" for the search
     * check.
     */
    private val names = listOf("Space Racer", "Puzzle Box", "Tiny Tanks", "Bubble Pop", "Space Miner",
        "Word Hunt", "Jump King", "Farm Days", "Pixel Golf")
    private lateinit var server: HttpServer
    private val requests = AtomicInteger()
    /**
     * The list status and body stay as set for the rest of the test; a null body falls back to
     * gamesJson.
     */
    private var listStatus = 200
    private var listBody: String? = null

    private val listUrl get() = "http://127.0.0.1:${server.address.port}/games.json"
    private fun gameUrl(i: Int) = "http://127.0.0.1:${server.address.port}/play/g$i"

    @Before
    fun serveTheList() {
        Purchases.testState.reset()
        // Port 0 takes a free port, and listUrl and gameUrl read it back from the bound address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val list = exchange.requestURI.path == "/games.json"
            if (list) requests.incrementAndGet()
            // Only /games.json with status 200 gets a body. Every other path gets 404, and a
            // length of -1 tells the server to send no body.
            val body = if (list && listStatus == 200) (listBody ?: gamesJson()).toByteArray() else ByteArray(0)
            exchange.sendResponseHeaders(if (list) listStatus else 404, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /** The list as the games service serves it: what models/Game.kt reads. */
    private fun gamesJson() = names.mapIndexed { i, name ->
        val cover = "http://127.0.0.1:${server.address.port}/covers/g$i.png"
        """{"code":"g$i","url":"${gameUrl(i)}","name":{"en":"$name"},"isPortrait":false,
           "description":{"en":"About $name"},"assets":{"cover":"$cover","brick":"$cover","thumb":"$cover",
           "wall":"$cover","square":"$cover","screens":[]},"rating":4.5,"numberOfRatings":10,"gamePlays":100}"""
    }.joinToString(",", "[", "]")

    /** The sample database with games_info set as given. */
    private fun gamesInfo(show: Boolean, chromeTab: Boolean) {
        // The stub database is read as JSON and its games_info entry is replaced, so the app's
        // base_url points at this server.
        val tree = JsonParser.parseString(File("stubs/firebase-sample.json").readText()).asJsonObject
        tree.add("games_info", JsonParser.parseString(
            """{"show_games":$show,"chrome_tab":$chromeTab,"title":"Play Games","base_url":"$listUrl"}"""))
        Host.database(tree.toString())
    }

    /**
     * visible() attaches the window, so isShown below reflects the real view tree.
     */
    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()

    /** The strip once Volley has handed the list over. */
    private fun strip(main: MainActivity): RecyclerView {
        val strip = main.findViewById<RecyclerView>(R.id.horizontalGamesRecyclerView)
        // The strip gets an adapter only once the list has arrived.
        Host.waitFor { strip.adapter != null }
        return strip
    }

    private fun row(list: RecyclerView, position: Int): View {
        // A RecyclerView binds holders only during layout, so the list is scrolled and laid out at
        // 1080 by 1920 before the holder is read; !! fails if that position is still unbound.
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun title(list: RecyclerView, position: Int) = row(list, position).findViewById<TextView>(R.id.gameTitle).text.toString()

    private fun titles(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { title(list, it) }

    /** The games screen, built from the intent the strip's More tile starts, with its list loaded. */
    private fun more(main: MainActivity, strip: RecyclerView): Pair<GamesActivity, RecyclerView> {
        // Position 7 is the More tile after the seven games.
        row(strip, 7).findViewById<View>(R.id.moreButton).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(GamesActivity::class.java.name, intent.component!!.className)
        val games = Robolectric.buildActivity(GamesActivity::class.java, intent).setup().visible().get()
        val grid = games.findViewById<RecyclerView>(R.id.gamesRecyclerView)
        Host.waitFor { grid.adapter!!.itemCount > 0 }
        return games to grid
    }

    private fun opened(activity: Activity, url: String, customTab: Boolean) {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        // A custom tabs intent carries a session extra and a plain browser intent does not, so the
        // extra tells the two apart.
        assertEquals(customTab, intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test
    fun stripShowsSevenGamesAndMoreWhichOpensTheSearchableGridWithLastingFavourites() {
        gamesInfo(show = true, chromeTab = true)
        val main = home()
        val strip = strip(main)
        assertEquals("Play Games", main.findViewById<TextView>(R.id.game_title_textview).text.toString())
        // 8 is seven games plus the More tile.
        assertEquals(8, strip.adapter!!.itemCount)
        assertEquals(names.take(7), (0 until 7).map { title(strip, it) })
        // The play button on row 2 opens Tiny Tanks' URL in a custom tab.
        row(strip, 2).findViewById<View>(R.id.playButtonFromTop7).performClick()
        opened(main, gameUrl(2), customTab = true)

        val (games, grid) = more(main, strip)
        assertFalse(games.findViewById<View>(R.id.progress_bar_games_activity).isShown)
        assertEquals(names, titles(grid))
        val search = games.findViewById<EditText>(R.id.searchBar)
        // The search ignores case: "SPACE" keeps Space Racer and Space Miner, and row 1 is Space
        // Miner, game 4.
        search.setText("SPACE")
        assertEquals(listOf("Space Racer", "Space Miner"), titles(grid))
        row(grid, 1).findViewById<View>(R.id.playGameButton).performClick()
        opened(games, gameUrl(4), customTab = true)
        // Clearing the search restores the full list in its original order.
        search.setText("")
        assertEquals(names, titles(grid))

        // Rows 3 and 8 are Bubble Pop and Pixel Golf.
        row(grid, 3).findViewById<View>(R.id.favoriteButton).performClick()
        row(grid, 8).findViewById<View>(R.id.favoriteButton).performClick()
        games.findViewById<View>(R.id.games_activity_goback).performClick()
        assertTrue(games.isFinishing)

        // A second games screen still holds both favourites, so they outlast the first screen.
        val (again, grid2) = more(main, strip)
        assertEquals(names, titles(grid2))
        // The app-bar heart toggles between the favourites view and the full list.
        again.findViewById<View>(R.id.favourite_img_appbar).performClick()
        assertEquals(listOf("Bubble Pop", "Pixel Golf"), titles(grid2))
        // Unmarking a favourite in the favourites view drops it from the view.
        row(grid2, 0).findViewById<View>(R.id.favoriteButton).performClick()
        assertEquals(listOf("Pixel Golf"), titles(grid2))
        again.findViewById<View>(R.id.favourite_img_appbar).performClick()
        assertEquals(names, titles(grid2))
    }

    @Test
    fun withoutChromeTabAGameOpensInTheBrowser() {
        gamesInfo(show = true, chromeTab = false)
        val main = home()
        val strip = strip(main)
        // With chrome_tab false, both the strip and the grid open games without a custom tab
        // session; grid row 5 is Word Hunt, game 5.
        row(strip, 0).findViewById<View>(R.id.playButtonFromTop7).performClick()
        opened(main, gameUrl(0), customTab = false)
        val (games, grid) = more(main, strip)
        row(grid, 5).findViewById<View>(R.id.playGameButton).performClick()
        opened(games, gameUrl(5), customTab = false)
    }

    @Test
    fun stripHidesWhenGamesAreOffOrTheListFailsAndTheGamesScreenSaysSo() {
        // With show_games false, the strip and its title stay hidden and no list request is made
        // at all.
        gamesInfo(show = false, chromeTab = true)
        val off = home()
        Host.idle()
        assertFalse(off.findViewById<View>(R.id.horizontalGamesRecyclerView).isShown)
        assertFalse(off.findViewById<View>(R.id.game_title_textview).isShown)
        assertEquals(0, requests.get())

        // A failed request, an empty list body and text that is no game list are all failures.
        for ((status, body) in listOf(500 to null, 200 to "", 200 to "<html>busy</html>")) {
            listStatus = status
            listBody = body
            gamesInfo(show = true, chromeTab = true)
            val before = requests.get()
            val failed = home()
            val progress = failed.findViewById<View>(R.id.games_loading_progress)
            Host.waitFor { !progress.isShown }
            // Each home screen makes exactly one list request.
            assertEquals(before + 1, requests.get())
            assertFalse(failed.findViewById<View>(R.id.horizontalGamesRecyclerView).isShown)
            assertFalse(failed.findViewById<View>(R.id.game_title_textview).isShown)

            // The games screen is opened with the extras it needs, so it fetches the same failing
            // list and must show the failure toast and hide its spinner.
            val intent = Intent().putExtra("open_chrome_tab", true).putExtra("game_base_url", listUrl)
            val toasts = ShadowToast.shownToastCount()
            val games = Robolectric.buildActivity(GamesActivity::class.java, intent.setClass(failed, GamesActivity::class.java)).setup().get()
            Host.waitFor { ShadowToast.shownToastCount() > toasts }
            assertEquals("Failed to load games, please try again later.", ShadowToast.getTextOfLatestToast())
            assertFalse(games.findViewById<View>(R.id.progress_bar_games_activity).isShown)
        }
    }
}
