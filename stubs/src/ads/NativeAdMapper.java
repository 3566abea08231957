package ads;

import com.google.android.gms.ads.mediation.MediationNativeAdCallback;

// Stand-in for the Meta Audience Network adapter's native ad mapper (AdMob mediation): the callback its video events go to.
public class NativeAdMapper {
    public MediationNativeAdCallback adCallback;
}
