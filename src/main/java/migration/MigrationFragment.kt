package migration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.ui.listeners.ClickListener
import com.mapway.isubway.R

/**
 * The screen telling of the move to the new app; its "source" argument names where it was
 * opened from. Its buttons use ClickListener tags 7 (manage subscription) and others (blog link).
 */
class MigrationFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val buttons = LinearLayout(inflater.context)
        buttons.orientation = LinearLayout.VERTICAL
        val manage = Button(inflater.context)
        manage.setText(R.string.migration_manage)
        manage.setOnClickListener(ClickListener(7, null, this))
        buttons.addView(manage)
        val post = Button(inflater.context)
        post.setText(R.string.migration_post)
        post.setOnClickListener(ClickListener(8, this, getString(R.string.migration_post_url)))
        buttons.addView(post)
        return buttons
    }
}
