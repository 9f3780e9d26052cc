package app.assets

/** Told the outcome of one runtime permission request made through [PermissionRequester]. */
interface PermissionCallback {
    fun onPermissionResult(permissions: Array<out String>, grantResults: IntArray)
}
