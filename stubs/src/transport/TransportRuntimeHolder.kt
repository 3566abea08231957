// Stand-in for the datatransport runtime: factories of named transports that keep, in order, the
// encoded payloads they were asked to send (nothing leaves the device).
package transport

import android.content.Context
import destinations.Destinations
import encoding.PayloadEncoding
import transforms.PayloadTransformer

class TransportRuntimeHolder private constructor(@JvmField val context: Context) {
    class Transport(@JvmField val name: String, @JvmField val encoding: PayloadEncoding, private val transformer: PayloadTransformer) {
        @JvmField
        val sent: MutableList<ByteArray> = ArrayList()

        fun send(payload: Any) {
            synchronized(sent) { sent.add(transformer.transform(payload)) }
        }
    }

    class Factory(@JvmField val destination: Destinations) {
        fun getTransport(name: String, encoding: PayloadEncoding, transformer: PayloadTransformer) = Transport(name, encoding, transformer)
    }

    fun newFactory(destination: Destinations) = Factory(destination)

    companion object {
        private var instance: TransportRuntimeHolder? = null

        @JvmStatic
        fun initialize(context: Context) {
            // This check is not synchronized, unlike datatransport's TransportRuntime, which
            // initializes under a class lock.
            if (instance == null) instance = TransportRuntimeHolder(context.applicationContext)
        }

        @JvmStatic
        fun getInstance(): TransportRuntimeHolder = instance ?: throw IllegalStateException("Not initialized!")
    }
}
