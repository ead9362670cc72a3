/*
 * Holds a game's image asset strings: five single fields plus a screens list.
 */
package sj.videoconverter.models

data class Assets(
    val cover: String,
    val brick: String,
    val thumb: String,
    val wall: String,
    val square: String,
    val screens: List<String>
)
