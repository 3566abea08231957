package com.mapway.isubway

import android.content.Context
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Copies the sample map of stubs/map into the app's map folder, as the map update would leave it. */
fun installSampleMap(context: Context) {
    File("stubs/map").listFiles()!!.forEach { it.copyTo(File(context.getDir("map", 0), it.name), overwrite = true) }
}

/** Runs the main looper until the condition holds: the map loads run on their own threads. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
        ShadowLooper.idleMainLooper()
    }
}

/** MainActivity started with the sample map, once the network map has arrived. */
fun startWithSampleMap(): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    installSampleMap(controller.get())
    controller.setup()
    idleUntil { controller.get().mapViewModel.mapLiveData.value != null }
    return controller
}
