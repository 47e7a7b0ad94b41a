// Stand-in for the outside errors package: a failure that may be swallowed when it can no longer
// be delivered.
package errors

open class SuppressibleException(message: String? = null) : Exception(message)
