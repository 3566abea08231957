// Stand-in for two shrunk helpers under one name: the app log and RxJava 2's Exceptions.throwIfFatal.
package diagnostics

import io.reactivex.exceptions.Exceptions
import logging.AppLog

object Diagnostics {
    @JvmStatic
    fun log(tag: String, message: String) = AppLog.log(tag, message)

    @JvmStatic
    fun checkFatal(error: Throwable) = Exceptions.throwIfFatal(error)
}
