package migration

import androidx.fragment.app.Fragment

/**
 * The screen telling of the move to the new app; its "source" argument names where it was
 * opened from. Its buttons use ClickListener tags 7 (manage subscription) and others (blog link).
 */
class MigrationFragment : Fragment()
