/*
 * Lists converted media files in a RecyclerView as either audio or video, depending on isAudio,
 * which picks the play icon, the open action and the share MIME type. Tapping a row opens it.
 * Audio goes to an external viewer through a FileProvider content URI with read permission
 * granted, and video goes to VideoPlayerActivity with its path. The overflow menu shares or
 * deletes. Deleting edits the shared files list in place, then toggles textView so that it shows
 * only while the list is empty.
 */
package sj.videoconverter.adapter

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File
import sj.videoconverter.R
import sj.videoconverter.VideoPlayerActivity

class ConvertedListAdapter(
    val files: ArrayList<File>,
    val context: Context,
    textView: TextView,
    isAudio: Boolean,
    fileDir: String
) :
    RecyclerView.Adapter<ConvertedListAdapter.holder>() {
    var textView: TextView
    var isAudio: Boolean
    var fileDir: String

    init {
        this.textView = textView
        this.isAudio = isAudio
        this.fileDir = fileDir
    }

    inner class holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imageView: ImageView
        var more: TextView
        var fileName: TextView

        init {
            imageView = itemView.findViewById(R.id.thumbnail)
            more = itemView.findViewById(R.id.textViewOptions)
            fileName = itemView.findViewById(R.id.file_name)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): holder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.saved_videos_view_layout,
            parent, false)

        // Both play overlays exist in the layout, and exactly one is made visible. This happens
        // only when a view is created, not in onBindViewHolder, so recycled views keep whichever
        // overlay they were created with.
        if (isAudio){
            view.findViewById<ImageView>(R.id.audio_play_playthumbnail).visibility=View.VISIBLE
            view.findViewById<ImageView>(R.id.play_playthumbnail).visibility= View.GONE
        }else {
            view.findViewById<ImageView>(R.id.audio_play_playthumbnail).visibility=View.GONE
            view.findViewById<ImageView>(R.id.play_playthumbnail).visibility= View.VISIBLE
        }
        return holder(view)
    }

    override fun onBindViewHolder(holder: holder, position: Int) {
        // Glide is given the file itself as the image source for the thumbnail.
        Glide.with(context).load(files[position]).into(holder.imageView)

        // The listener captures position at bind time. removeAt rebinds the rows that shift after
        // a deletion, so the captured positions stay current.
        holder.itemView.setOnClickListener { view ->

            if (isAudio){
                // The authority must match a FileProvider declared for the app, and the file must
                // lie under a path it exposes, or getUriForFile throws IllegalArgumentException.
                val audioUri = FileProvider.getUriForFile(
                    context,
                    context.getString(R.string.file_provider_authority),
                    files[position]
                )
                val playIntent = Intent(Intent.ACTION_VIEW)
                playIntent.setDataAndType(audioUri, "audio/mp3")
                // Without this flag, the receiving app cannot open the content URI.
                playIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(playIntent)
            }else
            {
                val intent = Intent(context, VideoPlayerActivity::class.java)
                // Passes a plain filesystem path rather than a content URI, because the target is
                // an explicit in-app activity.
                intent.putExtra("videopath", files[position].path)
                intent.putExtra("from_saved_media", true)
                context.startActivity(intent)
            }

        }

        holder.more.setOnClickListener { view ->
            val menu = PopupMenu(context, holder.more)
            menu.inflate(R.menu.list_menu)
            // Every branch of this listener ends by returning false.
            menu.setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.share_item) {
                    val share = Intent(Intent.ACTION_SEND)
                    if (isAudio){
                        share.type = "audio/*"
                    }else {
                        share.type = "video/*"
                    }

                    val fileUri = FileProvider.getUriForFile(
                        context,
                        context.getString(R.string.file_provider_authority), files[position])

                    share.putExtra(Intent.EXTRA_STREAM,fileUri)
                    // createChooser makes the system show an app picker every time instead of
                    // reusing a default.
                    context.startActivity(Intent.createChooser(share, "Share"))
                } else if (item.itemId == R.id.delete_item) {
                    // The MediaStore row is removed by path before the file itself, so galleries
                    // stop listing it. A failure keeps the row in the list.
                    try {
                        // Removes every external MediaStore row whose DATA column equals this
                        // file's absolute path. The file is then deleted only if it exists, and
                        // the boolean result of delete() is ignored.
                        context.contentResolver.delete(
                            MediaStore.Files.getContentUri("external"),
                            MediaStore.MediaColumns.DATA + "=?",
                            arrayOf(files[position].absolutePath)
                        )
                        if (files[position].exists()) {
                            files[position].delete()
                        }
                    } catch (e: Exception) {
                        return@setOnMenuItemClickListener false
                    }
                    // Reached only when neither the MediaStore delete nor the file delete threw.
                    removeAt(position)
                    // Shows the label once the last file is gone and hides it otherwise.
                    if (files.size != 0) {
                        textView.visibility = View.GONE
                    } else {
                        textView.visibility = View.VISIBLE
                    }
                }
                false
            }
            menu.show()
        }
        holder.fileName.text = files[position].name
        holder.fileName.isSelected = true
    }

    /**
     * The same ArrayList passed in by the caller is modified here, so the caller's list shrinks
     * too. The range update covers files.size items from position, which includes every shifted
     * row. For example, deleting index 2 of 5 leaves 4 files, and the shifted rows 2 and 3 fall
     * inside the rebound range starting at 2.
     */
    private fun removeAt(position: Int) {
        files.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, files.size)
    }

    override fun getItemCount(): Int {
        return files.size
    }
}
