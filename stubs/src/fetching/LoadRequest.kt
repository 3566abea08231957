// Stand-ins for Glide's ModelLoader.LoadData (source key and fetcher) and its DataFetcher as the data
// callbacks see it (c() is the source its data comes from).
package fetching

import com.bumptech.glide.load.DataSource

class LoadRequest(@JvmField val sourceKey: Any?, @JvmField val fetcher: Fetcher)

fun interface Fetcher {
    fun c(): DataSource
}
