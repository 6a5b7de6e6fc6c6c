// Stand-in for androidx.appcompat's AppCompatActivity, which AppAuth's activities extend (not on any
// registry reached here): a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
