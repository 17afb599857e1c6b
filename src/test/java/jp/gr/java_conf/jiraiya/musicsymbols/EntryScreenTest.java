/*
 * Drives the entry screen under Robolectric. A tap on a list row starts DetailActivity for a
 * result, and because Robolectric never launches it, each test builds that activity from the
 * captured intent. The tests then step through entries with keys and flings, return with back, or
 * check the wide two-pane layout, recreation and dimension parsing. The entry view sits in a
 * ViewFlipper, so page and shown read from its current child. Tests with their own dictionary call
 * Ui.useDictionary before any activity is set up.
 */
package jp.gr.java_conf.jiraiya.musicsymbols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class EntryScreenTest {
    /**
     * Clicks a row and takes what that click started for a result off the shadow's queue, checking
     * request code 1 and the DetailActivity target. Tests pass the returned intent to
     * buildActivity and later to receiveResult.
     */
    static Intent tapRow(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.termList);
        // A null view and id 0 work only while the click handler needs nothing but the position.
        list.performItemClick(null, position, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(DetailActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /**
     * Lookups start at the flipper's current child rather than the activity, since its other pages
     * can hold views with the same ids.
     */
    static View page(Activity activity) {
        return ((ViewFlipper) activity.findViewById(R.id.viewflipper)).getCurrentView();
    }

    static String shown(Activity activity, int id) {
        return ((TextView) page(activity).findViewById(id)).getText().toString();
    }

    /**
     * Sends down, move and up at y 100, 10 ms apart, with the move at the midpoint: 50 to 250
     * gives x 50, 150, 250, a 200-pixel swipe right in 20 ms. The Function lets a test aim it at a
     * view's dispatchTouchEvent or the activity's onTouchEvent, and the idle lets the page change
     * finish.
     */
    static void fling(Function<MotionEvent, Boolean> target, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        target.apply(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        target.apply(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        target.apply(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
        Ui.idle();
    }

    @Test
    public void tapOpensTheEntryWithInlineImages() throws Exception {
        Ui.useDictionary("<dictionary name='D' author='A'><category name='Notes' path='img'>"
            + "<item name='Whole note' name_alt='semibreve' symbol='whole.png'>Two <img src='whole.png' height='24px'/> halves<img src='none.png'/></item>"
            + "</category></dictionary>");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent intent = tapRow(main, 0);
        assertEquals(0, intent.getIntExtra("detail_index", -1));
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, page(detail).findViewById(R.id.symbol1).getVisibility());
        assertEquals("Notes", shown(detail, R.id.category));
        assertEquals("Whole note", shown(detail, R.id.name));
        assertEquals("semibreve", shown(detail, R.id.name_alt));
        Spanned description = (Spanned) ((TextView) page(detail).findViewById(R.id.description)).getText();
        // Each img becomes one '.', so in 'Two . halves.' the first sits at index 4 and the second
        // at 12, the ranges queried below.
        assertEquals("Two . halves.", description.toString());
        ImageSpan[] images = description.getSpans(4, 5, ImageSpan.class);
        assertEquals(24, images[0].getDrawable().getIntrinsicHeight());
        // none.png does not exist, and its placeholder gets an AbsoluteSizeSpan of size 0.
        assertEquals(0, description.getSpans(12, 13, AbsoluteSizeSpan.class)[0].getSize());
    }

    @Test
    public void keysAndFlingsStepThroughVisibleEntries() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Ui.type(main, "ly");
        // Row 2 is counted in the list as filtered by 'ly', where it is Allegro; one step right
        // from it shows Forte.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, tapRow(main, 2)).setup().get();
        DetailFragment fragment = (DetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.detailcontainer);
        assertEquals("Allegro", shown(detail, R.id.name));
        Ui.key(detail, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Forte", shown(detail, R.id.name));
        TextView term = page(detail).findViewById(R.id.terminology1);
        assertEquals(" f", term.getText().toString());
        assertEquals(Typeface.BOLD_ITALIC, term.getTypeface().getStyle());
        // assertSame holds only if stepping forward installs the fragment's own inAnimRightToLeft
        // object.
        assertSame(fragment.inAnimRightToLeft, ((ViewFlipper) detail.findViewById(R.id.viewflipper)).getInAnimation());
        // A finger moving right, 50 to 250, steps back, and moving left steps forward: the reverse
        // of the arrow key pointing the same way.
        fling(page(detail)::dispatchTouchEvent, 50, 250);
        assertEquals("Allegro", shown(detail, R.id.name));
        fling(page(detail)::dispatchTouchEvent, 250, 50);
        assertEquals("Forte", shown(detail, R.id.name));
        Ui.key(detail, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Allegro", shown(detail, R.id.name));
        assertSame(fragment.inAnimLeftToRight, ((ViewFlipper) detail.findViewById(R.id.viewflipper)).getInAnimation());
    }

    @Test
    public void backReturnsTheEntryAndTheListScrollsToIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Intent intent = tapRow(main, 5);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        Ui.key(detail, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Back must be consumed, finish the screen and return the index now shown: 6, one step
        // right from 5.
        assertTrue(Ui.key(detail, KeyEvent.KEYCODE_BACK));
        assertTrue(detail.isFinishing());
        Intent result = shadowOf(detail).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(6, result.getIntExtra("detail_index", -1));
        // The result arrives between pause and resume, the order in which Android calls
        // onActivityResult before onResume.
        controller.pause();
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result);
        controller.resume();
        Ui.idle();
        assertEquals(6, main.getIntent().getIntExtra("list_index", -1));
        assertEquals(6, ((ListView) main.findViewById(R.id.termList)).getLastVisiblePosition());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void twoPanes() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = main.findViewById(R.id.termList);
        assertEquals("Whole note", shown(main, R.id.name));
        list.performItemClick(null, 4, 0);
        Ui.idle();
        // In two panes a tap shows the entry in place, so no activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Piano", shown(main, R.id.name));
        // Keys and flings go to MainActivity itself here. Two steps from Piano at 4 reach Andante
        // at 6, and the list scrolls so row 6 is the last visible one.
        Ui.key(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        Ui.key(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Andante", shown(main, R.id.name));
        assertEquals(6, list.getLastVisiblePosition());
        fling(main::onTouchEvent, 50, 250);
        assertEquals("Allegro", shown(main, R.id.name));
        Ui.type(main, "note");
        assertEquals("Whole note", shown(main, R.id.name));
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void twoPanesWithAnEmptyDictionary() throws Exception {
        Ui.useDictionary("<dictionary name='Empty'/>");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Ui.type(main, "note");
        assertEquals(0, Ui.rows(main).size());
    }

    @Test
    public void recreationKeepsDictionaryListPositionAndEntry() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.termList);
        // Scrolls so the first visible row is past 0. Recreation must keep that row on screen and
        // hand over the same dictionary object.
        list.setSelection(3);
        Ui.idle();
        int top = list.getFirstVisiblePosition();
        assertTrue(top > 0);
        Object dictionary = controller.get().dictionary;
        controller.recreate();
        Ui.idle();
        assertSame(dictionary, controller.get().dictionary);
        list = controller.get().findViewById(R.id.termList);
        assertTrue(list.getFirstVisiblePosition() <= top && top <= list.getLastVisiblePosition());

        // Row 2 unfiltered is Dotted half note, and one step right shows Forte. After recreation
        // the screen must still show Forte, not the entry its intent named.
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class, tapRow(controller.get(), 2)).setup();
        Ui.key(detail.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
        detail.recreate();
        Ui.idle();
        assertEquals("Forte", shown(detail.get(), R.id.name));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void parseDimensionUnits() {
        // xhdpi means density 2 and the font scale is 1.5, so 30 px, 30 dp and 30 sp are 30, 60
        // and 90 pixels. The expected 0.25, 0.5 and 0.75 keep that 1 : 2 : 3 ratio.
        RuntimeEnvironment.setFontScale(1.5f);
        Robolectric.setupActivity(MainActivity.class);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
        DetailFragment fragment = (DetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.detailcontainer);
        // A bare number reads as px, blanks around number and unit are ignored, and 'em' or null
        // give 0.
        String[] sizes = { "30", " 30 px ", "30dp", "30sp", "50%", "2em", null };
        float[] factors = { 0.25f, 0.25f, 0.5f, 0.75f, 0.75f, 0f, 0f };
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(sizes[i], factors[i], fragment.parseDimension(sizes[i], 60), 0.001f);
        }
    }
}
