/*
 * Bundles one game's name, description, assets, orientation flag, rating and play counts into one
 * immutable value.
 */
package sj.videoconverter.models

data class Game(
    val code: String,
    val url: String,
    val name: Name,
    val isPortrait: Boolean,
    val description: Description,
    val assets: Assets,
    val rating: Double,
    val numberOfRatings: Int,
    val gamePlays: Int
)
