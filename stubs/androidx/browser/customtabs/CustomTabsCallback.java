// Stand-in for androidx.browser's CustomTabsCallback, which AppAuth uses (not on any registry reached
// here).
package androidx.browser.customtabs;

public class CustomTabsCallback {
}
