// Stand-in for Glide's SourceGenerator as its data callbacks see it: the active load, the decode job's
// callback, the cache strategy (Glide's own DiskCacheStrategy) and the data kept for the disk cache.
package loading

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import fetching.Fetcher
import fetching.LoadRequest

class SourceLoader(@JvmField val helper: Helper, @JvmField val callback: Callback, @JvmField val originalKey: Any?) {
    @JvmField
    var activeLoad: LoadRequest? = null
    @JvmField
    var cachedData: Any? = null

    class Helper(@JvmField val cacheStrategy: CacheStrategy)

    class CacheStrategy(private val strategy: DiskCacheStrategy) {
        fun isCacheable(source: DataSource): Boolean = strategy.isDataCacheable(source)
    }

    interface Callback {
        fun onFetchFailed(key: Any?, error: Exception?, fetcher: Fetcher, source: DataSource)
        fun onFetchReady(key: Any?, data: Any?, fetcher: Fetcher, source: DataSource, originalKey: Any?)
        fun reschedule(reason: Int)
    }
}
