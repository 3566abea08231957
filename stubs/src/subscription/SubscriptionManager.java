package subscription;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in for the maker's subscription library (over Play Billing). No purchase is ever made
 * here (unpaid); managing a subscription opens the store's subscription page.
 */
public final class SubscriptionManager {
    private static final SubscriptionManager INSTANCE = new SubscriptionManager();

    public static SubscriptionManager getInstance() {
        return INSTANCE;
    }

    public void manageSubscription(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName())));
    }
}
