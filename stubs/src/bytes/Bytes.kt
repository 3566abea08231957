// Stand-in names for okio's Buffer and ByteString.
package bytes

typealias ByteQueue = okio.Buffer
typealias ByteSequence = okio.ByteString
