// Stand-in for Kotlin's JvmClassMapping (KClass.java).
package support

import kotlin.reflect.KClass

object ClassMapping {
    @JvmStatic
    fun javaClassOf(type: KClass<*>): Class<*> = type.java
}
