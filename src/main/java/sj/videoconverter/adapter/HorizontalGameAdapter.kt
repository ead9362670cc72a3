/*
 * Shows a horizontal strip of exactly eight cells: the first seven are games from the list, and
 * the last is a More button. A game's play button opens its URL either in a Custom Tab with the
 * app's toolbar colour or through a plain ACTION_VIEW intent, depending on launchInChromeTab. The
 * More cell starts GamesActivity and forwards the launch mode and gamesBaseUrl as extras, which is
 * the only use of gamesBaseUrl here.
 */
package sj.videoconverter.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import sj.videoconverter.GamesActivity
import sj.videoconverter.R
import sj.videoconverter.models.Game

class HorizontalGameAdapter(
    private val activity: Activity,
    private val context: Context,
    private val games: List<Game>,
    private val launchInChromeTab: Boolean,
    private val gamesBaseUrl: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type ids returned by getItemViewType and checked by onCreateViewHolder.
     */
    companion object {
        private const val TYPE_GAME = 0
        private const val TYPE_MORE = 1
    }

    class GameViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val gameImage: ImageView = view.findViewById(R.id.gameImage)
        val gameTitle: TextView = view.findViewById(R.id.gameTitle)
        val playGameBtnTop : Button = view.findViewById(R.id.playButtonFromTop7)
    }

    class MoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val moreButton: FrameLayout = view.findViewById(R.id.moreButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than TYPE_GAME gets the More layout.
        return if (viewType == TYPE_GAME) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_game_horizontal, parent, false)
            GameViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_more_button, parent, false)
            MoreViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GameViewHolder) {
            // Here position is at most 6, so games must hold at least seven entries. A shorter
            // list throws IndexOutOfBoundsException when bound.
            val game = games[position]
            Glide.with(holder.itemView.context).load(game.assets.cover).into(holder.gameImage)
            holder.gameTitle.text = game.name.en
            // Without a Custom Tab, the URL goes to whichever app handles ACTION_VIEW for it.
            // Starting from the activity means no new-task flag is needed.
            holder.playGameBtnTop.setOnClickListener { if (launchInChromeTab) openCustomTab(activity,game.url) else activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(game.url))) }
        } else if (holder is MoreViewHolder) {
            holder.moreButton.setOnClickListener {
                val intent = Intent(context, GamesActivity::class.java).apply {
                    putExtra("open_chrome_tab", launchInChromeTab)
                    putExtra("game_base_url", gamesBaseUrl)
                }
                context.startActivity(intent)
            }

        }
    }

    private fun openCustomTab(activity: Activity, url: String) {
        val uri = Uri.parse(url)

        // The same toolbar colour is set for the default and dark schemes, so the bar looks the
        // same in either mode.
        val customTabsIntent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(ContextCompat.getColor(activity, R.color.dark_theme_color))
                    .build()
            )
            .setColorSchemeParams(
                CustomTabsIntent.COLOR_SCHEME_DARK,
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(ContextCompat.getColor(activity, R.color.dark_theme_color))
                    .build()
            )
            .build()

        // Pins the intent to that browser package only when it is installed. Otherwise the intent
        // is left unpinned and the system resolves it.
        if (isPackageInstalled(activity, "com.android.chrome")) {
            customTabsIntent.intent.setPackage("com.android.chrome")
        }

        customTabsIntent.launchUrl(activity, uri)
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which is mapped to
     * false. Flags value 0 requests no extra package details.
     */
    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The count is fixed and does not depend on games.size.
     */
    override fun getItemCount(): Int = 8 // 7 games + 1 "More" button

    /**
     * Position 7 is the only TYPE_MORE cell, while position 3, for example, gives TYPE_GAME.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < 7) TYPE_GAME else TYPE_MORE
    }
}
