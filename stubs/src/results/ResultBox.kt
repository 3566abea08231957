// Stand-in for kotlinx.serialization's boxed cache result.
package results

class ResultBox(@JvmField val value: Any?)
