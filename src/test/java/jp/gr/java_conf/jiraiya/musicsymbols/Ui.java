/*
 * Helpers that every test uses to act on the screen. Each action ends in idle, so work posted to
 * the main looper has run before a test asserts. rows reads the adapter rather than child views,
 * so it counts rows that are off screen too.
 */
package jp.gr.java_conf.jiraiya.musicsymbols;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.ActionMenuView;

import org.robolectric.RuntimeEnvironment;

import app.dictionary.DictionaryItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Drives the app as a person does: the action bar's menu, the search field, keys and the list. */
final class Ui {
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree for the first ActionMenuView. It returns null when there
     * is none, and openMenu then throws.
     */
    static ActionMenuView menuView(View view) {
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = menuView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the action bar's overflow button, which prepares the menu again, and returns the menu. */
    static Menu openMenu(Activity activity) {
        ActionMenuView bar = menuView(activity.getWindow().getDecorView());
        // Closes any overflow popup left open by an earlier call before the next tap. The click
        // goes to the bar's last child, taken to be the overflow button.
        bar.hideOverflowMenu();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        idle();
        return bar.getMenu();
    }

    static void choose(Menu menu, int id) {
        // performIdentifierAction runs the item as if tapped, reaching the activity's item handler
        // or opening its submenu.
        menu.performIdentifierAction(id, 0);
        idle();
    }

    static void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.searchText)).setText(text);
        idle();
    }

    static boolean key(Activity activity, int keyCode) {
        // Both down and up are sent because Activity acts on back only at key up. The result is
        // whether the down event was handled.
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
        return handled;
    }

    /** The names of the rows that the list shows. */
    static List<String> rows(Activity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.termList)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((DictionaryItem) adapter.getItem(i)).name);
        }
        return names;
    }

    /** Writes a dictionary folder holding dictionary.xml and a copy of the whole-note image. */
    static Uri dictionaryFolder(String xml) throws Exception {
        // The whole-note image is copied from a path relative to the working directory, so tests
        // must run from the project root.
        File folder = Files.createTempDirectory("dictionary").toFile();
        Files.write(new File(folder, "dictionary.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        new File(folder, "img").mkdir();
        Files.copy(Paths.get("src/main/assets/notes/whole.png"), new File(folder, "img/whole.png").toPath());
        return Uri.fromFile(folder);
    }

    /** Points the app at a dictionary folder, as a custom dictionary does, before it starts. */
    static void useDictionary(String xml) throws Exception {
        ((ExApplication) RuntimeEnvironment.getApplication()).contentUri = dictionaryFolder(xml);
    }
}
