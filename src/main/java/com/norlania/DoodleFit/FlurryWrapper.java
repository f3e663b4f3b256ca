/*
 * Analytics wrapper around FlurryAgent, where callers pass a FlurryEvents ordinal that indexes
 * EVENT_NAMES. Most events that take a parameter are deduplicated through the activity's
 * SharedPreferences, so they are sent once per pack or once per changed value. Last-puzzle
 * progress is instead cached in memory and sent when the session ends. init must run before any
 * logging or endSession, because it creates m_prefs and eventsCache.
 */
package com.norlania.DoodleFit;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryWrapper {

    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    private static final String FLURRY_LOG_TAG = "DFFlurry";

    private static boolean m_debug = false;
    private static SharedPreferences m_prefs;

    // preference names for FlurryEvents
    private static final String PREF_NAME_NUM_OF_PROFILES = "flurry_num_of_profiles";
    private static final String PREF_NAME_PACK_STARTED = "flurry_pack_started";
    private static final String PREF_NAME_PACK_SOLVED = "flurry_pack_solved";
    private static final String PREF_NAME_PACK_LAST_PUZZLE_SOLVED = "flurry_pack_puzzle_last_solved";
    private static final String PREF_NAME_ALL_PACK_SOLUTIONS_FOUND = "flurry_all_pack_solutions";
    private static final String PREF_NAME_THEME_USED = "flurry_theme_used";

    /**
     * Indexed by FlurryEvents ordinal, so this order must match the enum. The two playing-time
     * constants map to empty names.
     */
    private static final String[] EVENT_NAMES = {
            "Started playing pack",
            "Solved puzzle in pack",
            "Pack solved",
            "All solutions in pack found",
            "",
            "",
            "Playing with theme",
            "Number of profiles",
            "Doodle Shop entered",
            "Purchase: Unlimited hints",
            "Purchase: Unlock all levels",
            "Website visited"
    };

    // cached events, sent when the session ends
    private static HashMap<String, Integer> eventsCache;

    public enum FlurryEvents {
        EVENT_START_PLAYING_PACK,           // fires once
        EVENT_LAST_PUZZLE_SOLVED_IN_PACK,
        EVENT_ALL_PUZZLES_IN_PACK_SOLVED,       // fires once
        EVENT_ALL_SOLUTIONS_IN_PACK_FOUND,
        EVENT_PLAYING_TIME_TOTAL,
        EVENT_PACK_PLAYING_TIME,
        EVENT_THEME_USED_IN_GAME,
        EVENT_NUMBER_OF_PROFILES,
        EVENT_SHOP_OPENED,
        EVENT_UNLIMITED_HINTS_PURCHASED,
        EVENT_UNLOCK_ALL_LEVELS_PURCHASED,
        EVENT_WEBSITE_VISITED
    }

    public static void init(boolean debug) {
        m_debug = debug;
        // getPreferences is private to the activity, so this needs instance() to be set, which
        // onCreate does.
        m_prefs = DoodleFitActivity.instance().getPreferences(Context.MODE_PRIVATE);
        eventsCache = new HashMap<String, Integer>();
    }

    public static void startSession(Context cntxt) {
        FlurryAgent.setLogEnabled(DoodleFitActivity.DFDEBUG);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.onStartSession(cntxt, FLURRY_API_KEY);
    }

    public static void endSession(Context cntxt) {
        // Each cached entry is sent as one event, with the value appended to its name. The cache
        // is then cleared, so the next session starts empty.
        if(!eventsCache.isEmpty())
        {
            for(Map.Entry<String,Integer> entry : eventsCache.entrySet())
            {
                String key = entry.getKey();
                Integer value = entry.getValue();
                debug("[event sent] " + key + " " + value);
                FlurryAgent.logEvent(key + " " + value);
            }
            eventsCache.clear();
        }

        FlurryAgent.onEndSession(cntxt);
    }

    /**
     * No deduplication: any index that is valid in EVENT_NAMES is sent every time.
     */
    public static void logEvent(int eventType) {
        debug("[event sent] " + EVENT_NAMES[eventType]);
        FlurryAgent.logEvent(EVENT_NAMES[eventType]);
    }

    public static void logEvent(int eventType, int param) {
        debug("[log attempt] " + EVENT_NAMES[eventType] + ", param: " + param);

        // Only the profile-count event is handled here; other types are only logged as attempts.
        // Example: stored 2 and param 3 sends "Number of profiles: 3" and stores 3, and a repeated
        // call with 3 sends nothing.
        if(eventType == FlurryEvents.EVENT_NUMBER_OF_PROFILES.ordinal()) {
            int numOfProfiles = m_prefs.getInt(PREF_NAME_NUM_OF_PROFILES, 0);

            if(numOfProfiles != param) {
                String eventName = EVENT_NAMES[eventType] + ": " + param;
                debug("[event sent] " + eventName);

                SharedPreferences.Editor editor = m_prefs.edit();
                editor.putInt(PREF_NAME_NUM_OF_PROFILES, param);
                editor.commit();        // synch

                FlurryAgent.logEvent(eventName);
            }
        }
    }

    public static void logEvent(int eventType, String param) {
        debug("[log attempt] " + EVENT_NAMES[eventType] + ", param: " + param);

        if(eventType == FlurryEvents.EVENT_THEME_USED_IN_GAME.ordinal()) {
            // The empty default means the first non-empty theme is always sent. After that, only a
            // change of theme is sent.
            String theme = m_prefs.getString(PREF_NAME_THEME_USED, "");

            if(!theme.equals(param)) {
                String eventName = EVENT_NAMES[eventType] + ": " + param;
                debug("[event sent] " + eventName);

                SharedPreferences.Editor editor = m_prefs.edit();
                editor.putString(PREF_NAME_THEME_USED, param);
                editor.commit();

                FlurryAgent.logEvent(eventName);
            }
        }
        else if(eventType == FlurryEvents.EVENT_START_PLAYING_PACK.ordinal()) {
            // The key is per pack, for example pack "A" becomes "flurry_pack_started - A". Once it
            // is true, later starts of that pack send nothing.
            String prefName = PREF_NAME_PACK_STARTED + " - " + param;
            boolean started = m_prefs.getBoolean(prefName, false);

            if(!started) {
                String eventName = EVENT_NAMES[eventType] + ": " + param;
                debug("[event sent] " + eventName);

                SharedPreferences.Editor editor = m_prefs.edit();
                editor.putBoolean(prefName, true);
                editor.commit();

                FlurryAgent.logEvent(eventName);
            }
        }
        else if(eventType == FlurryEvents.EVENT_ALL_PUZZLES_IN_PACK_SOLVED.ordinal()) {
            String prefName = PREF_NAME_PACK_SOLVED + " - " + param;
            boolean solved = m_prefs.getBoolean(prefName, false);

            if(!solved) {
                String eventName = EVENT_NAMES[eventType] + ": " + param;
                debug("[event sent] " + eventName);

                SharedPreferences.Editor editor = m_prefs.edit();
                editor.putBoolean(prefName, true);
                editor.commit();

                FlurryAgent.logEvent(eventName);
            }
        }
        else if(eventType == FlurryEvents.EVENT_ALL_SOLUTIONS_IN_PACK_FOUND.ordinal()) {
            String prefName = PREF_NAME_ALL_PACK_SOLUTIONS_FOUND + " - " + param;
            boolean allFound = m_prefs.getBoolean(prefName, false);

            if(!allFound) {
                String eventName = EVENT_NAMES[eventType] + ": " + param;
                debug("[event sent] " + eventName);

                SharedPreferences.Editor editor = m_prefs.edit();
                editor.putBoolean(prefName, true);
                editor.commit();

                FlurryAgent.logEvent(eventName);
            }
        }
    }

    /**
     * Only the last-puzzle event is handled, and the stored number only grows. Example: stored 5
     * and param 7 caches 7 and stores it, while a later param of 4 is ignored. The event goes out
     * at endSession, not now.
     */
    public static void logEvent(int eventType, String packName, int param) {
        debug("[log attempt] " + EVENT_NAMES[eventType] + ", params: " + packName + " " + param);

        if(eventType == FlurryEvents.EVENT_LAST_PUZZLE_SOLVED_IN_PACK.ordinal()) {
            String prefName = PREF_NAME_PACK_LAST_PUZZLE_SOLVED + " - " + packName;
            int lastSolved = m_prefs.getInt(prefName, 0);

            if(lastSolved < param) {
                String eventName = EVENT_NAMES[eventType] + ": " + packName;
                debug("[event cached] " + eventName + " " + param);

                // caching this event
                eventsCache.put(eventName, param);

                SharedPreferences.Editor editor = m_prefs.edit();
                editor.putInt(prefName, param);
                editor.commit();
            }
        }
    }

    private static void debug(String text) {
        // Output appears only when init received debug set to true.
        if(m_debug) Log.v(FLURRY_LOG_TAG, text);
    }
}
