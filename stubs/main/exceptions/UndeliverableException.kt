// Stand-in for the outside exceptions package: an error that could not be delivered to any
// receiver, carrying the failure behind it as its cause.
package exceptions

class UndeliverableException(cause: Throwable) : IllegalStateException(cause)
