/*
 * Queues two commands, an unknown "bogus" action followed by one with an empty name. It checks
 * that the unknown action is logged as an error under TSLog's tag and that the queue still runs
 * the next command, which the test expects to turn tracking off.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandTaskTest {
    @Test
    public void unknownActionIsLoggedAndTheNextCommandStillStopsTracking() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TSConfig config = TSConfig.getInstance(context);
        config.setEnabled(true);

        CommandTask.enqueue(context, new JSONArray("[[\"bogus\", 1], [\"\"]]"));

        long end = System.currentTimeMillis() + 5000;
        // Commands run asynchronously, so the test polls up to 5 s for enabled to turn false
        // instead of asserting at once.
        while (config.getEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(config.getEnabled());
        boolean failureLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TSLog.TAG)) {
            // ShadowLog captures android.util.Log output. TSLog writes errors with Log.e, so the
            // failure appears here as an ERROR item.
            failureLogged |= item.type == Log.ERROR && item.msg.contains("bogus");
        }
        assertTrue(failureLogged);
    }
}
