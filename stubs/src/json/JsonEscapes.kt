// Stand-in for a JSON writer's escape table: the replacement of each ASCII character that needs one.
package json

object JsonEscapes {
    @JvmField
    val replacements: Array<String?> = arrayOfNulls<String>(128).also { table ->
        for (c in 0..0x1f) table[c] = String.format("\\u%04x", c)
        table['"'.code] = "\\\""
        table['\\'.code] = "\\\\"
        table['\t'.code] = "\\t"
        table['\b'.code] = "\\b"
        table['\n'.code] = "\\n"
        table['\r'.code] = "\\r"
        table['\u000c'.code] = "\\f"
    }
}
