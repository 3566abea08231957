// Stand-in for a datatransport Transformer (kind picks the merged lambda; 21 encodes billing log
// events): turns a payload into the bytes that are sent, here its text form.
package transforms

class PayloadTransformer(@JvmField val kind: Int) {
    fun transform(payload: Any): ByteArray = payload.toString().toByteArray()
}
