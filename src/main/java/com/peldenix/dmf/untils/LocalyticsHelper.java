/*
 * Wraps one LocalyticsSession in a lazily created singleton for tagging ad and screen analytics
 * events. init must run first, because each tracking method does nothing while the session is
 * null. Each tracked event increments a counter that uploadBundle uses to batch uploads, while
 * upload sends immediately and close ends the session with a final upload. The public String
 * fields supply the event and attribute names callers pass in.
 */
package com.peldenix.dmf.untils;

import android.content.Context;
import android.util.Log;

import com.localytics.android.LocalyticsSession;

import java.util.Hashtable;

public final class LocalyticsHelper {

    private static final String TAG = "LocalyticsHelper";

    /**
     * Each ad event carries one attribute, keyed by KEY_AD_NAME, whose value is the ad name.
     */
    public static String EVENT_AD_VIEW = "Ad View";
    public static String EVENT_AD_CLICK = "Ad Click";
    public static String EVENT_AD_CLOSE = "Ad Close";
    public static String KEY_AD_NAME = "Ad Name";

    /**
     * Screen and share event names, passed as screenName to the trackScreen overloads.
     */
    public static String EVENT_BOX_SCORE_SCREEN = "boxscore.screen";
    public static String EVENT_MATCH_UP_SCREEN = "matchup.screen";
    public static String EVENT_GAME_STATS_SCREEN = "game.stats.screen";
    public static String EVENT_ALL_MEDIA_SCREEN = "all.media.screen";
    public static String EVENT_NEWS_SCREEN = "news.screen";
    public static String EVENT_NEWS_DETAIL_SCREEN = "news.detail.screen";
    public static String EVENT_VIDEO_SCREEN = "video.screen";
    public static String EVENT_VIDEO_DETAIL_SCREEN = "video.detail.screen";
    public static String EVENT_PHOTO_SCREEN = "photos.screen";
    public static String EVENT_PHOTO_GALLERY_SCREEN = "photos.gallery.screen";
    public static String EVENT_PHOTO_DETAIL_SCREEN = "photos.detail.screen";
    public static String EVENT_PROMOTION_SCREEN = "promotions.screen";
    public static String EVENT_PROMOTION_DETAIL_SCREEN = "promotions.detail.screen";
    public static String EVENT_PLAYER_SCREEN = "players.screen";
    public static String EVENT_PLAYER_DETAIL_SCREEN = "players.detail.screen";
    public static String EVENT_ARENA_NAV_SCREEN = "arena.nav.screen";
    public static String EVENT_ARENA_INTRO_SCREEN = "arena.intro.screen";
    public static String EVENT_HONDA_CENTER_EVENTS_SCREEN = "hondaCenter.events.screen";
    public static String EVENT_HONDA_CENTER_EVENTS_DETAIL_SCREEN = "hondaCenter.events.detail.screen";
    public static String EVENT_SHEDULE_EVENT = "schedule.screen";
    public static String EVENT_CALL_EVENT = "call.event";
    public static String EVENT_TICKETS_SCREEN = "tickets.screen";
    public static String EVENT_FAN_ZONE_SCREEN = "fanZone.screen";
    public static String EVENT_MORE_SCREEN = "more.screen";
    public static String EVENT_WALLPAPER_SCREEN = "wallpaper.screen";
    public static String EVENT_FACEBOOK_SHARE = "facebook.share";
    public static String EVENT_TWITTER_SHARE = "twitter.share";
    public static String EVENT_EMAIL_SHARE = "email.share";
    public static String EVENT_POWER_PLAYER_MAIN = "powerPlayers.main";
    public static String EVENT_POWER_PLAYER_LIST = "powerPlayers.list";
    public static String EVENT_POWER_PLAYER_DETAIL = "powerPlayers.detail";
    public static String EVENT_SOUND_SCREEN = "sound.screen";
    public static String EVENT_SOCIAL_SCREEN = "social.screen";

    public static String EVENT_SCORES_SCREEN = "scores.screen";
    public static String EVENT_STENDINGS_SCREEN = "standings.screen";

    /**
     * Stays null until init, so tracking and upload calls made earlier are dropped silently.
     */
    private LocalyticsSession session = null;
    private String appKey;

    private static LocalyticsHelper instance;	
    private static final int UPLOAD_MIN_EVENTS = 30;
    /**
     * Counts events tagged since the last uploadBundle upload; only uploadBundle resets it, so
     * upload and close leave it unchanged.
     */
    private int toUploadEvents = 0;

    private LocalyticsHelper() { }

    /**
     * Creates the instance on first call and returns that same instance afterwards.
     */
    public static LocalyticsHelper getInstance() {
        if(instance == null) {
            instance = new LocalyticsHelper();
        }
        return instance;
    }

    /**
     * The key must be set before the session is constructed, because the constructor reads appKey.
     * Any key passed earlier to setApplicationKey is overwritten here.
     */
    public void init(Context context) {
        setApplicationKey("YOUR_LOCALYTICS_APP_KEY");
        session = new LocalyticsSession(context, appKey);
        session.open();
        Log.i(TAG,"open");
    }

    /**
     * The key only takes effect when init constructs a session.
     */
    public void setApplicationKey(String localyticsAppKey) {
        appKey = localyticsAppKey;
    }

    /**
     * A null ad name is neither tagged nor counted; trackClose and trackView follow the same rule.
     */
    public void trackClick(String adName) {
        if (adName != null && session != null) {
            Log.d(TAG, EVENT_AD_CLICK + " " + KEY_AD_NAME + " : " + adName);
            Hashtable<String, String> events = new Hashtable<String, String>();
            events.put(KEY_AD_NAME, adName);
            session.tagEvent(EVENT_AD_CLICK, events);
            toUploadEvents++;
        }
    }

    public void trackClose(String adName) {
        if (adName != null && session != null) {
            Log.d(TAG, EVENT_AD_CLOSE + " " + KEY_AD_NAME + " : " + adName);
            Hashtable<String, String> events = new Hashtable<String, String>();
            events.put(KEY_AD_NAME, adName);
            session.tagEvent(EVENT_AD_CLOSE, events);
            toUploadEvents++;
        }
    }

    public void trackView(String adName) {
        if (adName != null && session != null) {
            Log.d(TAG, EVENT_AD_VIEW + " " + KEY_AD_NAME + " : "  + adName);
            Hashtable<String, String> events = new Hashtable<String, String>();
            events.put(KEY_AD_NAME, adName);
            session.tagEvent(EVENT_AD_VIEW, events);
            toUploadEvents++;
        }
    }

    /**
     * Attaches a one-entry attribute map only when both name and value are non-null and the value
     * is non-empty. For example, ("news.screen", "id", "") is tagged with no attributes but still
     * counted.
     */
    public void trackScreen(String screenName, String paramName, String paramValue) {
        if (session != null) {
            Log.d(TAG, screenName + " " + paramName + " : " + paramValue);
            Hashtable<String, String> events = null;
            if (paramName != null && paramValue != null && paramValue.length() > 0) {
                events = new Hashtable<String, String>();
                events.put(paramName, paramValue);
            }
            session.tagEvent(screenName, events);
            toUploadEvents++;
        }
    }

    /**
     * params must be non-null, because the log line calls toString on it before tagging.
     */
    public void trackScreen(String screenName, Hashtable<String, String> params) {
        if (session != null ) {
            Log.d(TAG, screenName + " " + params.toString());
            session.tagEvent(screenName, params);
            toUploadEvents++;
        }
    }

    public void trackScreen(String screenName) {
        if (session != null) {
            Log.d(TAG, screenName);
            session.tagEvent(screenName, null);
            toUploadEvents++;
        }
    }

    /**
     * Uploads regardless of the counter and does not reset it, so a later uploadBundle may upload
     * again soon after.
     */
    public void upload(){
        if (session != null) {
            session.upload();
            Log.d(TAG, "upload");
        }
    }

    // Uploads only once enough events have been tagged since the last bundle upload
    public void uploadBundle() {
        // With 29 tagged events nothing happens; the 30th lets this call upload and reset the
        // count to 0.
        if (session != null && toUploadEvents >= UPLOAD_MIN_EVENTS) {
            session.upload();
            Log.d(TAG, "uploadBundle");
            toUploadEvents = 0;
        }
    }

    /**
     * Closes the session and then uploads. The session field remains set, so later tracking calls
     * still reach the closed session.
     */
    public void close() {
        if (session != null) {
            session.close();
            session.upload();
        }
    }
}
