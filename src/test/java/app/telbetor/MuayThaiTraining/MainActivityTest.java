/*
 * Launches MainActivity under Robolectric with the bell lengths registered, then presses the
 * fragment's real buttons and reads its views to check the clock, round label, step checklist,
 * bells and wake lock. Time passes in two ways: tick sleeps on the test thread so the fragment's
 * Timer really fires, then drains the main looper so the UI updates it posted take effect. Long
 * stretches of the routine skip the waiting by calling checkLogic with each second directly. Every
 * test starts from a fresh activity built in launch and ends by stopping the fragment's timer.
 */
package app.telbetor.MuayThaiTraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** Starts MainActivity as the app does and drives its fragment through the real buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The length of each bell in src/main/res/raw: 200 s. */
    private static final int BELL_MS = 200_000;
    /**
     * These are the label colours that stepsDone compares against: white for a pending step,
     * orange for a done one.
     */
    private static final int WHITE = Color.parseColor("#FFFFFF");
    private static final int ORANGE = Color.parseColor("#e86710");

    /**
     * Set afresh by launch before each test; the controller is kept so a test can recreate the
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.PlaceholderFragment fragment;

    @Before
    public void launch() {
        // Robolectric's MediaPlayer plays a data source only once its length is registered.
        for (int bell : new int[] {R.raw.round1bell, R.raw.round2bell, R.raw.round3bell}) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://app.telbetor.MuayThaiTraining/" + bell),
                    new ShadowMediaPlayer.MediaInfo(BELL_MS, 0));
        }
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // and its views exist before any test reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The fragment comes from the platform FragmentManager and is found by the id of the
        // container it is placed in.
        fragment = (MainActivity.PlaceholderFragment)
                activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @After
    public void stopTimer() {
        // Runs after every test, failed ones included, so the fragment's timer does not keep
        // ticking into the next test.
        fragment.stopTimer();
    }

    /** Lets the real Timer tick for ms, then runs the ticks it posted to the UI thread. */
    private static void tick(long ms) throws InterruptedException {
        Thread.sleep(ms);
        // Without this idle the ticks would stay queued on the main looper and the views would not
        // change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(TextView view) {
        return view.getText().toString();
    }

    /** Counts the steps shown done (orange, checked), and checks that the rest are white and unchecked. */
    private int stepsDone() {
        TextView[] labels = {fragment.label_1, fragment.label_2, fragment.label_3, fragment.label_4, fragment.label_5};
        ImageView[] checks = {fragment.check_1, fragment.check_2, fragment.check_3, fragment.check_4, fragment.check_5};
        int done = 0;
        // Done steps must form a prefix: counting stops at the first label that is not orange, and
        // the loop below then requires every later label to be white. For example, orange, orange,
        // white, white, white gives 2, while an orange label after a white one fails.
        while (done < 5 && labels[done].getCurrentTextColor() == ORANGE) {
            assertEquals(R.drawable.check, shadowOf(checks[done].getDrawable()).getCreatedFromResId());
            done++;
        }
        for (int i = done; i < 5; i++) {
            assertEquals(WHITE, labels[i].getCurrentTextColor());
            assertEquals(R.drawable.uncheck, shadowOf(checks[i].getDrawable()).getCreatedFromResId());
        }
        return done;
    }

    private void assertFresh() {
        assertEquals("Round 0/3", text(fragment.round_textview));
        assertEquals("00:00", text(fragment.tiempo));
        assertEquals(0, stepsDone());
    }

    @Test
    public void launchShowsAFreshRoutineAndHoldsAWakeLock() {
        // The fragment's view sits directly in the container, so the activity placed it where the
        // layout expects it.
        assertSame(activity.findViewById(R.id.container), fragment.getView().getParent());
        assertFresh();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void rotatingWhileRunningStopsTheOldTimerAndReleasesItsWakeLock() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // An exception thrown on the Timer's own thread would not fail the test, so the default
        // handler is swapped to collect such exceptions and is put back before the asserts.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // The lock is taken before recreate, because the new activity may acquire its own lock and
        // getLatestWakeLock would then return that one.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        fragment.start_button.performClick();
        tick(300);
        controller.recreate();
        // This is long enough for the old Timer to fire again after its fragment is gone, which is
        // when a crash would show up.
        tick(1200);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertFalse(wakeLock.isHeld());
        assertEquals(Arrays.asList(), crashes);
    }

    @Test
    public void startCountsASecondATickWithTheRoundOneBell() throws Exception {
        fragment.start_button.performClick();
        // The second click must not start another Timer.
        fragment.start_button.performClick();
        tick(300);
        assertEquals("00:00", text(fragment.tiempo));
        assertEquals("Round 1/3", text(fragment.round_textview));
        assertTrue(fragment.m_round_1.isPlaying());
        tick(2200);
        // After 2.5 s one Timer shows about 00:02 (a late tick or a long sleep moves it by one); two would show 00:05.
        int shown = Integer.parseInt(text(fragment.tiempo).substring(3));
        // substring(3) takes the seconds from mm:ss, which works only while the clock is under a
        // minute.
        assertTrue("shown " + shown, shown >= 1 && shown <= 3);
    }

    @Test
    public void pauseStopsClockAndBellAndStartGoesOnFromTheSameSecond() throws Exception {
        fragment.start_button.performClick();
        tick(1300);
        fragment.pause_button.performClick();
        String paused = text(fragment.tiempo);
        assertFalse(fragment.m_round_1.isPlaying());
        tick(1200);
        assertEquals(paused, text(fragment.tiempo));
        fragment.start_button.performClick();
        tick(300);
        // Resuming continues from the paused second: if pause left 00:01, the first tick after
        // start must show 00:02.
        int next = Integer.parseInt(paused.substring(3)) + 1;
        assertEquals(fragment.convertSecondsToClock(next), text(fragment.tiempo));
        assertTrue(fragment.m_round_1.isPlaying());
    }

    @Test
    public void restartResetsAFinishedRoutineAndStartWorksAgain() throws Exception {
        fragment.start_button.performClick();
        tick(1300);
        fragment.pause_button.performClick();
        // Seconds are fed straight to checkLogic, so the 663-second routine finishes without real
        // waiting.
        for (int s = 2; s <= 663; s++) {
            fragment.checkLogic(s);
        }
        assertEquals(5, stepsDone());
        // The bells are saved before restart so that each one can be checked for END, the state a
        // released MediaPlayer is in.
        MediaPlayer[] bells = {fragment.m_round_1, fragment.m_round_2, fragment.m_round_3};
        fragment.restart_button.performClick();
        for (MediaPlayer bell : bells) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(bell).getState());
        }
        assertFresh();
        fragment.start_button.performClick();
        tick(300);
        assertEquals("Round 1/3", text(fragment.round_textview));
        assertEquals("00:00", text(fragment.tiempo));
    }

    @Test
    public void routineMarksEachStepOnItsSecondAndEndsAtSecond663() throws Exception {
        fragment.start_button.performClick();
        // Starting first makes the label read Round 1/3, so the only round changes recorded are
        // those to 2/3 and 3/3.
        tick(300);
        List<String> events = new ArrayList<>();
        String round = text(fragment.round_textview);
        int done = stepsDone();
        // Only changes are recorded, each with the second it happened on, so the expected list
        // pins the whole schedule.
        for (int s = 1; s <= 663; s++) {
            fragment.checkLogic(s);
            String nowRound = text(fragment.round_textview);
            int nowDone = stepsDone();
            if (!nowRound.equals(round)) {
                events.add(s + " " + nowRound);
            }
            if (nowDone != done) {
                events.add(s + " step " + nowDone);
            }
            round = nowRound;
            done = nowDone;
        }
        assertEquals(Arrays.asList("181 step 1", "241 Round 2/3", "241 step 2", "422 step 3",
                "483 Round 3/3", "483 step 4", "663 step 5"), events);
        // Second 663 leaves the routine paused, and pressing start alone does not resume it.
        assertTrue(fragment.isPause);
        fragment.start_button.performClick();
        assertTrue(fragment.isPause);
    }

    @Test
    public void clockReadsMinutesAndSeconds() {
        // 663 s is 11 minutes and 3 seconds, the routine's last second.
        assertEquals("11:03", fragment.convertSecondsToClock(663));
    }
}
