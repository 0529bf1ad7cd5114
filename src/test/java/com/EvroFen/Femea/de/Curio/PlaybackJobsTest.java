/*
 * Drives the three player screens as real Robolectric activities against the shared AudioService,
 * and checks both what each screen shows and what the service does. Each test builds a new Host
 * and opens screens through launch. It acts through clicks, row taps, menu items or touch events,
 * and follows every action with host.settle or host.advance so queued looper work and started
 * intents run before the asserts. AudioService outlives any one screen in a test, so a screen
 * opened again sees the state the last one left. Most loops stop playback at the end of each pass,
 * and the repeat mode is set back to OFF because all screens share it.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback jobs of the three player screens, driven through their rows, buttons, seek bar,
 * options menu and launch intent against the real AudioService (every track lasts Host.TRACK_MS).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    /**
     * The generic array can only be created unchecked, hence the suppression. Each test body runs
     * on the three screens in this order.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Activity>[] SCREENS = new Class[] {Audio473312.class, Audio473313.class, Audio474119.class};

    private Host host;

    @Before
    public void setUp() throws Exception {
        // A new Host per test resets the static singletons and provides a fresh set of services.
        host = new Host();
    }

    @Test
    public void tapOnRowPlaysItAndControlsFollow() {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity a = launch(cls, -1);
            tapRow(a, 1);
            assertPlaying(a, cls, 1);
            // Host.TRACK_MS is 3000 ms, which the formatter shows as 0:03.
            assertEquals("0:03", text(a, R.id.time_total));
            host.advance(2100);
            // Seconds are truncated, so 2100 ms of playback reads 0:02.
            assertEquals(cls.getSimpleName(), "0:02", text(a, R.id.time_current));
            assertEquals(Host.TRACK_MS, seekBar(a).getMax());
            // The bar's scale is the track length in ms, so a progress of 1000 or more means it
            // has moved at least a third of the way.
            assertTrue(seekBar(a).getProgress() >= 1000);
        }
    }

    @Test
    public void playPauseResumeAndMenuStop() {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity a = launch(cls, -1);
            click(a, R.id.play);
            assertEquals(cls.getSimpleName(), AudioService.PlaybackState.Playing, service().getState());
            assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
            host.advance(1000);
            click(a, R.id.pause);
            // Read straight after pausing, for comparison after the screen reopens and after
            // playback resumes.
            int pausedAt = service().getCurrentPosition();
            assertEquals(AudioService.PlaybackState.Paused, service().getState());
            assertButtons(a, false);
            // Paused: the elapsed time blinks, also on the screen opened again, and playback holds its place.
            assertBlinks(a);
            // Launching again gives a new activity bound to the same service, which must still be
            // paused at the same place.
            a = launch(cls, -1);
            assertButtons(a, false);
            assertBlinks(a);
            assertEquals(pausedAt, service().getCurrentPosition());
            click(a, R.id.play);
            // 600 ms of playback is more than the 500 ms past pausedAt that the later check needs.
            host.advance(600);
            assertEquals(AudioService.PlaybackState.Playing, service().getState());
            assertButtons(a, true);
            // Once playing again, the blinking must have stopped with the elapsed time left
            // visible.
            assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
            assertTrue("resumes where it paused", service().getCurrentPosition() >= pausedAt + 500);
            menuStop(a);
            assertEquals(AudioService.PlaybackState.Stopped, service().getState());
            assertButtons(a, false);
            // Stopping resets the position, so both the time and the seek bar read zero.
            assertEquals("0:00", text(a, R.id.time_current));
            assertEquals(0, seekBar(a).getProgress());
        }
    }

    @Test
    public void nextAndPreviousMoveTheService() {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity a = launch(cls, -1);
            tapRow(a, 1);
            click(a, R.id.next);
            assertPlaying(a, cls, 2);
            click(a, R.id.prev);
            assertPlaying(a, cls, 1);
            // Row 1 back to row 0; stepping back past the first row is not exercised.
            click(a, R.id.prev);
            assertPlaying(a, cls, 0);
        }
    }

    /** A screen whose list is not the one playing shows idle controls, and next/previous move only its cursor. */
    @Test
    public void otherListPlayingLeavesIdleControlsAndMovesOnlyTheCursor() {
        for (int i = 0; i < SCREENS.length; i++) {
            // other is the next screen in SCREENS, wrapping at the end: for i = 2 it is
            // SCREENS[0].
            Class<? extends Activity> cls = SCREENS[i], other = SCREENS[(i + 1) % SCREENS.length];
            Activity o = launch(other, -1);
            tapRow(o, 0);
            Activity a = launch(cls, -1);
            assertButtons(a, false);
            assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
            assertEquals("0:00", text(a, R.id.time_current));
            assertEquals("0:00", text(a, R.id.time_total));
            assertFalse(seekBar(a).isEnabled());
            // The first next only places the cursor, whose starting row isn't checked. The moves
            // after it are checked relative to at.
            click(a, R.id.next);
            int at = cursor(a), rows = ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount();
            click(a, R.id.next);
            // Wraps past the last row: with rows = 5 and at = 4, the cursor goes to 0.
            assertEquals(cls.getSimpleName(), (at + 1) % rows, cursor(a));
            click(a, R.id.prev);
            assertEquals(at, cursor(a));
            // The service keeps the other screen's list at row 0 and keeps playing, untouched by
            // this screen's buttons.
            assertTrue(service().getPlaylist().id.startsWith(other.getSimpleName()));
            assertEquals(0, service().getPlaylist().getCurrentIndex());
            assertEquals(AudioService.PlaybackState.Playing, service().getState());
            // The screen of the list that plays shows its track when it opens again.
            Activity again = launch(other, -1);
            assertPlaying(again, other, 0);
            // Stopped so the next pass starts with nothing playing.
            menuStop(again);
        }
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity a = launch(cls, -1);
            tapRow(a, 1);
            SeekBar bar = seekBar(a);
            // A real layout gives the seek bar a width for the touch x coordinates.
            layout(a);
            // The usable track excludes the bar's padding, so each x below is left plus a fraction
            // of width.
            int left = bar.getPaddingLeft(), width = bar.getWidth() - left - bar.getPaddingRight();
            // Press at a tenth of the track, drag to the middle and release there, so the drag
            // ends at the middle.
            touch(bar, MotionEvent.ACTION_DOWN, left + width / 10f);
            touch(bar, MotionEvent.ACTION_MOVE, left + width / 2f);
            touch(bar, MotionEvent.ACTION_UP, left + width / 2f);
            host.settle();
            // The middle of a 3000 ms track is 1500 ms, checked to within TRACK_MS / 20 = 150 ms.
            assertEquals(cls.getSimpleName(), Host.TRACK_MS / 2, service().getCurrentPosition(), Host.TRACK_MS / 20);
            // 1500 ms truncates to 0:01.
            assertEquals("0:01", text(a, R.id.time_current));
        }
    }

    @Test
    public void endOfTrackMovesOnByRepeatMode() {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity a = launch(cls, -1);
            int last = ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
            // OFF: on to the next track, and stop after the last.
            tapRow(a, last - 1);
            // TRACK_MS + 200 runs past the track's end, so completion has happened and the service
            // has moved on.
            host.advance(Host.TRACK_MS + 200);
            assertPlaying(a, cls, last);
            // With repeat OFF, finishing the last row stops playback instead of wrapping.
            host.advance(Host.TRACK_MS + 200);
            assertEquals(cls.getSimpleName(), AudioService.PlaybackState.Stopped, service().getState());
            assertButtons(a, false);
            // ONE_TRACK: the same track again.
            click(a, R.id.indicator_repeat);
            tapRow(a, last);
            host.advance(Host.TRACK_MS + 200);
            assertPlaying(a, cls, last);
            // Under a second in means the same track started over rather than carrying on.
            assertTrue(service().getCurrentPosition() < 1000);
            // ALL_TRACKS: from the last back to the first.
            click(a, R.id.indicator_repeat);
            // The repeated track is already under way, less than 1000 ms in, so TRACK_MS more
            // reaches its end, and ALL_TRACKS wraps to row 0.
            host.advance(Host.TRACK_MS);
            assertPlaying(a, cls, 0);
            menuStop(a);
            click(a, R.id.indicator_repeat); // back to OFF: the modes are shared by the screens
        }
    }

    @Test
    public void autoPlayTrackExtraPlaysThatRow() {
        for (Class<? extends Activity> cls : SCREENS) {
            // An AutoPlayTrack extra of 2 makes the screen start row 2 on opening, without a tap.
            Activity a = launch(cls, 2);
            assertPlaying(a, cls, 2);
            menuStop(a);
        }
    }

    /** The live stream has no length and counts as streaming; a packaged track has its length. */
    @Test
    public void liveStreamHasNoDurationAndIsStreaming() {
        Activity a = launch(Audio474119.class, -1);
        tapRow(a, 0);
        host.advance(1000);
        assertTrue(service().isStreaming());
        // getDuration gives -1 for the stream, and the screen then shows 0:00 as the total.
        assertEquals(-1, service().getDuration());
        assertEquals("0:00", text(a, R.id.time_total));
        // Switching to a packaged row clears streaming and brings back the track length.
        tapRow(a, 1);
        host.advance(1000);
        assertFalse(service().isStreaming());
        assertEquals(Host.TRACK_MS, service().getDuration());
    }

    @Test
    public void timeFormatterBoundaries() {
        // Minutes and seconds are taken from ms by truncating: 999 ms is 0:00 and 59999 is 0:59.
        // Minutes are never folded into hours, so 3661000 ms (61 min 1 s) is 61:01.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("61:01", TimeFormatter.format(3661000));
    }

    private Activity launch(Class<? extends Activity> cls, int autoPlayTrack) {
        Intent intent = new Intent(host.app, cls);
        // A negative value means no extra, so the screen opens without autoplay.
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        // setup() takes the activity through create, start, post-create, resume and visible.
        // settle then lets its binding and any service it started finish.
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        host.settle();
        return a;
    }

    private AudioService service() {
        // The same instance Host binds for the screens, so assertions see their service.
        return host.service(AudioService.class, null);
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    private static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        // An exact 1080 by 1920 measure makes the RecyclerView create rows and gives views widths
        // without a real window.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static View row(Activity a, int position) {
        layout(a);
        RecyclerView list = a.findViewById(R.id.recycler);
        // Only rows laid out within the 1920 px height have a view holder. Asking for an
        // off-screen row gives null here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(Activity a, int position) {
        row(a, position).performClick();
        host.settle();
    }

    private void menuStop(Activity a) {
        shadowOf(a).clickMenuItem(R.id.stop);
        host.settle();
    }

    /** The row shown as the list's current one (bold title), -1 for none. */
    private static int cursor(Activity a) {
        int rows = ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount();
        for (int i = 0; i < rows; i++) {
            Typeface face = ((TextView) row(a, i).findViewById(R.id.row_title)).getTypeface();
            // The style is masked so bold italic still counts as bold. A null typeface counts as
            // not bold.
            if (face != null && (face.getStyle() & Typeface.BOLD) != 0) {
                return i;
            }
        }
        return -1;
    }

    private static void touch(View v, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Events go to the view's vertical middle, with down time and event time both set to now.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        // Returned to MotionEvent's pool once dispatched.
        e.recycle();
    }

    private void assertPlaying(Activity a, Class<? extends Activity> cls, int index) {
        AudioService s = service();
        String name = cls.getSimpleName();
        assertEquals(name, AudioService.PlaybackState.Playing, s.getState());
        assertTrue(name, s.getPlaylist().id.startsWith(name));
        assertEquals(name, index, s.getPlaylist().getCurrentIndex());
        assertEquals(name, text(row(a, index), R.id.row_title), text(a, R.id.track_title));
        assertButtons(a, true);
        assertTrue(seekBar(a).isEnabled());
    }

    private void assertBlinks(Activity a) {
        View time = a.findViewById(R.id.time_current);
        int before = time.getVisibility();
        for (int i = 0; i < 3; i++) {
            host.advance(500);
            // Arguments are evaluated left to right, so the old visibility is compared with the
            // new one and before is then updated. Each 500 ms step must therefore toggle it, three
            // times in a row.
            assertNotEquals(a.getClass().getSimpleName() + " blink", before, before = time.getVisibility());
        }
    }

    private static void assertButtons(Activity a, boolean playing) {
        // Exactly one of play and pause is visible, and the hidden one is GONE, not INVISIBLE.
        assertEquals(playing ? View.GONE : View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, a.findViewById(R.id.pause).getVisibility());
    }

    private static SeekBar seekBar(Activity a) {
        return a.findViewById(R.id.seekbar);
    }

    private static String text(Activity a, int id) {
        // Searches from the window's decor view, so text in the toolbar is found as well as in the
        // content.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // String.valueOf turns the CharSequence into a String, and null text into "null".
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
