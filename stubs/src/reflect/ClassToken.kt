// Stand-in name for Kotlin's KClass.
package reflect

typealias ClassToken = kotlin.reflect.KClass<*>
