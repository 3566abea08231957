package app.maps

/** A one-value function as RxJava 2 applies it (map operators, zippers over one source). */
typealias ValueTransform = io.reactivex.functions.Function<Any?, Any?>
