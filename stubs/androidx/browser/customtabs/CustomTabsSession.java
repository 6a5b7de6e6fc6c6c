// Stand-in for androidx.browser's CustomTabsSession, which AppAuth uses (not on any registry reached
// here): no Custom Tabs service, so nothing is prefetched.
package androidx.browser.customtabs;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public final class CustomTabsSession {
    /**
     * Always false; androidx asks the service.
     */
    public boolean mayLaunchUrl(Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        return false;
    }
}
