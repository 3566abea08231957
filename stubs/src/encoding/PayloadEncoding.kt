// Stand-in for datatransport's Encoding: the name of a payload's encoding.
package encoding

class PayloadEncoding(@JvmField val name: String)
