// Stand-in for the Firebase Analytics connector's handler of one origin's event names.
package originhandlers

fun interface OriginHandler {
    fun handle(names: HashSet<*>)
}
