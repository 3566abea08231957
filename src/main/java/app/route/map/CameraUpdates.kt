package app.route.map

import app.coroutines.internal.ArityLambdaImpl
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** The route map's camera: its zoom level (1 FAR, 2 FAR_MED, 3 MED, 4 MID) and the lines and markers it draws. */
class CameraState(val polylines: List<RoutePolyline>, val markers: List<RouteMarker>) {
    var zoomLevel = 0
}

/** A route line; its stroke width is 2 at FAR, 4 at MED and 6 at MID. */
class RoutePolyline {
    var width = 4f
}

/** A station marker: hidden at FAR, small and unlabelled at FAR_MED, labelled at MID. */
class RouteMarker {
    var visible = true
    var small = false
    var labelled = true
}

/**
 * One camera update in the compiled shape of a `suspend CoroutineScope.() -> Any?` lambda (arity 2):
 * invoked with a scope and a continuation, it makes a fresh copy for that continuation and runs
 * [update] on [item]. Each subclass lists Function2 itself, so that it renders as a lambda.
 */
abstract class CameraUpdate<T>(
    val state: CameraState,
    val item: T,
    completion: Continuation<Any?>?,
    private val copy: (CameraState, T, Continuation<Any?>?) -> CameraUpdate<T>,
) : ArityLambdaImpl(2, completion) {
    protected abstract fun update(item: T)

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        copy(state, item, completion as Continuation<Any?>) as Continuation<Unit>

    fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? =
        (create(p1, p2) as CameraUpdate<*>).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        update(item)
        return Unit
    }
}

class FarPolylineUpdate(state: CameraState, line: RoutePolyline, completion: Continuation<Any?>?) :
    CameraUpdate<RoutePolyline>(state, line, completion, ::FarPolylineUpdate), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun update(item: RoutePolyline) {
        item.width = 2f
    }
}

class FarMarkerUpdate(state: CameraState, marker: RouteMarker, completion: Continuation<Any?>?) :
    CameraUpdate<RouteMarker>(state, marker, completion, ::FarMarkerUpdate), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun update(item: RouteMarker) {
        item.visible = false
    }
}

class FarMedMarkerUpdate(state: CameraState, marker: RouteMarker, completion: Continuation<Any?>?) :
    CameraUpdate<RouteMarker>(state, marker, completion, ::FarMedMarkerUpdate), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun update(item: RouteMarker) {
        item.visible = true
        item.small = true
        item.labelled = false
    }
}

class FarMedExitMarkerUpdate(state: CameraState, marker: RouteMarker, completion: Continuation<Any?>?) :
    CameraUpdate<RouteMarker>(state, marker, completion, ::FarMedExitMarkerUpdate), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun update(item: RouteMarker) {
        item.small = false
    }
}

class LeaveFarMedPolylineUpdate(state: CameraState, line: RoutePolyline, completion: Continuation<Any?>?) :
    CameraUpdate<RoutePolyline>(state, line, completion, ::LeaveFarMedPolylineUpdate), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun update(item: RoutePolyline) {
        item.width = 4f
    }
}

class LeaveFarMedMarkerUpdate(state: CameraState, marker: RouteMarker, completion: Continuation<Any?>?) :
    CameraUpdate<RouteMarker>(state, marker, completion, ::LeaveFarMedMarkerUpdate), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun update(item: RouteMarker) {
        item.visible = true
        item.labelled = false
    }
}

class MidPolylineUpdate(state: CameraState, line: RoutePolyline, completion: Continuation<Any?>?) :
    CameraUpdate<RoutePolyline>(state, line, completion, ::MidPolylineUpdate), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun update(item: RoutePolyline) {
        item.width = 6f
    }
}

class MidMarkerUpdate(state: CameraState, marker: RouteMarker, completion: Continuation<Any?>?) :
    CameraUpdate<RouteMarker>(state, marker, completion, ::MidMarkerUpdate), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun update(item: RouteMarker) {
        item.visible = true
        item.labelled = true
    }
}
