/*
 * Checks the list screen and the dictionary model under it. The activity tests start from the
 * bundled dictionary, whose rows in start order are ALL, and drive search, back, the category
 * submenu and sorting through Ui. parserRules loads its own XML through Ui.useDictionary and reads
 * the parsed DictionaryItem fields. entryListRules builds an EntryList by hand to test filtering,
 * section hiding, position mapping and the comparator without any activity.
 */
package jp.gr.java_conf.jiraiya.musicsymbols;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.Menu;
import android.view.KeyEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.dictionary.DictionaryItem;
import app.dictionary.EntryList;
import app.dictionary.SymbolReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    static final List<String> ALL = asList("Whole note", "Half note", "Dotted half note", "Forte", "Piano", "Allegro", "Andante");

    @Test
    public void startShowsTheDictionary() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(ALL, Ui.rows(activity));
        ListView list = activity.findViewById(R.id.termList);
        // getChildAt counts laid-out children, so child 0 is the first row on screen, here Whole
        // note since the list starts at the top.
        View imageRow = list.getChildAt(0);
        assertEquals(View.VISIBLE, imageRow.findViewById(R.id.symbol1).getVisibility());
        assertEquals(View.GONE, imageRow.findViewById(R.id.terminology1).getVisibility());
        TextView term = list.getChildAt(3).findViewById(R.id.terminology1);
        assertEquals(" f", term.getText().toString());
        assertEquals(Typeface.BOLD_ITALIC, term.getTypeface().getStyle());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageThatDoesNotDecodeIsSkipped() throws Exception {
        // Native graphics make images really decode. The leading slash points symbol0 at the
        // folder's dictionary.xml, a file that exists but is not an image, so the second image
        // slot must then be gone rather than empty.
        Ui.useDictionary("<dictionary><category name='Clefs' path='img'>"
            + "<item name='Treble clef' symbol='whole.png' symbol0='/dictionary.xml'/></category></dictionary>");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View row = ((ListView) activity.findViewById(R.id.termList)).getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.symbol1).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.symbol2).getVisibility());
    }

    @Test
    public void searchFiltersAndBackClearsIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Upper-case 'PIAN' still finds Piano. The first back only clears the search, and only the
        // second finishes the activity.
        Ui.type(activity, "PIAN");
        assertEquals(asList("Piano"), Ui.rows(activity));
        assertTrue(Ui.key(activity, KeyEvent.KEYCODE_BACK));
        assertEquals("", ((EditText) activity.findViewById(R.id.searchText)).getText().toString());
        assertEquals(ALL, Ui.rows(activity));
        assertFalse(activity.isFinishing());
        Ui.key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void categoriesHideAndShowEntries() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Menu menu = Ui.openMenu(activity);
        // Choosing the item opens its submenu of categories, where item id 1 is Dynamics;
        // unticking it hides Forte and Piano.
        Ui.choose(menu, R.id.action_categories);
        SubMenu categories = menu.findItem(R.id.action_categories).getSubMenu();
        assertEquals("Dynamics", categories.findItem(1).getTitle().toString());
        assertTrue(categories.findItem(1).isChecked());
        Ui.choose(categories, 1);
        assertEquals(asList("Whole note", "Half note", "Dotted half note", "Allegro", "Andante"), Ui.rows(activity));

        // The SubMenu fetched earlier is read after reopening, so ticks are updated on the
        // existing items. With one category off, the all item is unticked too. Choosing all ticks
        // every category, choosing it again clears them all, and then ticking Dynamics alone
        // leaves only its two rows.
        Ui.choose(Ui.openMenu(activity), R.id.action_categories);
        assertFalse(categories.findItem(1).isChecked());
        assertFalse(categories.findItem(R.id.action_category_all).isChecked());
        Ui.choose(categories, R.id.action_category_all);
        assertEquals(ALL, Ui.rows(activity));
        Ui.choose(categories, R.id.action_category_all);
        assertEquals(asList(), Ui.rows(activity));
        Ui.choose(categories, 1);
        assertEquals(asList("Forte", "Piano"), Ui.rows(activity));
    }

    @Test
    public void sortByTerminology() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The sort item toggles: once it gives this order, and choosing it again restores ALL.
        Ui.choose(Ui.openMenu(activity), R.id.action_sort_by_teminology);
        assertEquals(asList("Whole note", "Half note", "Dotted half note", "Allegro", "Andante", "Forte", "Piano"), Ui.rows(activity));
        // Rebuilding the menu checks that the tick comes from the activity's sort state, not from
        // the old menu item.
        activity.invalidateOptionsMenu();
        Menu menu = Ui.openMenu(activity);
        assertTrue(menu.findItem(R.id.action_sort_by_teminology).isChecked());
        Ui.choose(menu, R.id.action_sort_by_teminology);
        assertEquals(ALL, Ui.rows(activity));
    }

    @Test
    public void parserRules() throws Exception {
        Ui.useDictionary("<dictionary name='Test' author='Tester'>\n"
            + "<category name='A' path='img' style='bold'>\n"
            + "  <item name='one' name_alt='ONE' terminology='t' terminology2='t2' terminology0='t0'"
            + "    symbol='whole.png' symbol1='/root/x.png' symbol0='y.png' style='bogus'>\n"
            + "    First line<br/>\n      second<tab/>tabbed<sp/>spaced\n"
            + "    <nobr>no\n    break</nobr> after <img src='whole.png' height=' 16sp ' width='20px'/> end<br/><br/>\n"
            + "  </item>\n"
            + "  <item name='two' category='B' style='italic' symbol='/lead.png'><br/>text</item>\n"
            + "</category>\n"
            + "<category name='C' style='bolditalic'>\n"
            + "  <item name='three' symbol0='z.png' style='normal'><img src='/top.png'/></item>\n"
            + "  <item name='four'/>\n"
            + "</category>\n"
            + "</dictionary>\n");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        EntryList dictionary = activity.dictionary;
        assertEquals("Test", dictionary.label);
        assertEquals("Tester", dictionary.author);
        // Item two's category='B' adds a section B, which falls between A and C.
        assertEquals(asList("A", "B", "C"), asList(dictionary.getSectionTitle(0), dictionary.getSectionTitle(1), dictionary.getSectionTitle(2)));

        DictionaryItem one = (DictionaryItem) dictionary.get(0);
        assertEquals("A", one.sectionKey);
        assertEquals("ONE", one.reading);
        // style='bogus' is not recognized, so the category's bold applies.
        assertEquals(Typeface.BOLD, one.style);
        // Terms and symbols follow attribute name order: plain first, then 0, 1, 2. A leading
        // slash on symbol1 drops both the slash and the category path img.
        assertEquals(asList("t", "t0", "t2"), one.terms);
        assertEquals(asList("img/whole.png", "img/y.png", "root/x.png"), one.imageNames);
        // Reading the expected text: indentation is dropped but source line breaks stay as
        // newlines, so a br followed by a newline gives two. Tab and sp become a tab and a space,
        // nobr joins its lines with no break, img becomes '.', and the breaks at the very end are
        // dropped.
        assertEquals("First line\n\nsecond\ttabbed spaced\nnobreak after . end", one.description);
        SymbolReference image = one.references.get(0);
        assertEquals("img/whole.png", image.path);
        // The reference's index is the offset of that '.', and the size attributes lose their
        // surrounding blanks.
        assertEquals('.', one.description.charAt(image.index));
        assertEquals("16sp", image.height);
        assertEquals("20px", image.width);

        DictionaryItem two = (DictionaryItem) dictionary.get(1);
        assertEquals(1, two.priority);
        assertEquals("B", two.sectionKey);
        assertEquals(Typeface.ITALIC, two.style);
        assertEquals(asList("img//lead.png"), two.imageNames);
        assertEquals("\ntext", two.description);

        DictionaryItem three = (DictionaryItem) dictionary.get(2);
        // An item's own style overrides the category's bolditalic, while item four, with none,
        // takes it. With no path on C, z.png and /top.png get no prefix and the slash goes.
        assertEquals(Typeface.NORMAL, three.style);
        assertEquals(asList("z.png"), three.imageNames);
        assertEquals("top.png", three.references.get(0).path);
        assertEquals(Typeface.BOLD_ITALIC, ((DictionaryItem) dictionary.get(3)).style);
    }

    static DictionaryItem item(String name, String reading, String section, String term, String description) {
        DictionaryItem item = new DictionaryItem();
        item.name = name;
        item.reading = reading;
        item.sectionKey = section;
        // A null term leaves terms empty. normalizedTerm is not set here but by the list.
        if (term != null) {
            item.terms.add(term);
        }
        item.description = description;
        return item;
    }

    @Test
    public void entryListRules() {
        EntryList list = new EntryList();
        list.add(item("Crescendo", "getting louder", "Dynamics", "cresc.", "Gradually louder"));
        list.add(item("Tempo primo", null, "Tempo", "Tempo I", "Back to the first tempo"));
        list.add(item("Da capo", null, "Repeats", "D.C.", "From the beginning"));
        list.add(item("Sketch", null, null, "Ébauche", null));
        list.add(item("Bar line", null, null, null, null));
        for (int i = 0; i < list.size(); i++) {
            ((DictionaryItem) list.get(i)).priority = i;
        }
        list.sections = new ArrayList<>();
        for (String title : asList("Dynamics", "Tempo", "Repeats")) {
            EntryList.Section section = new EntryList.Section();
            section.title = title;
            list.sections.add(section);
        }
        // Normalizing lowercases the term and strips the accent, so Ébauche becomes ebauche.
        assertEquals("ebauche", ((DictionaryItem) list.get(3)).normalizedTerm);

        // Each row is a query followed by the names it must leave visible. Matches come from name,
        // reading ('getting'), term ('tempo i' against 'Tempo I'), normalized term ('ebau'),
        // description ('beginning') and section title ('repeats'). 'Capo' matches nothing, so
        // filterText is compared as given and must already be lower case.
        String[][] filters = {
            { "capo", "Da capo" }, { "getting", "Crescendo" }, { "tempo i", "Tempo primo" },
            { "ebau", "Sketch" }, { "beginning", "Da capo" }, { "repeats", "Da capo" }, { "Capo" },
        };
        for (String[] filter : filters) {
            list.filterText = filter[0];
            list.applyFilter();
            assertEquals(filter[0], asList(filter).subList(1, filter.length), names(list, true));
        }

        list.filterText = "";
        // This call recomputes visibility: the last query, 'Capo', had hidden every item.
        // Unticking section 1, Tempo, hides Tempo primo, while Sketch and Bar line, which have no
        // section, stay.
        list.setSectionChecked(1, false, true);
        assertEquals(asList("Crescendo", "Da capo", "Sketch", "Bar line"), names(list, true));
        // Raw index 2, Da capo, is visible index 1 because Tempo primo above it is hidden. Visible
        // index 1 maps back to raw 2, and an index past the end, raw 5 or visible 4, gives -1.
        assertEquals(1, list.getVisiblePosition(2));
        assertEquals(-1, list.getVisiblePosition(5));
        assertEquals(2, list.getRawPosition(1));
        assertEquals(-1, list.getRawPosition(4));

        // Created through list.new, the comparator sorts by that list's sortMode. Mode 1 puts
        // these five in name order, and mode 0 restores priority order, which is the order they
        // were added.
        list.sortMode = 1;
        Collections.sort(list, list.new EntryComparator());
        assertEquals(asList("Bar line", "Crescendo", "Da capo", "Sketch", "Tempo primo"), names(list, false));
        list.sortMode = 0;
        Collections.sort(list, list.new EntryComparator());
        assertEquals(asList("Crescendo", "Tempo primo", "Da capo", "Sketch", "Bar line"), names(list, false));
    }

    static List<String> names(EntryList list, boolean visibleOnly) {
        List<String> names = new ArrayList<>();
        for (Object item : list) {
            if (!visibleOnly || !((DictionaryItem) item).hidden) {
                names.add(((DictionaryItem) item).name);
            }
        }
        return names;
    }
}
