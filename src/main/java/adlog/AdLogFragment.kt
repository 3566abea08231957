/*
 * Builds the ad log screen in code: a vertical list with one text row per file in the cache's
 * adlog folder, each row handing its file name to ClickListener.
 */
package adlog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.ui.listeners.ClickListener
import java.io.File

/**
 * Lists the ad log files in cacheDir/adlog; a tap on one shares it.
 */
class AdLogFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(inflater.context)
        list.orientation = LinearLayout.VERTICAL
        // list() returns null when the adlog folder is missing, which gives an empty list instead
        // of a crash.
        val names = File(inflater.context.cacheDir, "adlog").list() ?: emptyArray()
        // Sorting by name fixes the order, which list() does not guarantee.
        for (name in names.sorted()) {
            val row = TextView(inflater.context)
            row.text = name
            row.setOnClickListener(ClickListener(1, name, this))
            list.addView(row)
        }
        return list
    }
}
