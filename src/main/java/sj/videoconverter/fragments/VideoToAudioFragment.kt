/*
 * Lists the files that Utilities.getAudioListFiles finds in the CONVERTED_VIDEO_TO_AUDIO_PATH
 * folder of external storage, most recently modified first, in a three-column grid. onCreateView
 * starts LoadAudioFiles once the layout and grid are in place. The task's doInBackground writes
 * and orders the shared files field, and onPostExecute consumes it. Unlike the video lists, this
 * one passes true to ConvertedListAdapter.
 */
package sj.videoconverter.fragments

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import sj.videoconverter.R
import sj.videoconverter.adapter.ConvertedListAdapter
import sj.videoconverter.utils.Utilities
import sj.videosplitter.customasynctask.CoroutinesAsyncTask

class VideoToAudioFragment : Fragment() {

    private var files: ArrayList<File>? = null
    lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

         rootView = inflater.inflate(R.layout.video_to_audio_fragment, container, false)


        rootView.findViewById<RecyclerView>(R.id.video_to_audio_list).layoutManager = GridLayoutManager(context, 3)


        LoadAudioFiles().execute()

        return rootView
    }


    inner class LoadAudioFiles: CoroutinesAsyncTask<Unit, Unit, Unit>("load_audio") {
        override fun doInBackground(vararg params: Unit) {
            files = Utilities.getAudioListFiles(File(Environment.getExternalStorageDirectory().toString() + Utilities.CONVERTED_VIDEO_TO_AUDIO_PATH))
            // Any exception while caching times or sorting is swallowed, and onPostExecute still
            // displays files, possibly unsorted.
            try {
                val map = HashMap<File, Long>()
                for (file in files!!) {
                    map[file] = file.lastModified()

                }
                // newest first
                files!!.sortWith(Comparator { i, j -> map[i]!!.compareTo(map[j]!!) })
                files!!.reverse()
            } catch (e: Exception) {
            }
        }

        public override fun onPostExecute(result: Unit) {

            try {
                if (files!!.isEmpty()) {
                rootView.findViewById<TextView>(R.id.no_audios_label).visibility = View.VISIBLE
                    return
                }
                rootView.findViewById<RecyclerView>(R.id.video_to_audio_list).adapter = ConvertedListAdapter(files!!, context!!, rootView.findViewById<TextView>(R.id.no_audios_label), true, Utilities.CONVERTED_VIDEO_TO_AUDIO_PATH)
                // The label is hidden only after the adapter is attached; if building the adapter
                // throws, for example when context is null, the catch skips this line and the
                // label keeps its prior state.
                rootView.findViewById<TextView>(R.id.no_audios_label).visibility = View.GONE
            } catch (e: Exception) {

            }

        }
    }


}
