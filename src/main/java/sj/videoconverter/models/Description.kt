/*
 * Wraps one string field, en; Game uses it for its description.
 */
package sj.videoconverter.models

data class Description(
    val en: String
)
