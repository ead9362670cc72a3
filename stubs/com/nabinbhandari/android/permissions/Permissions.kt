// Stand-in for nabinbhandari's Android permissions helper (com.nabinbhandari.android.permissions),
// which is not served here: checks runtime permissions, asks for the missing ones and reports to a
// PermissionHandler.
package com.nabinbhandari.android.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

object Permissions {
    private const val REQUEST_CODE = 6739
    private val requestCount = AtomicInteger()

    /**
     * Calls [PermissionHandler.onGranted] at once when every one of [permissions] is held.
     * Otherwise asks for the missing ones: from a ComponentActivity through its result registry,
     * then [PermissionHandler.onGranted] or [PermissionHandler.onDenied] with the answer; from
     * another Activity with ActivityCompat.requestPermissions (the answer goes to the activity
     * alone); from any other context [PermissionHandler.onDenied] at once. [rationale] and
     * [options] are not used.
     */
    @JvmStatic
    fun check(
        context: Context,
        permissions: Array<String>,
        rationale: String?,
        options: Options?,
        handler: PermissionHandler,
    ) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            handler.onGranted()
            return
        }
        when (context) {
            is ComponentActivity -> {
                lateinit var launcher: ActivityResultLauncher<Array<String>>
                launcher = context.activityResultRegistry.register(
                    "nabinbhandari_permissions_" + requestCount.incrementAndGet(),
                    ActivityResultContracts.RequestMultiplePermissions(),
                ) { result ->
                    launcher.unregister()
                    val denied = ArrayList(missing.filter { result[it] != true })
                    if (denied.isEmpty()) handler.onGranted() else handler.onDenied(context, denied)
                }
                launcher.launch(missing.toTypedArray())
            }
            is Activity -> ActivityCompat.requestPermissions(context, missing.toTypedArray(), REQUEST_CODE)
            else -> handler.onDenied(context, ArrayList(missing))
        }
    }

    /**
     * Options of the permission dialogs; this stand-in shows none.
     */
    class Options
}

/**
 * Receives the outcome of [Permissions.check].
 */
abstract class PermissionHandler {
    abstract fun onGranted()

    /** Called with the permissions still missing; does nothing unless overridden. */
    open fun onDenied(context: Context, deniedPermissions: ArrayList<String>) {}
}
