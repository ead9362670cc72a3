/*
 * Loads the videos in the converted-video folder on external storage and displays them newest
 * first in a grid of three columns. Inflating the view in onCreateView also kicks off
 * LoadVideoFiles. Its doInBackground builds and orders the files list that the fragment holds, and
 * its onPostExecute uses that list to pick between the empty label and a ConvertedListAdapter.
 * rootView must already be assigned when onPostExecute runs, since it finds every view through it.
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

class ConvertedVideosFragment : Fragment() {

    private var files: ArrayList<File>? = null
    lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

      rootView = inflater.inflate(R.layout.converted_videos_fragment, container, false)


        rootView.findViewById<RecyclerView>(R.id.coverted_video_list).layoutManager = GridLayoutManager(context, 3)


        LoadVideoFiles().execute()

        return rootView
    }


    inner class LoadVideoFiles: CoroutinesAsyncTask<Unit, Unit, Unit>("load_video") {
        override fun doInBackground(vararg params: Unit) {
            files = Utilities.getListFiles(File(Environment.getExternalStorageDirectory().toString() + Utilities.CONVERTED_VIDEO_PATH))
            try {
                // Each lastModified value is read once and cached, so the comparator compares map
                // entries rather than querying the file system on every comparison.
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
                // An empty folder shows the label and returns before any adapter is built, leaving
                // the grid without an adapter.
                if (files!!.isEmpty()) {
                    rootView.findViewById<TextView>(R.id.no_converted_videos_label).visibility = View.VISIBLE
                    return
                }
                rootView.findViewById<RecyclerView>(R.id.coverted_video_list).adapter = ConvertedListAdapter(files!!, context!!, rootView.findViewById<TextView>(R.id.no_converted_videos_label), false, Utilities.CONVERTED_VIDEO_PATH)
                rootView.findViewById<TextView>(R.id.no_converted_videos_label).visibility = View.GONE
            } catch (e: Exception) {

            }

        }
    }


}
