package sj.videosplitter.customasynctask

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A small stand-in for the removed AsyncTask, on coroutines. execute() runs onPreExecute on the
 * main thread (at once when called from it), then doInBackground on a background thread, then
 * onPostExecute with its result back on the main thread. taskName names the coroutine.
 */
abstract class CoroutinesAsyncTask<Params, Progress, Result>(private val taskName: String) {

    protected open fun onPreExecute() {}

    protected abstract fun doInBackground(vararg params: Params): Result

    protected open fun onPostExecute(result: Result) {}

    fun execute(vararg params: Params) {
        CoroutineScope(Dispatchers.Main.immediate + CoroutineName(taskName)).launch {
            onPreExecute()
            val result = withContext(Dispatchers.IO) {
                doInBackground(*params)
            }
            onPostExecute(result)
        }
    }
}
