/*
 * Shows a two-column grid of games downloaded as JSON from a URL passed in the launching intent,
 * and opens a tapped game's link in a Custom Tab or any app that handles the link. onCreate wires
 * the views and the adapter, then fetchGames loads the list through Volley and Gson and hands it
 * back through GameResponseListener. The full download lives in games; the search box and the
 * favorites toggle each rebuild filteredGames from games and push it to the adapter with
 * updateGames. The two filters do not stack: each one starts again from the full list.
 */
package sj.videoconverter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.common.reflect.TypeToken
import com.google.gson.Gson
import com.google.gson.JsonParseException

import java.util.Locale

import sj.videoconverter.adapter.GameAdapter
import sj.videoconverter.models.Game
import sj.videoconverter.utils.FavoriteManager

class GamesActivity : AppCompatActivity() {

    private lateinit var searchBar: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: GameAdapter
    private lateinit var favoriteButtonImageView : ImageView
    /**
     * Flipped by the app-bar heart and read by filterFavorites to choose between favorites only
     * and every game.
     */
    private var isShowingFavorites = false
    lateinit var goBackImg : ImageView
    lateinit var loadingGamesProgressBar : ProgressBar
    /**
     * Both values are read once in onCreate from the intent extras open_chrome_tab (default false)
     * and game_base_url.
     */
    var openInChromeTab: Boolean = false
    var fetchGamesBaseUrl: String = ""



    /**
     * The master list from the server, replaced only by a successful fetch; games is never
     * filtered in place, so every filter can start again from the full list.
     */
    private var games = mutableListOf<Game>()
    private var filteredGames = mutableListOf<Game>()


    /**
     * Lets fetchGames report back without knowing the caller; exactly one of the two methods runs
     * per request.
     */
    interface GameResponseListener {
        fun onResponse(games: List<Game>)
        fun onError(error: String)
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_games)

        searchBar = findViewById(R.id.searchBar)
        recyclerView = findViewById(R.id.gamesRecyclerView)
        favoriteButtonImageView = findViewById(R.id.favourite_img_appbar)
        goBackImg = findViewById(R.id.games_activity_goback)
        loadingGamesProgressBar = findViewById(R.id.progress_bar_games_activity)


        openInChromeTab = intent.getBooleanExtra("open_chrome_tab" , false)
        fetchGamesBaseUrl = intent.getStringExtra("game_base_url").toString()

        goBackImg.setOnClickListener { finish()  }

        // The adapter is built over the current filteredGames object and is handed a reference to
        // filterFavorites so it can re-run the favorites filter itself.
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        adapter = GameAdapter(filteredGames, this, { game ->
            if(openInChromeTab){
                Log.e("openInChromeTab", openInChromeTab.toString())
                openCustomTab(this,game.url )
            }else{
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(game.url))
                startActivity(intent)
            }
        },  ::filterFavorites)

        recyclerView.adapter = adapter



        fetchGames(this,fetchGamesBaseUrl, object : GameResponseListener {
            override fun onResponse(newGames: List<Game>) {

                // Volley delivers this callback on the main thread, so the progress bar and
                // adapter can be touched directly.
                games = newGames.toMutableList()
                loadingGamesProgressBar.visibility = View.GONE


                // A separate copy, so later filtering never changes games. Reassigning the
                // variable does not reach the list the adapter already holds, which is why
                // updateGames is called next.
                filteredGames = games.toMutableList()


                // A successful load shows the whole list, even if text was typed or favorites were
                // switched on while loading.
                adapter.updateGames(filteredGames)
            }

            override fun onError(error: String) {
                loadingGamesProgressBar.visibility = View.GONE
                Toast.makeText(this@GamesActivity, "Failed to load games, please try again later.", Toast.LENGTH_SHORT).show()


            }
        })

        // Setup search functionality
        searchBar.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Matching ignores case and looks anywhere in the English name, so typing "Chess"
                // becomes "chess" and matches a game named "Online Chess". An empty box restores
                // every game.
                val query = s.toString().lowercase(Locale.ROOT)

                filteredGames = if (query.isEmpty()) {
                    games.toMutableList()
                } else {
                    games.filter {
                        it.name.en.lowercase(Locale.ROOT).contains(query)
                    }.toMutableList()
                }

                adapter.updateGames(filteredGames)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })



        // Set up the favorite button click listener
        favoriteButtonImageView.setOnClickListener {
            // Each tap alternates the mode: the first tap shows favorites, the second shows all
            // games again.
            isShowingFavorites = !isShowingFavorites
            filterFavorites()
        }
    }


    fun fetchGames(context: Context, url: String, listener: GameResponseListener) {
        // A new queue is made for every call and stopped in both callbacks once its single request
        // has finished.
        val requestQueue: RequestQueue = Volley.newRequestQueue(context)

        val stringRequest = StringRequest(Request.Method.GET, url,
            { response ->
                requestQueue.stop()
                val gson = Gson()
                val gameListType = object : TypeToken<List<Game>>() {}.type
                // An empty body parses to null and text that is no game list throws: both are
                // errors.
                val games: List<Game>? = try { gson.fromJson(response, gameListType) } catch (e: JsonParseException) { null }
                if (games == null) listener.onError("No game list in the response") else listener.onResponse(games)
            },
            { error ->
                requestQueue.stop()
                listener.onError(error.toString())
            }
        )

        requestQueue.add(stringRequest)
    }

    private fun openCustomTab(activity: Activity, url: String) {

        // The same toolbar colour is set for the default and the dark scheme, so the tab looks the
        // same in either system theme.
        val uri = Uri.parse(url)

        val builder = CustomTabsIntent.Builder()

        builder.setDefaultColorSchemeParams(
            CustomTabColorSchemeParams.Builder().setToolbarColor(ContextCompat.getColor(activity, R.color.dark_theme_color)).build()
        )

        builder.setColorSchemeParams(
            CustomTabsIntent.COLOR_SCHEME_DARK,
            CustomTabColorSchemeParams.Builder().setToolbarColor(ContextCompat.getColor(activity, R.color.dark_theme_color)).build()
        )

        val customTabsIntent = builder.build()
        val packageName = "com.android.chrome"
        // Chrome is forced only when it is installed. Otherwise no package is set and launchUrl
        // leaves the choice of browser to the system.
        if (isPackageInstalled(activity, packageName)) {
            customTabsIntent.intent.setPackage(packageName)
        }
        customTabsIntent.launchUrl(activity, uri)
    }





    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for an unknown package, so reaching the
            // next line means it was found.
            context.packageManager.getPackageInfo(packageName, 0)
            true // If no exception is thrown, the package is installed
        } catch (e: PackageManager.NameNotFoundException) {
            false // Handle the case where the package is not installed
        }
    }


    internal fun filterFavorites() {
        if (isShowingFavorites) {
            val favorites = FavoriteManager.getFavorites(this)
            // A game is kept only if its code appears in the stored favorites, and the order from
            // the server is preserved.
            filteredGames = games.filter { favorites.contains(it.code) }.toMutableList()
            favoriteButtonImageView.setImageResource(R.drawable.ic_favorite_filled_appbar)
        } else {
            filteredGames = games.toMutableList()
            favoriteButtonImageView.setImageResource(R.drawable.ic_favorite_border_appbar)
        }
        // The icon and the list are updated together, so the filled heart always means only
        // favorites are shown.
        adapter.updateGames(filteredGames)
    }
}
