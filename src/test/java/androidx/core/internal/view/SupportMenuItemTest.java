/*
 * Checks that the $default$setContentDescription and $default$setTooltipText helpers in
 * SupportMenuItem$_CC each call the item's own setter with the same text and return what that
 * setter returns.
 */
package androidx.core.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.MenuItem;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportMenuItemTest {
    @Test
    public void defaultsHandTheTextToTheItemsOwnSetters() {
        final List<String> calls = new ArrayList<>();
        // A dynamic proxy serves as the item. It records each call as name:first argument and
        // returns itself, so assertSame shows the helper returned the setter's result.
        SupportMenuItem item = (SupportMenuItem) Proxy.newProxyInstance(
                SupportMenuItem.class.getClassLoader(), new Class<?>[]{SupportMenuItem.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + ":" + args[0]);
                    return proxy;
                });

        MenuItem described = SupportMenuItem$_CC.$default$setContentDescription(item, "Share");
        MenuItem tooltip = SupportMenuItem$_CC.$default$setTooltipText(item, "Share now");

        assertSame(item, described);
        assertSame(item, tooltip);
        // The exact list shows each helper made one call, in order.
        assertEquals("[setContentDescription:Share, setTooltipText:Share now]", calls.toString());
    }
}
