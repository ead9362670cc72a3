// Stand-in for the Firebase Realtime Database client (com.google.firebase.database), which is not
// served here and needs a server: the database tree is read from a local JSON file named by the
// system property "firebase.database.file".
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.File

/**
 * The database: a JSON file whose path is the system property [FILE_PROPERTY], read again by
 * every listener registration.
 */
class FirebaseDatabase private constructor() {

    fun getReference(path: String): DatabaseReference = DatabaseReference(path)

    companion object {
        /** The system property holding the path of the database's JSON file. */
        const val FILE_PROPERTY = "firebase.database.file"

        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        /**
         * Reads the whole tree: objects as LinkedHashMaps (in file order), arrays as ArrayLists,
         * integers as Long, other numbers as Double, and strings, booleans and nulls as such.
         */
        internal fun readTree(): Any? {
            val path = System.getProperty(FILE_PROPERTY)
                ?: throw IllegalStateException("System property $FILE_PROPERTY is not set")
            JsonReader(File(path).bufferedReader()).use { reader ->
                val tree = readValue(reader)
                if (reader.peek() != JsonToken.END_DOCUMENT) throw IllegalStateException("Trailing data in $path")
                return tree
            }
        }

        private fun readValue(reader: JsonReader): Any? = when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                val map = LinkedHashMap<String, Any?>()
                reader.beginObject()
                while (reader.hasNext()) map[reader.nextName()] = readValue(reader)
                reader.endObject()
                map
            }
            JsonToken.BEGIN_ARRAY -> {
                val list = ArrayList<Any?>()
                reader.beginArray()
                while (reader.hasNext()) list.add(readValue(reader))
                reader.endArray()
                list
            }
            JsonToken.STRING -> reader.nextString()
            JsonToken.NUMBER -> {
                val text = reader.nextString()
                if (text.any { it == '.' || it == 'e' || it == 'E' }) text.toDouble() else text.toLongOrNull() ?: text.toDouble()
            }
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            else -> throw IllegalStateException("Unexpected ${reader.peek()} in the database file")
        }
    }
}

/**
 * A location in the database, "/"-separated from its root.
 */
class DatabaseReference internal constructor(private val path: String) {

    /**
     * Reads the database file now and posts the snapshot at this location to the main thread
     * ([ValueEventListener.onDataChange]), or [ValueEventListener.onCancelled] when the file is
     * missing or does not parse. The listener gets that one call.
     */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val segments = path.split('/').filter { it.isNotEmpty() }
        val handler = Handler(Looper.getMainLooper())
        val tree = try {
            FirebaseDatabase.readTree()
        } catch (e: Exception) {
            val error = DatabaseError(DatabaseError.UNAVAILABLE, "Cannot read the database file: $e")
            handler.post { listener.onCancelled(error) }
            return
        }
        var value: Any? = tree
        for (segment in segments) {
            value = when (value) {
                is Map<*, *> -> value[segment]
                is List<*> -> {
                    val index = segment.toIntOrNull()
                    if (index == null) null else value.getOrNull(index)
                }
                else -> null
            }
        }
        val snapshot = DataSnapshot(segments.lastOrNull(), value)
        handler.post { listener.onDataChange(snapshot) }
    }
}

/**
 * The data at a location: [value] is null when nothing is there.
 */
class DataSnapshot internal constructor(val key: String?, val value: Any?) {

    /** The snapshots of the entries of an object (in order) or of the items of an array. */
    val children: Iterable<DataSnapshot>
        get() = when (value) {
            is Map<*, *> -> value.map { (childKey, childValue) -> DataSnapshot(childKey.toString(), childValue) }
            is List<*> -> value.mapIndexed { index, childValue -> DataSnapshot(index.toString(), childValue) }
            else -> emptyList()
        }

    override fun toString(): String = "DataSnapshot { key = $key, value = $value }"
}

/**
 * Why a listener was cancelled.
 */
class DatabaseError internal constructor(val code: Int, val message: String) {

    override fun toString(): String = "DatabaseError: $message"

    companion object {
        const val UNAVAILABLE = -10
    }
}

/**
 * Receives the data at a location.
 */
interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
