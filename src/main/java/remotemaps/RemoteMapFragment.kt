package remotemaps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.download.DownloadNotifyRunnable
import app.remotemap.RemoteMapCache
import app.ui.listeners.ClickListener
import app.viewmodel.MapViewModel
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/**
 * The list of remote maps. A tap opens a cached map or downloads it; when the download of the
 * last tapped map (pendingItem) succeeds, that map opens.
 */
class RemoteMapFragment : Fragment(), DownloadNotifyRunnable.Listener {
    val items = ArrayList<RemoteMapItem>()
    var pendingItem: RemoteMapItem? = null

    val adapter: RecyclerView.Adapter<RemoteMapHolder> = object : RecyclerView.Adapter<RemoteMapHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RemoteMapHolder(TextView(parent.context), this@RemoteMapFragment)

        override fun onBindViewHolder(holder: RemoteMapHolder, position: Int) {
            val item = items[position]
            (holder.itemView as TextView).text = item.mapName
            holder.itemView.setOnClickListener(ClickListener(6, holder, item))
        }

        override fun getItemCount() = items.size
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (RemoteMapCache.getInstance()!!.payload as ArrayList<Any?>).add(this)
        // The maps named in the map data's package.json ("maps": name and file), fetched from mapsUrl.
        val base = mapsUrl?.toHttpUrl()
        val data = ViewModelProvider(requireActivity()).get(MapViewModel::class.java).lastData
        val maps = if (base == null || data == null) null else JSONObject(data).optJSONArray("maps")
        for (i in 0 until (maps?.length() ?: 0)) {
            val map = maps!!.getJSONObject(i)
            items.add(RemoteMapItem(map.getString("name"), base!!.resolve(map.getString("file")).toString(), null))
        }
    }

    override fun onDestroy() {
        (RemoteMapCache.getInstance()!!.payload as ArrayList<Any?>).remove(this)
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = adapter
        return list
    }

    override fun onDownloadFinished(url: String, success: Boolean) {
        items.filter { it.mapFile == url }.forEach { it.isDownloading = false }
        adapter.notifyDataSetChanged()
        val item = pendingItem
        if (item != null && item.mapFile == url) {
            pendingItem = null
            if (success) {
                openMap(item.mapName, item.mapFile, item.mapDetails, true)
            }
        }
    }

    companion object {
        /** The folder address the map files are fetched from, a setting (unset: no maps are listed). */
        @JvmField
        @Volatile
        var mapsUrl: String? = null

        /** The map to show (with whether it was just downloaded); the host observes it. */
        @JvmField
        val openedMap = MutableLiveData<Pair<RemoteMapItem, Boolean>>()

        @JvmStatic
        fun openMap(name: String, file: String, details: Any?, downloaded: Boolean) {
            openedMap.value = Pair(RemoteMapItem(name, file, details), downloaded)
        }
    }
}
