/*
 * Static helpers that pass content-description or tooltip text straight to the given
 * SupportMenuItem's own setter and return the MenuItem that setter returns.
 */
package androidx.core.internal.view;

import android.view.MenuItem;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 8, versionHash = "06a0875bcb7d433f5e221bfb43449c043fef234834413e44cbb75944ce21600c")
public final class SupportMenuItem$_CC {
    /**
     * The text is passed through as is, null included, so the item's setter decides how it is
     * handled.
     */
    public static MenuItem $default$setContentDescription(SupportMenuItem supportMenuItem, CharSequence contentDescription) {
        return supportMenuItem.setContentDescription(contentDescription);
    }

    public static MenuItem $default$setTooltipText(SupportMenuItem supportMenuItem, CharSequence tooltipText) {
        return supportMenuItem.setTooltipText(tooltipText);
    }
}
