// Stand-in for androidx.core's SupportMenuItem (not on any registry reached here): a MenuItem.
package androidx.core.internal.view;

import android.view.MenuItem;

public interface SupportMenuItem extends MenuItem {
}
