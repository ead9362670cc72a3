/*
 * Shows a list of games, each with a cover, English title, play button and a favourite toggle.
 * Favourites are stored through FavoriteManager, keyed by game code. Favourite state is read on
 * every bind, so a toggle writes to FavoriteManager and then rebinds the row to redraw it. The
 * play button hands the game to the caller's listener. updateGames swaps in a new list and redraws
 * every row.
 */
package sj.videoconverter.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import sj.videoconverter.R
import sj.videoconverter.models.Game
import sj.videoconverter.utils.FavoriteManager

class GameAdapter(
    private var gameList: List<Game>,
    private val context: Context,
    private val listener: (Game) -> Unit,
    private val onFavoriteClick: () -> Unit
) : RecyclerView.Adapter<GameAdapter.GameViewHolder>() {

    class GameViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val gameImage: ImageView = view.findViewById(R.id.gameImage)
        val gameTitle: TextView = view.findViewById(R.id.gameTitle)
        val playButton: Button = view.findViewById(R.id.playGameButton)
        val favoriteButton: ImageButton = view.findViewById(R.id.favoriteButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.game_item, parent, false)
        return GameViewHolder(view)
    }

    override fun onBindViewHolder(holder: GameViewHolder, position: Int) {
        val game = gameList[position]
        Glide.with(holder.itemView.context).load(game.assets.cover).into(holder.gameImage)
        holder.gameTitle.text = game.name.en

        // Read at bind time and captured by the click listener below. It stays accurate only
        // because each click rebinds this row through notifyItemChanged.
        val isFavorite = FavoriteManager.isFavorite(context, game.code)
        holder.favoriteButton.setImageResource(
            if (isFavorite) R.drawable.ic_favorite_filled else R.drawable.ic_favorite_border
        )

        // Red for favourites, black otherwise.
        val color = if (isFavorite) Color.RED else Color.BLACK

        holder.favoriteButton.setColorFilter(color)


        // Flips the stored state based on the captured flag. notifyItemChanged then reruns
        // onBindViewHolder so the icon, tint and captured flag reflect the new value.
        // onFavoriteClick runs afterwards so the host can react.
        holder.favoriteButton.setOnClickListener {
            if (isFavorite) {
                FavoriteManager.removeFavorite(context, game.code)
            } else {
                FavoriteManager.addFavorite(context, game.code)
            }
            notifyItemChanged(position)
            onFavoriteClick()
        }

        holder.playButton.setOnClickListener { listener(game) }
    }

    override fun getItemCount(): Int = gameList.size

    /**
     * Keeps a reference to the given list without copying it. notifyDataSetChanged rebinds every
     * row because no diff is computed.
     */
    fun updateGames(filteredList: List<Game>) {
        gameList = filteredList
        notifyDataSetChanged()
    }
}
