/*
 * Handles clicks for several screens through one listener. The tag given at construction picks a
 * branch, and that branch casts param1 and param2 to the types it expects, so a tag paired with
 * the wrong parameters fails with ClassCastException at click time. The branches share no state
 * beyond the three constructor fields. They share or open ad log files, drive onboarding
 * permission prompts, expand or collapse journey stops, open or download remote maps, open
 * subscription management, or open a migration web page. Any tag other than 0 to 7 falls to the
 * last branch.
 */
package app.ui.listeners

import adlog.AdLogFragment
import adlog.AdLogManager
import adlog.FileNameHandler
import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.inmobi.media.W6
import com.inmobi.media.x7
import com.mapway.analytics.AnalyticsManager
import com.mapway.isubway.onboarding.OnboardingManager
import logging.AppLog
import app.logging.DebugLogger
import welcome.WelcomeLocationFragment
import welcome.WelcomeNotificationFragment
import welcome.NotificationPermissionEvent
import journey.StopItem
import journey.JourneyItem
import journey.JourneyAdapter
import remotemaps.RemoteMapFragment
import remotemaps.RemoteMapHolder
import remotemaps.RemoteMapItem
import migration.MigrationFragment
import migration.MigrationAnalytics
import app.remotemap.RemoteMapCache
import subscription.SubscriptionManager
import java.io.File

class ClickListener(val tag :Int, val param1 :Any?, val param2 :Any?) : View.OnClickListener {




    override fun onClick(view: View) {
        when(tag){

            // Tag 0 passes both parameters and the clicked view to x7.a unchanged; the nullable
            // casts let either parameter be null.
            0->  x7.a(param1 as x7?,param2 as W6?,view)

            // Tag 1 shares a cached ad log file: param1 is the file name and param2 the fragment.
            // A null name does nothing.
            1-> {val fragment = param2 as AdLogFragment
                val fileName = param1 as String?
                if (fileName != null) {
                    val manager: AdLogManager = AdLogManager.getInstance()
                    val context: Context? = fragment.context
                    if (context != null) {
                        // The manager's context is refreshed only while the fragment is attached.
                        // When the fragment is detached, the context read back below is whatever
                        // the manager held before.
                        manager.setContext(context)
                    }
                    val managerContext: Context? = manager.contextRef.get() as Context?
                    if (managerContext != null) {
                        // The file is looked up as cacheDir/adlog/<fileName>; if it does not exist
                        // the click does nothing.
                        val internalStorageFile = File(managerContext.cacheDir, "adlog")
                        val file = File(internalStorageFile, fileName)
                        if (file.exists()) {
                            // The authority is the package name plus ".provider", so it must match
                            // a FileProvider authority declared for the app.
                            val uri: Uri = FileProvider.getUriForFile(
                                managerContext,
                                "${managerContext.applicationContext.packageName}.provider",
                                file
                            )
                            val intent = Intent()
                            intent.action = Intent.ACTION_SEND
                            intent.putExtra(Intent.EXTRA_STREAM, uri)
                            intent.type = "text/plain"
                            managerContext.startActivity(Intent.createChooser(intent, "Share Log File"))


                        }
                    }

                    }
            }



            // Tag 2 uses the reverse parameter order from tag 1: param1 is the handler and param2
            // a non-null file name, which goes to the handler's onFileClicked callback.
            2-> {
                val handler :FileNameHandler = param1 as FileNameHandler
                val fileName :String = param2 as String


                handler.onFileClicked.invoke(fileName)

            }

          3-> {


              val fragment = param1 as WelcomeLocationFragment
              val permissionLauncher :ActivityResultLauncher<Array<String>>  = param2 as ActivityResultLauncher<Array<String>>

              // Tag 3: while the location prompt counter is below 1, a tap asks for fine and
              // coarse location. Once the counter is 1 or more, the tap advances onboarding,
              // passing the fragment's activity, which may be null.
              if (fragment.viewModel.locationPromptCount().value <1){

                  // The counter is raised before the launcher runs, so a second tap takes the
                  // advance branch even while the permission result is still pending.
                  fragment.viewModel.locationPromptCount().value = fragment.viewModel.locationPromptCount().value + 1
                  AnalyticsManager.getInstance().logEvent("Welcome_Location_Allowed")

                  permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION))


              }else{
                  val manager = OnboardingManager.getInstance()
                  val activity: FragmentActivity? = fragment.activity
                  manager.advance(activity)
              }



          }
            4->{

                val fragment = param1 as WelcomeNotificationFragment
                val permissionLauncher :ActivityResultLauncher<Array<String>>  = param2 as ActivityResultLauncher<Array<String>>

                // Tag 4 follows the same pattern as tag 3 for notifications: the first tap at
                // counter 0 asks for POST_NOTIFICATIONS, and later taps hand a
                // NotificationPermissionEvent to onboarding.
                if (fragment.viewModel.notificationPromptCount().value <1){

                    fragment.viewModel.notificationPromptCount().value = fragment.viewModel.notificationPromptCount().value + 1
                    AnalyticsManager.getInstance().logEvent("Welcome_Notifications_Allowed")

                    permissionLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))



                }else{
                    OnboardingManager.getInstance().handleEvent(NotificationPermissionEvent())
                }


            }
            // Tag 5 expands or collapses the stop rows under a journey row. The clicked item must
            // be in the list; stops of its last row go at the end.
            5-> {
                val adapter = param1 as JourneyAdapter

                val list = adapter.items
                // param2 may be null here, but the item!! below then throws.
                val item = param2 as JourneyItem?

                val indexOf = list.indexOf(item)
                AppLog.debug("u", "onExpandButtonPressed pos [$indexOf]")


                val insertionIndex = indexOf + 1
                // getOrNull returns null when the clicked row is the last one, and null?.type != 6
                // is true, so that case counts as an insertion.
                val next = list.getOrNull(insertionIndex)

                // type 6 rows are the expanded stop rows
                val isInsertion = next?.type != 6

                val journeyResult = adapter.result
                val stationId = item!!.stationId

                val journeyItem = journeyResult.getJourney(stationId)
                val intermediateStops = journeyItem.intermediateStops()

                // The clicked row is rebound before its stop rows change, whichever way the toggle
                // goes.
                adapter.notifyItemChanged(indexOf)


                if (isInsertion) {

                    AppLog.debug("u", "is insertion [" + intermediateStops.size + "]")

                    AnalyticsManager.getInstance().logEvent("CardView_JourneyResult_ShowStops", "interaction", "show")

                    for (ind in intermediateStops.indices) {
                        // Every stop row carries the parent's stationId and its position among the
                        // stops. For a journey row at index 2 with 3 stops, rows with stopIndex 0,
                        // 1 and 2 go to positions 3, 4 and 5, and the adapter is told about 3 rows
                        // from 3.
                        val stopItem = StopItem(6, stationId)
                        stopItem.stopIndex = ind



                        val insertion = insertionIndex + ind

                        list.add(insertion, stopItem)
                        AppLog.debug("u", "add at[" + insertion + "] [" + intermediateStops[ind] + "]")

                    }

                    adapter.notifyItemRangeInserted(insertionIndex, intermediateStops.size)


                } else {

                    AppLog.debug("u", "is removal [" + intermediateStops.size + "]")

                    AnalyticsManager.getInstance().logEvent("CardView_JourneyResult_ShowStops", "interaction", "hide")

                    // Removal runs from the highest index down so that each removeAt does not
                    // shift rows still to be checked. In the 3-stop example, positions 5, 4 and 3
                    // are removed in that order. The type check leaves any non-stop row at a
                    // checked position in place.
                    for (ind in intermediateStops.indices.reversed()) {

                        val removal = insertionIndex + ind

                        if (list[removal].type == 6) {

                            list.removeAt(removal)
                            AppLog.debug("u", "remove at[" + removal + "] [" + intermediateStops[ind] + "]")
                        }


                    }

                    // The removed range reported is the journey's stop count, starting just below
                    // the clicked row.
                    adapter.notifyItemRangeRemoved(insertionIndex, intermediateStops.size)

                }

            }


            6-> {
                val holder = param1 as RemoteMapHolder


                // Tag 6: nothing happens while the fragment is detached. A cached map opens at
                // once; otherwise a download starts unless one is already running for this item.
                if (holder.fragment.activity != null) {
                    val item = param2 as RemoteMapItem
                    if (!item.isDownloading) {
                        val context = holder.fragment.activity!!
                        val mapFile = item.mapFile
                        if (RemoteMapCache.isCached(context, mapFile)) {
                            DebugLogger.logParts("onClickedRemoteMap try to open [", mapFile, "]", "o")
                            val mapName:String = item.mapName
                            RemoteMapFragment.openMap(mapName, mapFile, item.mapDetails, false)
                        } else {
                            DebugLogger.logParts("onClickedRemoteMap try to download [", mapFile, "]", "o")
                            val adapter: RecyclerView.Adapter<*> = holder.fragment.adapter
                            // The flag is set before the full redraw, so the row shows its
                            // downloading state and a repeat tap goes to the already-downloading
                            // branch.
                            item.isDownloading = true
                            adapter.notifyDataSetChanged()
                            // pendingItem ends up as the most recently tapped map, both here and
                            // in the already-downloading branch.
                            holder.fragment.pendingItem = item
                            val cache = RemoteMapCache.getInstance()
                            val activity:FragmentActivity? = holder.fragment.activity

                            // The activity is read again here, and both it and the cache instance
                            // must be non-null or the !! throws.
                            cache!!.download(activity!!, mapFile)
                        }
                    } else {
                        AppLog.debug("o", "onClickedRemoteMap already downloading, make sure this is the most recent expected")
                        holder.fragment.pendingItem = item
                    }
                }


            }

            7->{
                // Tag 7 logs the event with param1 as its bundle, then passes the migration
                // fragment's activity, which may be null, to manageSubscription.
                AnalyticsManager.getInstance().logEvent("Migration_Manage_Sub",param1 as Bundle?)

                val subscriptionManager = SubscriptionManager.getInstance()
                val context = (param2 as MigrationFragment).activity
                subscriptionManager.manageSubscription(context)
            }

            /* default */
            else-> {

                // Default branch: the analytics bundle carries the migration status, the
                // fragment's "source" argument (null when arguments or the key are absent) and the
                // phase.
                val bundle = Bundle()
                val analytics = MigrationAnalytics.getInstance()

                bundle.putString("status", analytics.status())
                val migrationFragment= param1 as MigrationFragment
                val source = migrationFragment.arguments?.getString("source")

                bundle.putString("source", source)
                // The phase is sent as its enum ordinal, so reordering that enum changes the
                // logged numbers.
                bundle.putInt("phase",  MigrationAnalytics.getInstance().phase().ordinal)
                AnalyticsManager.getInstance().logEvent("Migration_Blog_Post_Open",bundle)
                val context =migrationFragment.context
                val url : String? = param2 as String?
                AppLog.debug("launchUrl", url)
                if (context != null) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // FLAG_ACTIVITY_NEW_TASK lets the view intent start even when the fragment's
                    // context is not an activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // When no app can handle the URL, ActivityNotFoundException is caught and
                    // printed, so the tap has no visible effect.
                    try {
                        context.startActivity(intent)
                    } catch (e : ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }


            }
        }
    }

}
