package sj.videoconverter.utils

import android.content.Context

/**
 * Keeps the codes of the user's favourite games in SharedPreferences, so they outlive the games
 * screen and the process.
 */
object FavoriteManager {

    private const val PREFS_NAME = "favorite_games_pref"
    private const val KEY_FAVORITES = "favorite_game_codes"

    /**
     * A copy of the stored codes; changing it does not change what is stored.
     */
    fun getFavorites(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The set SharedPreferences returns must not be modified, so it is copied.
        return HashSet(prefs.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet())
    }

    fun isFavorite(context: Context, code: String): Boolean {
        return getFavorites(context).contains(code)
    }

    fun addFavorite(context: Context, code: String) {
        saveFavorites(context, getFavorites(context) + code)
    }

    fun removeFavorite(context: Context, code: String) {
        saveFavorites(context, getFavorites(context) - code)
    }

    private fun saveFavorites(context: Context, favorites: Set<String>) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_FAVORITES, HashSet(favorites))
            .apply()
    }
}
