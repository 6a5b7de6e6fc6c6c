// Stand-in for androidx.browser's CustomTabsClient, which AppAuth uses (not on any registry reached
// here): there are no Custom Tabs here, so no service is ever bound.
package androidx.browser.customtabs;

import android.content.Context;

public class CustomTabsClient {
    /**
     * Always false here; androidx tries to bind the service.
     */
    public static boolean bindCustomTabsService(Context context, String packageName, CustomTabsServiceConnection connection) {
        return false;
    }

    public CustomTabsSession newSession(CustomTabsCallback callback) {
        return new CustomTabsSession();
    }

    public boolean warmup(long flags) {
        return false;
    }
}
