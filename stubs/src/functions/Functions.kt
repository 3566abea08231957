// Stand-in names for Kotlin's function types.
package functions

typealias UnaryFunction = (Any?) -> Any?
typealias BinaryFunction = (Any?, Any?) -> Any?
