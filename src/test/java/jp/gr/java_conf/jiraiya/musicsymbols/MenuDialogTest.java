/*
 * Tests the about dialog and the hidden custom-dictionary item. The about dialog shows app and
 * dictionary facts and closes on its positive button. The custom item stays hidden after a short
 * sequence of menu openings and about dialogs but appears after a longer one. It then starts a
 * file picker with request code 2 and loads the chosen dictionary file, images included.
 */
package jp.gr.java_conf.jiraiya.musicsymbols;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuDialogTest {
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Shows the about dialog and dismisses it at once, so later menu steps run with no dialog
     * open.
     */
    static void about(Activity activity) {
        Ui.choose(Ui.openMenu(activity), R.id.action_appinfo);
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void aboutShowsAppAndDictionary() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Ui.choose(Ui.openMenu(activity), R.id.action_appinfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Music Symbols 1.0", text(dialog, R.id.application_version));
        assertTrue(text(dialog, R.id.appinfo_privacy_policy).startsWith("Privacy policy"));
        assertEquals("Music Symbols", text(dialog, R.id.name));
        assertEquals("The Music Symbols developers", text(dialog, R.id.author));
        // Seven entries in three categories: the bundled dictionary that ListScreenTest lists.
        assertEquals("7", text(dialog, R.id.termnum));
        assertEquals("3", text(dialog, R.id.categorynum));
        // The idle lets the dismissal take effect before isShowing is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void hiddenItemLoadsACustomDictionary() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Two menu openings and an about dialog leave the custom item hidden. After choosing the
        // categories item, four more openings and another about dialog, it shows. The test fixes
        // this exact sequence, so changing how the activity counts these steps means changing it
        // here too.
        Ui.openMenu(activity);
        Ui.openMenu(activity);
        about(activity);
        Menu menu = Ui.openMenu(activity);
        assertFalse(menu.findItem(R.id.action_custom).isVisible());
        Ui.choose(menu, R.id.action_categories);
        for (int i = 0; i < 4; i++) {
            Ui.openMenu(activity);
        }
        about(activity);
        menu = Ui.openMenu(activity);
        assertTrue(menu.findItem(R.id.action_custom).isVisible());
        Ui.choose(menu, R.id.action_custom);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        // The folder is written with dictionary.xml, and the file is then renamed to 'my
        // dictionary.xml'. Loading must accept another file name, one with a space, and still find
        // img/whole.png beside it.
        Uri folder = Ui.dictionaryFolder("<dictionary name='Mine' author='Me'><category name='Clefs' path='img'>"
            + "<item name='Treble clef' symbol='whole.png'/><item name='Bass clef' terminology='F'/>"
            + "</category></dictionary>");
        File file = new File(folder.getPath(), "my dictionary.xml");
        new File(folder.getPath(), "dictionary.xml").renameTo(file);
        Intent picked = new Intent().setData(Uri.fromFile(file));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        Ui.idle();
        activity = controller.get();
        assertEquals(asList("Treble clef", "Bass clef"), Ui.rows(activity));
        ListView list = activity.findViewById(R.id.termList);
        // The symbol image comes from the picked folder, both in the list row and in the detail
        // screen opened from it.
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.symbol1)).getDrawable());
        list.performItemClick(null, 0, 0);
        Intent entry = shadowOf(activity).getNextStartedActivity();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, entry).setup().get();
        assertNotNull(((ImageView) EntryScreenTest.page(detail).findViewById(R.id.symbol1)).getDrawable());
    }
}
