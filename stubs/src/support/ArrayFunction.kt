package support

// Stands in for RxJava 2's zipper function (Function<Object[], R>), joined to it by this alias.
typealias ArrayFunction = io.reactivex.functions.Function<Array<Any?>, Any?>
