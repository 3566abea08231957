/*
 * Loads the shortcut map from the private "shortcuts" preferences file the first time it is asked
 * for, and keeps it in LiveData. Adding a shortcut writes the pair to preferences and publishes a
 * new map that includes it, replacing any earlier name for the same key.
 */
package shortcuts

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The user's shortcuts (station codes and POI ids to their names), kept in the app's preferences. */
class ShortcutsViewModel : ViewModel() {
    private val shortcuts = MutableLiveData<Map<String, String>>()

    fun getShortcuts(context: Context): MutableLiveData<Map<String, String>> {
        if (shortcuts.value == null) {
            // Each stored value is turned into text, so a preference that is not a string still
            // appears in its toString form.
            shortcuts.value = prefs(context).all.mapValues { it.value.toString() }
        }
        return shortcuts
    }

    fun addShortcut(context: Context, key: String, name: String) {
        prefs(context).edit().putString(key, name).apply()
        // getShortcuts runs first so the map is loaded before the pair is added. Setting value
        // must happen on the main thread.
        shortcuts.value = getShortcuts(context).value!! + (key to name)
    }

    private fun prefs(context: Context) = context.getSharedPreferences("shortcuts", Context.MODE_PRIVATE)
}
