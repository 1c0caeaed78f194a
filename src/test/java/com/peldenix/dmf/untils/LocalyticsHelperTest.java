/*
 * Checks how LocalyticsHelper turns calls into tagged events by running it over the
 * LocalyticsSession stub, which logs each event under the tag "LocalyticsSession" when it uploads.
 * Each test resets the singleton, calls init with the application, tracks events, uploads and then
 * compares the log lines it got. Tracking before init, tracking an ad with a null name, or
 * tracking after close sends nothing. uploadBundle sends only once thirty events are held.
 */
package com.peldenix.dmf.untils;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocalyticsHelperTest {

    private LocalyticsHelper helper;

    /** The singleton outlives a test, so each test starts from one that has not been set up. */
    @Before
    public void newHelper() throws Exception {
        Field instance = LocalyticsHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the object argument is null; the next getInstance then builds a
        // fresh helper.
        instance.set(null, null);
        helper = LocalyticsHelper.getInstance();
        ShadowLog.clear();
    }

    /** What the last uploads sent, and forgets it. */
    private static List<String> sent() {
        List<String> lines = new ArrayList<String>();
        // ShadowLog captures android.util.Log calls, and the stub logs each uploaded event under
        // this tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocalyticsSession")) {
            lines.add(item.msg);
        }
        // Clearing the log means each call sees only the lines written since the previous call.
        ShadowLog.clear();
        return lines;
    }

    private static List<String> list(String... lines) {
        List<String> list = new ArrayList<String>();
        for (String line : lines) {
            // The stub logs appKey + ": " + event, so this prefix is the key that the helper gives
            // the session.
            list.add("YOUR_LOCALYTICS_APP_KEY: " + line);
        }
        return list;
    }

    @Test
    public void nothingHappensBeforeInit() {
        helper.trackScreen(LocalyticsHelper.EVENT_NEWS_SCREEN);
        helper.trackView("banner");
        helper.upload();
        helper.close();
        assertEquals(list(), sent());

        helper.init(RuntimeEnvironment.getApplication());
        helper.trackScreen(LocalyticsHelper.EVENT_NEWS_SCREEN);
        helper.upload();
        assertEquals(list("news.screen"), sent());
    }

    @Test
    public void adEventsCarryTheAdName() {
        helper.init(RuntimeEnvironment.getApplication());
        helper.trackView("banner");
        helper.trackClick("banner");
        helper.trackClose("banner");
        // Ad events with a null name send nothing.
        helper.trackView(null);
        helper.trackClick(null);
        helper.trackClose(null);
        helper.upload();
        assertEquals(list("Ad View {Ad Name=banner}", "Ad Click {Ad Name=banner}",
                "Ad Close {Ad Name=banner}"), sent());
    }

    @Test
    public void screensAreTaggedWithTheirAttributes() {
        helper.init(RuntimeEnvironment.getApplication());
        helper.trackScreen("more.screen");
        helper.trackScreen("news.detail.screen", "id", "7");
        // An empty attribute value sends the screen with no attribute map.
        helper.trackScreen("news.detail.screen", "id", "");
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("team", "home");
        helper.trackScreen("boxscore.screen", params);
        helper.upload();
        assertEquals(list("more.screen", "news.detail.screen {id=7}", "news.detail.screen",
                "boxscore.screen {team=home}"), sent());
    }

    @Test
    public void uploadBundleWaitsForThirtyEventsAndCloseSendsTheRest() {
        helper.init(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 29; i++) {
            helper.trackScreen("scores.screen");
        }
        helper.uploadBundle();
        assertEquals(0, sent().size());
        helper.trackScreen("scores.screen");
        helper.uploadBundle();
        assertEquals(30, sent().size());

        // The count starts again from 0 after a bundle.
        helper.trackScreen("standings.screen");
        helper.uploadBundle();
        assertEquals(0, sent().size());

        helper.close();
        // close uploads the one event still held.
        assertEquals(list("standings.screen"), sent());
        helper.trackScreen("more.screen");
        helper.upload();
        // After close, the stub drops new events because its session is no longer open, so nothing
        // is sent.
        assertEquals(list(), sent());
    }
}
