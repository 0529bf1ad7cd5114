/*
 * Drives each of the three screens in Robolectric and checks what the user sees. That covers the
 * toolbar title, the control bar's shuffle and repeat indicators, the options menu choices after a
 * restart, the row context menu, the current row's icon and AspectRatioImageView's sizing. Helpers
 * open a screen and call host.settle(), lay out the RecyclerView at 1080x1920 so that row view
 * holders exist, and compare tints and drawables by identity rather than by pixels. Tests loop
 * over SCREENS, with TITLES kept in the same order, and put the screen's name in assertion
 * messages so a failure shows which screen broke.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens' toolbar, control bar indicators, options menu, row context menu and row icons
 * (AndromoActivity, PlaylistAdapter, ThemeUtils, AspectRatioImageView), driven on each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenUiTest {
    /**
     * SCREENS and TITLES are read with the same index, so their orders must match.
     */
    private static final List<Class<? extends AppCompatActivity>> SCREENS =
            Arrays.asList(Audio473312.class, Audio473313.class, Audio474119.class);
    private static final int[] TITLES = {R.string.Audio473312_activity_title,
            R.string.Audio473313_activity_title, R.string.Audio474119_activity_title};

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private ActivityController<? extends AppCompatActivity> open(Class<? extends AppCompatActivity> screen) {
        // The intent names the screen itself as its component, as a launch from inside the app
        // would.
        ActivityController<? extends AppCompatActivity> controller =
                Robolectric.buildActivity(screen, new Intent(host.app, screen)).setup();
        host.settle();
        return controller;
    }

    /**
     * The list is measured and laid out by hand because findViewHolderForAdapterPosition gives
     * null for rows that are not bound. The position must fit in 1920 px, or the .itemView call
     * throws.
     */
    private static View row(AppCompatActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Menu optionsMenu(AppCompatActivity activity) {
        // The options menu is read from the toolbar, where the menu items are looked up and
        // performed.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** An indicator is lit when it takes the full tint of the play button, dimmed otherwise. */
    private static boolean lit(AppCompatActivity activity, int indicator) {
        // Filters are compared with equals, so a lit indicator needs the same filter as the play
        // button, not just a similar colour.
        ColorFilter full = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
        return full.equals(((ImageView) activity.findViewById(indicator)).getColorFilter());
    }

    /** Same resource: a tinted (mutated) bitmap keeps its Bitmap, other drawables their shared state. */
    private static boolean shows(ImageView view, int drawableRes) {
        Drawable shown = view.getDrawable();
        Drawable wanted = view.getContext().getDrawable(drawableRes);
        // Drawables are compared by identity, never by pixels, so a different resource with equal
        // content still counts as different.
        return shown instanceof BitmapDrawable && wanted instanceof BitmapDrawable
                ? ((BitmapDrawable) shown).getBitmap() == ((BitmapDrawable) wanted).getBitmap()
                : shown.getConstantState() == wanted.getConstantState();
    }

    /**
     * Checks the toast left by the click, so every click must produce its own toast text.
     */
    private void click(AppCompatActivity activity, int id, int toastRes) {
        activity.findViewById(id).performClick();
        host.settle();
        assertEquals(activity.getString(toastRes), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toolbarShowsTheScreenTitle() {
        for (int i = 0; i < SCREENS.size(); i++) {
            AppCompatActivity activity = open(SCREENS.get(i)).get();
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            assertEquals(activity.getString(TITLES[i]), String.valueOf(toolbar.getTitle()));
            // No parent screen is an activity of this app, so no Up arrow.
            assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    @Test
    public void controlBarTogglesShuffleAndCyclesRepeat() {
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            AppCompatActivity a = open(screen).get();
            // Shuffle starts off on a newly opened screen.
            assertFalse(screen.getSimpleName(), lit(a, R.id.indicator_shuffle));
            click(a, R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
            assertTrue(screen.getSimpleName(), lit(a, R.id.indicator_shuffle));
            click(a, R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
            assertFalse(lit(a, R.id.indicator_shuffle));

            assertFalse(lit(a, R.id.indicator_repeat));
            // Repeat cycles off, single, all and back to off, each step with its own toast. Single
            // and all are both lit and differ only by icon, so the drawable is checked as well.
            click(a, R.id.indicator_repeat, R.string.repeating_current_song);
            assertTrue(lit(a, R.id.indicator_repeat));
            assertTrue(screen.getSimpleName(), shows((ImageView) a.findViewById(R.id.indicator_repeat), R.drawable.ic_repeat_one_black_24dp));
            click(a, R.id.indicator_repeat, R.string.repeating_all_songs);
            assertTrue(lit(a, R.id.indicator_repeat));
            assertTrue(shows((ImageView) a.findViewById(R.id.indicator_repeat), R.drawable.ic_repeat_black_24dp));
            click(a, R.id.indicator_repeat, R.string.repeat_is_off);
            assertFalse(lit(a, R.id.indicator_repeat));
        }
    }

    @Test
    public void menuChoiceOfShuffleAndRepeatIsCheckedAndKeptAcrossRestart() {
        // Each screen gets a different pair of shuffle and repeat choices; for example, the second
        // screen picks shuffle off and repeat single.
        int[][] choices = {{R.id.shuffle_mode_on, R.id.repeat_mode_all}, {R.id.shuffle_mode_off, R.id.repeat_mode_single},
                {R.id.shuffle_mode_on, R.id.repeat_mode_off}};
        for (int i = 0; i < SCREENS.size(); i++) {
            String name = SCREENS.get(i).getSimpleName();
            ActivityController<? extends AppCompatActivity> first = open(SCREENS.get(i));
            for (int id : choices[i]) {
                optionsMenu(first.get()).performIdentifierAction(id, 0);
            }
            host.settle();
            // The first activity is fully destroyed before the second opens, so the choices can
            // only come back from what was stored.
            first.pause().stop().destroy();
            host.settle();

            AppCompatActivity again = open(SCREENS.get(i)).get();
            Menu menu = optionsMenu(again);
            // All five items are checked: the two chosen ones must be checked and the other three
            // must not.
            for (int id : new int[] {R.id.shuffle_mode_on, R.id.shuffle_mode_off, R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all}) {
                MenuItem item = menu.findItem(id);
                boolean chosen = id == choices[i][0] || id == choices[i][1];
                assertEquals(name + " " + item.getTitle(), chosen, item.isChecked());
            }
            // The indicators must agree with the restored choice: repeat is lit for single or all,
            // and dark only for off.
            assertEquals(name, choices[i][0] == R.id.shuffle_mode_on, lit(again, R.id.indicator_shuffle));
            assertEquals(name, choices[i][1] != R.id.repeat_mode_off, lit(again, R.id.indicator_repeat));
        }
    }

    /** Long-presses a row and returns the context menu dialog's title followed by its entries. */
    private List<String> longPress(AppCompatActivity activity, int position) {
        // performLongClick returns true only if a listener handled the press.
        assertTrue(row(activity, position).performLongClick());
        host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> shown = new ArrayList<>();
        // The dialog title comes first in the list, followed by each entry's title in adapter
        // order.
        shown.add(String.valueOf(shadowOf(dialog).getTitle()));
        ListAdapter entries = dialog.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            shown.add(String.valueOf(((MenuItem) entries.getItem(i)).getTitle()));
        }
        // The dialog is dismissed so the next long press reads its own dialog as the latest one.
        dialog.dismiss();
        return shown;
    }

    @Test
    public void longPressOnARowOpensItsContextMenu() {
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Row 0: an asset, a podcast episode (a remote file, so it can be downloaded), a live stream.
        int[][] extras = {{}, {R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download}, {}};
        for (int i = 0; i < SCREENS.size(); i++) {
            AppCompatActivity a = open(SCREENS.get(i)).get();
            String title = String.valueOf(((TextView) row(a, 0).findViewById(R.id.row_title)).getText());
            assertFalse(title.isEmpty());
            List<String> expected = new ArrayList<>(Arrays.asList(title, a.getString(R.string.audio_context_menu_track_info),
                    a.getString(R.string.audio_context_menu_ringtone), a.getString(R.string.audio_context_menu_notification_sound),
                    a.getString(R.string.audio_context_menu_alarm_sound)));
            for (int extra : extras[i]) {
                expected.add(a.getString(extra));
            }
            expected.add(a.getString(R.string.audio_context_menu_play));
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            assertEquals(SCREENS.get(i).getSimpleName(), expected, longPress(a, 0));
            // Without a phone the ringtone entry is left out.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            // remove drops the first matching string, the ringtone entry, and leaves the order of
            // the rest unchanged.
            expected.remove(a.getString(R.string.audio_context_menu_ringtone));
            assertEquals(SCREENS.get(i).getSimpleName(), expected, longPress(a, 0));
        }
    }

    @Test
    public void goToCurrentTrackToasts() {
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            AppCompatActivity a = open(screen).get();
            // performIdentifierAction returns true when the item is handled. Nothing has been
            // played yet, so the screen shows a toast saying there is no current track.
            assertTrue(optionsMenu(a).performIdentifierAction(R.id.goto_current_track, 0));
            assertEquals(screen.getSimpleName(), a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void currentRowIconShowsThePlayState() {
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            String name = screen.getSimpleName();
            ActivityController<? extends AppCompatActivity> controller = open(screen);
            AppCompatActivity a = controller.get();
            // Clicking row 1 is the play request, and host.advance(200) runs before the icons are
            // read.
            row(a, 1).performClick();
            host.advance(200);
            assertTrue(name, shows((ImageView) row(a, 1).findViewById(R.id.row_icon), R.drawable.ic_play));
            // Row 0 was never played, so it keeps the plain track icon while row 1 shows play.
            assertTrue(name, shows((ImageView) row(a, 0).findViewById(R.id.row_icon), R.drawable.ic_track));
            a.findViewById(R.id.pause).performClick();
            host.settle();
            assertTrue(name, shows((ImageView) row(a, 1).findViewById(R.id.row_icon), R.drawable.ic_pause));
            // Stop from the options menu puts the plain track icon back on row 1, the same icon as
            // a row never played.
            optionsMenu(a).performIdentifierAction(R.id.stop, 0);
            host.settle();
            assertTrue(name, shows((ImageView) row(a, 1).findViewById(R.id.row_icon), R.drawable.ic_track));
            // Each screen is destroyed before the next one opens.
            controller.pause().stop().destroy();
            host.settle();
        }
    }

    /** Measures an AspectRatioImageView made from XML attributes, inside an ancestor of 400x1000. */
    private static int[] measure(String fit, String widthRatio, String heightRatio, int drawableW, int drawableH,
                                 int widthSpec, int heightSpec) {
        // A bare Activity supplies a themed context for building the view.
        Context context = Robolectric.buildActivity(android.app.Activity.class).get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit)
                .addAttribute(R.attr.parentViewId, "@id/row")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .build();
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.row);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        parent.addView(view);
        // 10 px of padding on each side adds 20 across each axis, and every expected size includes
        // it.
        view.setPadding(10, 10, 10, 10);
        ShapeDrawable drawable = new ShapeDrawable();
        // A ShapeDrawable reports the intrinsic size set here, so -1 stands for a drawable with no
        // intrinsic size.
        drawable.setIntrinsicWidth(drawableW);
        drawable.setIntrinsicHeight(drawableH);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableWithinTheAncestorCap() {
        // Worked numbers for the first two cases: fitWidth gives 200 - 20 = 180 wide, 180 x
        // 300/400 = 135 high, plus 20 = 155; fitHeight gives 170 - 20 = 150 high, 150 x 400/300 =
        // 200 wide, plus 20 = 220.
        int exactly500 = MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY);
        // AT_MOST 1000 leaves the free axis open up to 1000, so the drawable's ratio decides it.
        // In the height-cap case the width cap is 400 x 1.5 - 20 = 580, above the 480 offered, so
        // only the 280 height binds and the square drawable gives 280 + 20 = 300 on both axes.
        int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // fitWidth: height follows the width (200 - 20 padding, 4:3) plus padding.
        assertEquals("[200, 155]", Arrays.toString(measure("width", "1", "1", 400, 300,
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), atMost1000)));
        // fitHeight: width follows the height the same way.
        assertEquals("[220, 170]", Arrays.toString(measure("height", "1", "1", 400, 300,
                atMost1000, MeasureSpec.makeMeasureSpec(170, MeasureSpec.EXACTLY))));
        // Both: the largest uncropped size, 300x200 space and a square drawable give 200x200 plus padding.
        assertEquals("[220, 220]", Arrays.toString(measure("width|height", "1", "1", 100, 100,
                MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(220, MeasureSpec.EXACTLY))));
        // Ancestor cap: width 400 x 0.5 - 20 = 180 wins over the 480 offered; height 1000 x 0.9 - 20 does not bind.
        assertEquals("[200, 200]", Arrays.toString(measure("width|height", "0.5", "0.9", 100, 100, exactly500, exactly500)));
        // Height cap: 1000 x 0.3 - 20 = 280.
        assertEquals("[300, 300]", Arrays.toString(measure("width|height", "1.5", "0.3", 100, 100, exactly500, exactly500)));
        // No drawable size (-1): the normal measure.
        assertEquals("[500, 500]", Arrays.toString(measure("width|height", "0.5", "0.9", -1, -1, exactly500, exactly500)));
    }
}
