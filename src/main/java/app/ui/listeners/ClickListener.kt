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

/**
 * Each tag selects one click action, and param1 and param2 change type with it. A value that
 * doesn't match its tag throws ClassCastException at the cast.
 */
class ClickListener(val tag :Int, val param1 :Any?, val param2 :Any?) : View.OnClickListener {




    override fun onClick(view: View) {
        when(tag){

            0->  x7.a(param1 as x7?,param2 as W6?,view)

            // Tag 1 shares a log file. param1 is the file name and param2 the fragment. A null
            // name does nothing.
            1-> {val fragment = param2 as AdLogFragment
                val s = param1 as String?
                if (s != null) {
                    val manager: AdLogManager = AdLogManager.getInstance()
                    val context: Context? = fragment.context
                    if (context != null) {
                        // This refreshes the manager's context only while the fragment is
                        // attached. Otherwise the manager keeps the context it already holds.
                        manager.setContext(context)
                    }
                    // The reference may already be cleared, and then nothing is shared.
                    val subPub: Context? = manager.contextRef.get() as Context?
                    if (subPub != null) {
                        val internalStorageFile = File(subPub.cacheDir, "adlog")
                        val file = File(internalStorageFile, s)
                        if (file.exists()) {
                            // The authority must match the provider declared for this package.
                            // FileProvider throws IllegalArgumentException for a file outside its
                            // configured paths, so the file must stay under cacheDir/adlog.
                            val uri: Uri = FileProvider.getUriForFile(
                                subPub,
                                "${subPub.applicationContext.packageName}.provider",
                                file
                            )
                            val intent = Intent()
                            intent.action = Intent.ACTION_SEND
                            intent.putExtra(Intent.EXTRA_STREAM, uri)
                            intent.type = "text/plain"
                            subPub.startActivity(Intent.createChooser(intent, "Share Log File"))


                        }
                    }

                    }
            }



            2-> {
                val param1 :FileNameHandler = param1 as FileNameHandler
                val param2 :String = param2 as String


                param1.onFileClicked.invoke(param2)

            }

          3-> {


              val _this = param1 as WelcomeLocationFragment
              val cs :ActivityResultLauncher<Array<String>>  = param2 as ActivityResultLauncher<Array<String>>

              // A count below 1 means the location prompt hasn't been shown yet. Every later tap
              // moves onboarding forward instead of asking again.
              if (_this.viewModel.locationPromptCount().value <1){

                  // The count goes up before the permission dialog opens. A dismissed dialog
                  // therefore still counts as shown.
                  _this.viewModel.locationPromptCount().value = _this.viewModel.locationPromptCount().value + 1
                  AnalyticsManager.getInstance().logEvent("Welcome_Location_Allowed")

                  cs.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION))


              }else{
                  val manager = OnboardingManager.getInstance()
                  val activity: FragmentActivity? = _this.activity
                  manager.advance(activity)
              }



          }
            4->{

                val _this = param1 as WelcomeNotificationFragment
                val cs :ActivityResultLauncher<Array<String>>  = param2 as ActivityResultLauncher<Array<String>>

                // This follows the same once-only rule as the location prompt, but a later tap
                // sends NotificationPermissionEvent instead.
                if (_this.viewModel.notificationPromptCount().value <1){

                    _this.viewModel.notificationPromptCount().value = _this.viewModel.notificationPromptCount().value + 1
                    AnalyticsManager.getInstance().logEvent("Welcome_Notifications_Allowed")

                    cs.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))



                }else{
                    OnboardingManager.getInstance().handleEvent(NotificationPermissionEvent())
                }


            }
            // Tag 5 expands or collapses the stop rows under a journey row. The clicked item must
            // be in the list; stops of its last row go at the end.
            5-> {
                val u = param1 as JourneyAdapter

                val list = u.items
                val item = param2 as JourneyItem?

                val indexOf = list.indexOf(item)
                AppLog.debug("u", "onExpandButtonPressed pos [$indexOf]")


                // Stop rows go directly below the clicked row. For example, a click at 3 with 2
                // stops inserts rows at 4 and 5.
                val insertion_index = indexOf + 1
                val next = list.getOrNull(insertion_index)

                // type 6 rows are the expanded stop rows
                val isInsertion = next?.type != 6

                val journeyResult = u.result
                val stationId = item!!.stationId

                val journeyItem = journeyResult.getJourney(stationId)
                val intermediateStops = journeyItem.intermediateStops()

                // The clicked row is redrawn so its own expand state matches the new list.
                u.notifyItemChanged(indexOf)


                if (isInsertion) {

                    AppLog.debug("u", "is insertion [" + intermediateStops.size + "]")

                    AnalyticsManager.getInstance().logEvent("CardView_JourneyResult_ShowStops", "interaction", "show")

                    for (ind in intermediateStops.indices) {
                        // Each stop row holds only the station id and the stop's position, and the
                        // journey's stops are looked up again from that.
                        val logItem = StopItem(6, stationId)
                        logItem.stopIndex = ind



                        val insertion = insertion_index + ind

                        list.add(insertion, logItem)
                        AppLog.debug("u", "add at[" + insertion + "] [" + intermediateStops[ind] + "]")

                    }

                    u.notifyItemRangeInserted(insertion_index, intermediateStops.size)


                } else {

                    AppLog.debug("u", "is removal [" + intermediateStops.size + "]")

                    AnalyticsManager.getInstance().logEvent("CardView_JourneyResult_ShowStops", "interaction", "hide")

                    // Rows are removed back to front so the lower indices stay valid. For example,
                    // with 2 stops, 5 is removed before 4.
                    for (ind in intermediateStops.indices.reversed()) {

                        val removal = insertion_index + ind

                        // The type check keeps a non-stop row from being removed if fewer stop
                        // rows follow than there are stops.
                        if (list[removal].type == 6) {

                            list.removeAt(removal)
                            AppLog.debug("u", "remove at[" + removal + "] [" + intermediateStops[ind] + "]")
                        }


                    }

                    u.notifyItemRangeRemoved(insertion_index, intermediateStops.size)

                }

            }


            // Tag 6 is ignored while the fragment has no activity.
            6-> {
                val o = param1 as RemoteMapHolder


                if (o.fragment.activity != null) {
                    val item = param2 as RemoteMapItem
                    // A cached map opens straight away, and a missing one starts a download. A tap
                    // during a download only replaces pendingItem, so the latest tap wins.
                    if (!item.isDownloading) {
                        val m = RemoteMapCache.getInstance()
                        val context = o.fragment.activity!!
                        val str = item.mapFile
                        if (RemoteMapCache.isCached(context, str)) {
                            DebugLogger.logParts("onClickedRemoteMap try to open [", str, "]", "o")
                            var mapInfo:String = item.mapName
                            RemoteMapFragment.openMap(mapInfo, str, item.mapDetails, false)
                        } else {
                            DebugLogger.logParts("onClickedRemoteMap try to download [", str, "]", "o")
                            val adapter: RecyclerView.Adapter<*> = o.fragment.adapter
                            // The flag is set before the refresh so the row redraws in its
                            // downloading state.
                            item.isDownloading = true
                            adapter.notifyDataSetChanged()
                            o.fragment.pendingItem = item
                            val cache_2 = RemoteMapCache.getInstance()
                            val activity:FragmentActivity? = o.fragment.activity

                            cache_2!!.download(activity!!, str)
                        }
                    } else {
                        AppLog.debug("o", "onClickedRemoteMap already downloading, make sure this is the most recent expected")
                        o.fragment.pendingItem = item
                    }
                }


            }

            7->{
                // param1 is an optional analytics bundle, and param2 is the fragment whose
                // activity manages the subscription.
                AnalyticsManager.getInstance().logEvent("Migration_Manage_Sub",param1 as Bundle?)

                val s = SubscriptionManager.getInstance()
                val context = (param2 as MigrationFragment).activity
                s.manageSubscription(context)
            }

            /* default */
            else-> {

                // Any other tag opens a link. param1 is the MigrationFragment and param2 the URL.
                val bundle_2 = Bundle()
                val m = MigrationAnalytics.getInstance()

                bundle_2.putString("status", m.status())
                val `migrationFragment`= param1 as MigrationFragment
                val source = `migrationFragment`.arguments?.getString("source")

                bundle_2.putString("source", source)
                // This sends the ordinal, so reordering the phase enum changes the logged values.
                bundle_2.putInt("phase",  MigrationAnalytics.getInstance().phase().ordinal)
                AnalyticsManager.getInstance().logEvent("Migration_Blog_Post_Open",bundle_2)
                val context =`migrationFragment`.context
                val url : String? = param2 as String?
                AppLog.debug("launchUrl", url)
                if (context != null) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // If no app can handle the URL, the exception is only printed and the tap does
                    // nothing.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    try {
                        context.startActivity(intent)
                    } catch (n : ActivityNotFoundException) {
                        n.printStackTrace()
                    }
                }


            }
        }
    }

}
