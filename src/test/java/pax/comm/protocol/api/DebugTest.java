/*
 * Checks Debug's level filter, using Robolectric's ShadowLog to capture the android.util.Log
 * calls. Each single level lets through only its own call, ALL lets through all four, and NONE
 * lets through none.
 */
package pax.comm.protocol.api;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import android.util.Log;

import pax.comm.protocol.api.Debug.EDebugLevel;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    /**
     * The level is set by a static call and lasts beyond this test, so it is put back to NONE
     * afterward.
     */
    @After
    public void restoreDefault() {
        Debug.setDebugLevel(EDebugLevel.DEBUG_LEVEL_NONE);
    }

    @Test
    public void eachLevelLetsThroughOnlyItsOwnKind() {
        assertLevel(EDebugLevel.DEBUG_LEVEL_D, Log.DEBUG);
        assertLevel(EDebugLevel.DEBUG_LEVEL_W, Log.WARN);
        assertLevel(EDebugLevel.DEBUG_LEVEL_I, Log.INFO);
        assertLevel(EDebugLevel.DEBUG_LEVEL_E, Log.ERROR);
    }

    @Test
    public void allLetsEverythingThroughAndNoneNothing() {
        assertEquals(4, logAtEveryKind(EDebugLevel.DEBUG_LEVEL_ALL).size());
        assertEquals(0, logAtEveryKind(EDebugLevel.DEBUG_LEVEL_NONE).size());
    }

    private void assertLevel(EDebugLevel level, int kind) {
        List<ShadowLog.LogItem> logs = logAtEveryKind(level);
        assertEquals(level.name(), 1, logs.size());
        assertEquals(level.name(), kind, logs.get(0).type);
    }

    private List<ShadowLog.LogItem> logAtEveryKind(EDebugLevel level) {
        // Clears the logs captured by earlier calls, so the count covers only the four calls that
        // follow.
        ShadowLog.reset();
        Debug.setDebugLevel(level);
        Debug.d("tag", "d");
        Debug.w("tag", "w");
        Debug.i("tag", "i");
        Debug.e("tag", "e");
        // Only entries under "tag" are counted, so log lines written by other code do not change
        // the count.
        return ShadowLog.getLogsForTag("tag");
    }
}
