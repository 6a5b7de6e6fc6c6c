// Stand-in for androidx.browser's CustomTabsIntent, which AppAuth uses (not on any registry reached
// here): with no Custom Tabs, a plain VIEW intent for the browser.
package androidx.browser.customtabs;

import android.content.Intent;

public final class CustomTabsIntent {
    public final Intent intent;

    CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public static final class Builder {
        public Builder(CustomTabsSession session) {
        }

        /**
         * Ignores the session; androidx adds Custom Tabs extras.
         */
        public CustomTabsIntent build() {
            return new CustomTabsIntent(new Intent(Intent.ACTION_VIEW));
        }
    }
}
