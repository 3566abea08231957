package U2;

import android.app.Activity;

import app.consent.AdConsentManager;
import N2.ConsentInfoListener;

/**
 * The consent step: its loader loads and shows the consent form over the activity and reports to
 * the listener it is given; the flow ends when the form was handled or failed.
 */
public final class ConsentFlow {
    /** Loads the consent form over the activity; the outcome goes to listener. */
    public interface FormLoader {
        void load(Activity activity, ConsentInfoListener listener);
    }

    private final Activity activity;
    public final FormLoader loader;
    public boolean finished;

    public ConsentFlow(Activity activity, FormLoader loader) {
        this.activity = activity;
        this.loader = loader;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Ends the flow: the consent step has run, so logging may start (AdConsentManager). */
    public void finish() {
        finished = true;
        AdConsentManager.initialized = true;
    }
}
