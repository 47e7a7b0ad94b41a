// Stand-in for the outside plugins package of the Flutter host: it keeps the global error handler
// that the app installs.
package plugins

object Plugins {
    var installedErrorHandler: ((Throwable) -> Unit)? = null
        private set

    fun setErrorHandler(handler: (Throwable) -> Unit) {
        installedErrorHandler = handler
    }
}
