/*
 * Checks which analytics events FlurryWrapper writes to the log under the FlurryAgent tag, and in
 * what order. Each test launches a fresh activity through GameTest, so entry 0 of the log is the
 * session-start line written at launch. The expected lists show which repeated or mismatched
 * events are filtered out and which are held back until the session ends.
 */
package com.norlania.DoodleFit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.norlania.DoodleFit.FlurryWrapper.FlurryEvents;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlurryWrapperTest extends GameTest {
    @Test
    public void sessionCarriesOnlyTheEventsTheRulesLetThrough() {
        // Launch starts the session, so its line comes first in the expected list.
        ActivityController<DoodleFitActivity> game = launch();
        // Every event type is logged twice. In the expected list only the shop entry appears
        // twice; the solved-puzzle line appears once, and only at the end.
        for (int i = 0; i < 2; i++) {
            FlurryWrapper.logEvent(FlurryEvents.EVENT_SHOP_OPENED.ordinal());
            FlurryWrapper.logEvent(FlurryEvents.EVENT_NUMBER_OF_PROFILES.ordinal(), 2);
            FlurryWrapper.logEvent(FlurryEvents.EVENT_THEME_USED_IN_GAME.ordinal(), "Halloween");
            FlurryWrapper.logEvent(FlurryEvents.EVENT_START_PLAYING_PACK.ordinal(), "p1");
            FlurryWrapper.logEvent(FlurryEvents.EVENT_LAST_PUZZLE_SOLVED_IN_PACK.ordinal(), "p1", 3);
        }
        // Stopping ends the session: the held solved-puzzle line is written first, then the
        // session-ended line.
        game.pause().stop();

        // Ten logEvent calls give six event lines: profiles 2, Halloween and pack p1 each once,
        // the shop twice, and the solved line once, just before the end.
        assertEquals(asList("session started: YOUR_FLURRY_API_KEY", "event: Doodle Shop entered",
                "event: Number of profiles: 2", "event: Playing with theme: Halloween", "event: Started playing pack: p1",
                "event: Doodle Shop entered", "event: Solved puzzle in pack: p1 3", "session ended"), logOf("FlurryAgent"));
    }

    @Test
    public void onceEverPerPackAndOnlyOnChange() {
        launch();
        // The order is p1, p1, p2; the second p1 is dropped, so each pack-completion type logs
        // once per pack.
        for (String pack : asList("p1", "p1", "p2")) {
            FlurryWrapper.logEvent(FlurryEvents.EVENT_ALL_PUZZLES_IN_PACK_SOLVED.ordinal(), pack);
            FlurryWrapper.logEvent(FlurryEvents.EVENT_ALL_SOLUTIONS_IN_PACK_FOUND.ordinal(), pack);
        }
        // A theme is dropped only when it equals the one before: Classic, Classic, Halloween,
        // Classic gives three lines.
        for (String theme : asList("Classic", "Classic", "Halloween", "Classic"))
            FlurryWrapper.logEvent(FlurryEvents.EVENT_THEME_USED_IN_GAME.ordinal(), theme);
        // 0 gives no line and the repeated 1 is dropped, leaving 1 and 3.
        for (int profiles : new int[] {0, 1, 1, 3})
            FlurryWrapper.logEvent(FlurryEvents.EVENT_NUMBER_OF_PROFILES.ordinal(), profiles);
        // other event types with a number or a text are never sent
        FlurryWrapper.logEvent(FlurryEvents.EVENT_SHOP_OPENED.ordinal(), 5);
        // A text argument on the same type is not sent either.
        FlurryWrapper.logEvent(FlurryEvents.EVENT_SHOP_OPENED.ordinal(), "p1");

        // subList(1, 10) skips the session-start line. The size check of 10 proves that neither
        // mismatched shop call added a line.
        assertEquals(asList("event: Pack solved: p1", "event: All solutions in pack found: p1",
                "event: Pack solved: p2", "event: All solutions in pack found: p2",
                "event: Playing with theme: Classic", "event: Playing with theme: Halloween", "event: Playing with theme: Classic",
                "event: Number of profiles: 1", "event: Number of profiles: 3"), logOf("FlurryAgent").subList(1, 10));
        assertEquals(10, logOf("FlurryAgent").size());
    }

    @Test
    public void bestPuzzleIsCachedAndSentOnceAtSessionEnd() {
        DoodleFitActivity activity = launch().get();
        int solved = FlurryEvents.EVENT_LAST_PUZZLE_SOLVED_IN_PACK.ordinal();
        FlurryWrapper.logEvent(solved, "p1", 3);
        FlurryWrapper.logEvent(solved, "p1", 5);
        FlurryWrapper.logEvent(solved, "p1", 2);
        FlurryWrapper.logEvent(solved, "p2", 1);
        // Only the session start has been logged: the solved-puzzle values are held back, not
        // sent.
        assertEquals(1, logOf("FlurryAgent").size());

        // The held values go out with the first endSession. The p1 value 4 logged after it never
        // shows up, even with a further endSession.
        FlurryWrapper.endSession(activity);
        FlurryWrapper.endSession(activity);
        FlurryWrapper.logEvent(solved, "p1", 4);
        FlurryWrapper.endSession(activity);

        List<String> log = logOf("FlurryAgent");
        assertEquals(asList("session ended", "session ended", "session ended"), log.subList(3, 6));
        // The two held lines may come out in either order, so they are sorted before comparing.
        List<String> sent = new ArrayList<>(log.subList(1, 3));
        Collections.sort(sent);
        assertEquals(asList("event: Solved puzzle in pack: p1 5", "event: Solved puzzle in pack: p2 1"), sent);
        // The highest p1 value, 5, is kept in the activity's preferences under a key built from
        // the pack name; 3 and 2 did not replace it.
        assertEquals(5, activity.getPreferences(0).getInt("flurry_pack_puzzle_last_solved - p1", 0));
    }
}
