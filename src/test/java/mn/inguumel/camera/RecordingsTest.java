package mn.inguumel.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class RecordingsTest extends PlayerTestBase {
    /**
     * Finds the timeline by its class's simple name, so the test needs no access to its type.
     */
    private static View timeline(PlayerActivity player) {
        for (View v : Start.views(player, View.class)) if (v.getClass().getSimpleName().equals("TimelineView")) return v;
        throw new AssertionError("no timeline");
    }

    @SuppressWarnings("unchecked")
    private static List<int[]> segments(PlayerActivity player) throws Exception {
        // Returns the list the field holds, cast unchecked to int arrays.
        Field f = timeline(player).getClass().getDeclaredField("segs");
        f.setAccessible(true);
        return (List<int[]>) f.get(timeline(player));
    }

    /** Seconds of day on the time label. */
    private static int time(PlayerActivity player) {
        // The first visible-or-not label shaped like 08:00:05 gives 8*3600 + 0*60 + 5 = 28805.
        for (TextView t : Start.views(player, TextView.class)) {
            String s = t.getText().toString();
            if (s.matches("\\d\\d:\\d\\d:\\d\\d")) {
                String[] p = s.split(":");
                return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
            }
        }
        throw new AssertionError("no time label");
    }

    private PlayerActivity playing() throws Exception {
        // Waits for the pause button "❚❚", then until "Ачаалж байна" is gone.
        PlayerActivity player = open("D10000001", "rec", "❚❚");
        Start.await(() -> !Start.screen(player).contains("Ачаалж байна"));
        return player;
    }

    @Test
    public void aPastDayShowsEachRecordingAndPlaysFromEight() throws Exception {
        PlayerActivity player = playing();
        click(player, "‹ Өмнөх");
        Calendar y = Calendar.getInstance();
        y.add(Calendar.DATE, -1);
        // Yesterday's date is formatted yyyy-MM-dd with US digits, month shifted from Calendar's
        // zero base.
        shows(player, String.format(Locale.US, "%04d-%02d-%02d", y.get(Calendar.YEAR), y.get(Calendar.MONTH) + 1, y.get(Calendar.DAY_OF_MONTH)));
        assertFalse(Start.screen(player).contains("Өнөөдөр"));
        Start.await(() -> !Start.screen(player).contains("Ачаалж байна") && Start.screen(player).contains("❚❚"));
        List<int[]> segs = segments(player);
        assertEquals(27, segs.size());
        assertEquals(3, segs.stream().filter(s -> s[2] == 1).count());
        Start.run(1500);
        assertTrue(time(player) >= 8 * 3600 && time(player) < 8 * 3600 + 10);
    }

    @Test
    public void todayPlaysFromTenMinutesAgo() throws Exception {
        PlayerActivity player = playing();
        Calendar now = Calendar.getInstance();
        // Start is now minus 600 s, floored at 0 just after midnight; 14:30:00 gives 52200 - 600 =
        // 51600. The 700 s tolerance covers the waits and the seconds played.
        int expected = Math.max(0, now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND) - 600);
        assertTrue(Start.screen(player).contains("Өнөөдөр"));
        assertFalse(segments(player).isEmpty());
        Start.run(1500);
        assertTrue(Math.abs(time(player) - expected) < 700);
    }

    @Test
    public void aDayWithoutRecordingsSaysSo() throws Exception {
        // F30000003 has no recordings for today, and G40000004's search fails with
        // HPNETSDK4-20007.
        open("F30000003", "rec", "Энэ өдөр бичлэг олдсонгүй.");
    }

    @Test
    public void aFailedSearchShowsItsCode() throws Exception {
        open("G40000004", "rec", "Бичлэг хайж чадсангүй  Код: HPNETSDK4-20007");
    }

    @Test
    public void pauseHoldsTheClockAndResumeMovesIt() throws Exception {
        PlayerActivity player = playing();
        click(player, "❚❚");
        shows(player, "▶");
        // The first run lets the label settle after pausing. The next 3 s must leave it unchanged,
        // and 3 s after resuming must move it forward.
        Start.run(1100);
        int paused = time(player);
        Start.run(3000);
        assertEquals(paused, time(player));
        click(player, "▶");
        shows(player, "❚❚");
        Start.run(3000);
        assertTrue(time(player) > paused);
    }

    @Test
    public void seekBackTenSecondsInPlace() throws Exception {
        // A past day plays from 08:00, inside a recording, and a step forward leaves room behind.
        PlayerActivity player = playing();
        click(player, "‹ Өмнөх");
        Start.await(() -> !Start.screen(player).contains("Ачаалж байна") && Start.screen(player).contains("❚❚"));
        click(player, "10с ↻");
        // Each step gets 1.1 s of looper time to reach the label, and play must go on after the
        // backward step.
        Start.run(1100);
        int before = time(player);
        click(player, "↺ 10с");
        Start.run(1100);
        assertTrue(time(player) < before);
        assertTrue(Start.screen(player).contains("❚❚"));
    }

    @Test
    public void draggingOutsideThePlayedSpanRestartsThere() throws Exception {
        PlayerActivity player = playing();
        View timeline = timeline(player);
        long t = SystemClock.uptimeMillis();
        // Takes 120 dp as one hour of timeline, so the move drags right by one hour. The target is
        // read from the label before release, while the drag holds it.
        float hour = timeline.getResources().getDisplayMetrics().density * 120;
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 10, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 500 + hour, 10, 0));
        int target = time(player);
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 500 + hour, 10, 0));
        // Releasing outside the played span starts a new search. Once it and loading end, the
        // clock must be within 15 minutes (900 s) of the dragged time.
        shows(player, "Бичлэг хайж байна");
        Start.await(() -> !Start.screen(player).contains("Ачаалж байна") && !Start.screen(player).contains("Бичлэг хайж байна"));
        Start.run(1100);
        assertTrue(Math.abs(time(player) - target) < 15 * 60);
    }

    @Test
    public void speedStepsBetweenAnEighthAndEight() throws Exception {
        PlayerActivity player = playing();
        // From 1×, "»" gives 2×. Four "«" then step 2, 1, 1/2, 1/4, 1/8, each waiting for the
        // screen to change. A fifth at the bottom must leave 1/8×.
        click(player, "»");
        shows(player, "БИЧЛЭГ · 2×");
        for (int i = 0; i < 4; i++) {
            String label = Start.screen(player);
            click(player, "«");
            Start.await(() -> !Start.screen(player).equals(label));
        }
        assertTrue(Start.screen(player).contains("БИЧЛЭГ · 1/8×"));
        click(player, "«");
        Start.run(200);
        assertTrue(Start.screen(player).contains("1/8× | "));
    }

    @Test
    public void theNextDayNeverPassesToday() throws Exception {
        PlayerActivity player = playing();
        String day = Start.screen(player);
        // On today the next-day button must leave the screen unchanged.
        click(player, "Дараах ›");
        Start.run(200);
        assertEquals(day, Start.screen(player));
    }

    @Test
    public void theClockFollowsPlaybackUntilItEnds() throws Exception {
        PlayerActivity player = playing();
        Start.run(1100);
        int start = time(player);
        Start.run(3000);
        assertNotEquals(start, time(player));
        // Three "»" from 1× reach 8× through 2 and 4. Then 80 s of looper clock, about 640 s of
        // recording at that speed, must bring the end text.
        for (int i = 0; i < 3; i++) {
            click(player, "»");
            Start.run(300);
        }
        shows(player, "8×");
        idleFor(Duration.ofSeconds(80));
        shows(player, "Бичлэг дууслаа.");
    }
}
