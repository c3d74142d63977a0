/*
 * Checks two start-up behaviours through the public API. A call made before initialization writes
 * nothing at SILENT but logs a not-initialized message at DEBUG. An Agent's version takes the
 * custom version name, and with the version-code flag set it also gets a dash and the version
 * code.
 */
package com.crittercism.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.crittercism.internal.Logger;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start and the logging level, through the public API. Methods run in name order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Scans every log item under Logger.TAG for a substring match, so a message with extra context
     * around the text still counts; false when nothing was logged under that tag.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_callBeforeInitializeLogsAndDoesNothing() {
        Crittercism.setLoggingLevel(Crittercism.LoggingLevel.SILENT);
        Crittercism.leaveBreadcrumb("early");
        // At SILENT the early call must leave no line at all under the tag, not even the
        // not-initialized notice.
        assertTrue(ShadowLog.getLogsForTag(Logger.TAG).isEmpty());

        Crittercism.setLoggingLevel(Crittercism.LoggingLevel.DEBUG);
        Crittercism.beginUserFlow("early");
        assertTrue(logged("beginUserFlow: not initialized"));
    }

    @Test
    public void c_versionHonoursCustomNameAndVersionCodeFlag() {
        CrittercismConfig config = new CrittercismConfig();
        config.setCustomVersionName("2.3");
        assertEquals("2.3", new Agent(context, "app", config).appVersion.version);

        config.setVersionCodeToBeIncludedInVersionString(true);
        Agent agent = new Agent(context, "app", config);
        // With the flag set, the expected text is the custom name, a dash, then the version code:
        // a code of 7 gives 2.3-7.
        assertEquals("2.3-" + agent.appVersion.versionCode, agent.appVersion.version);
    }
}
