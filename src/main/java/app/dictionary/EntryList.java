/*
 * A raw list of DictionaryItem with section toggles, filter text and a sort mode. Items added
 * through add or set get a normalizedTerm built from their first term. applyFilter sets each
 * item's hidden flag from the unchecked sections and the filter text. getVisiblePosition and
 * getRawPosition translate between indexes in the full list and indexes among the items that are
 * not hidden. EntryComparator orders items by normalized term when sortMode is 1, and by priority
 * otherwise or on ties.
 */
package app.dictionary;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class EntryList extends ArrayList {

    /**
     * A section's title is matched against item section keys; checked starts true, so a new
     * section hides nothing.
     */
    public static class Section {
        public String title;
        public boolean checked;
        public Section() {
            title = null;
            checked = true;
        }
    }

    public String label;
    public String author;
    public ArrayList<Section> sections;
    public String filterText;
    /**
     * Only the value 1 makes the comparator compare normalized terms first; any other value sorts
     * by priority alone.
     */
    public int sortMode;

    public EntryList() {
        label = null;
        author = null;
        sections = null;
        filterText = null;
        sortMode = 0;
    }

    @Override
    public Object set(int i, Object object) {
        DictionaryItem dItem = (DictionaryItem) object;
        // NFD splits accented letters into a base letter plus combining marks, which are then
        // removed before lowercasing, so "Étude" becomes "etude". An item with no terms gets the
        // empty string.
        dItem.normalizedTerm = Normalizer.normalize(dItem.terms.size() > 0 ? dItem.terms.get(0) : "", Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase(Locale.ENGLISH);
        return super.set(i, dItem);
    }

    public boolean add(DictionaryItem object) {
        object.normalizedTerm = Normalizer.normalize(object.terms.size() > 0 ? object.terms.get(0) : "", Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase(Locale.ENGLISH);
        return super.add(object);
    }

    @Override
    public boolean add(Object object) {
        // Raw adds go through the typed add, so items added this way also receive a
        // normalizedTerm; a non-DictionaryItem throws ClassCastException.
        return add((DictionaryItem)object);
    }

    public String getSectionTitle(int index) {
        return index < getSectionCount() ? sections.get(index).title : null;
    }

    /**
     * Counts the items that are not hidden before the given index. With hidden flags false, true,
     * false, false, index 3 gives 2. An index at or past size returns -1.
     */
    public int getVisiblePosition(int index) {
        int count = 0;
        for (int i = 0; i < size(); ++i) {
            if (i >= index) {
                return count;
            }
            if (((DictionaryItem)get(i)).hidden) continue;
            ++count;
        }
        return -1;
    }

    public boolean isSectionChecked(int index) {
        return index < getSectionCount() ? sections.get(index).checked : false;
    }

    /**
     * Inverse of getVisiblePosition: it returns the raw index of the visible item at the given
     * position. With the same flags, position 1 gives raw index 2. It returns -1 when there are
     * not enough visible items.
     */
    public int getRawPosition(int index) {
        int count = 0;
        for (int i = 0; i < size(); ++i) {
            if (((DictionaryItem)get(i)).hidden) continue;
            if (count >= index) {
                return i;
            }
            ++count;
        }
        return -1;
    }

    public void setSectionChecked(int index, boolean value, boolean applyFilter) {
        // Out-of-range indexes and unchanged values do nothing, so the filter reruns only on a
        // real change and only when applyFilter is true.
        if (index < getSectionCount() && sections.get(index).checked != value) {
            sections.get(index).checked = value;
            if (applyFilter) {
                applyFilter();
            }
        }
    }

    public int getSectionCount() {
        return sections == null ? 0 : sections.size();
    }

    /**
     * Being an inner class, it reads the outer list's sortMode on each compare. A null normalized
     * term sorts as the empty string, and equal terms fall through to the priority comparison.
     */
    public class EntryComparator implements Comparator {
        @Override
        public int compare(Object object, Object object2) {
            DictionaryItem dictionaryItem = (DictionaryItem)object;
            DictionaryItem dictionaryItem2 = (DictionaryItem)object2;
            if (sortMode == 1) {
                String normalizedString = dictionaryItem.normalizedTerm;
                String normalizedString2 = dictionaryItem2.normalizedTerm;
                if (normalizedString == null) {
                    normalizedString = "";
                }
                if (normalizedString2 == null) {
                    normalizedString2 = "";
                }
                int cmp = normalizedString.compareTo(normalizedString2);
                if (cmp < 0) {
                    return -1;
                }
                if (cmp > 0) {
                    return 1;
                }
            }
            if (dictionaryItem.priority < dictionaryItem2.priority) {
                return -1;
            }
            // Equal priorities compare as 0, so the order then depends on the sorting routine.
            return dictionaryItem.priority <= dictionaryItem2.priority ? 0 : 1;
        }
    }

    public void applyFilter() {
        for (int i = 0; i < size(); ++i) {
            DictionaryItem item = (DictionaryItem) get(i);
            // Each item is first made visible again, so items hidden by an earlier filter can
            // reappear.
            item.hidden = false;
            if (item.sectionKey != null) {
                for (int j = 0; j < getSectionCount(); ++j) {
                    // An item is hidden when its section key equals the title of any unchecked
                    // section; items without a key ignore the sections.
                    if (!isSectionChecked(j) && item.sectionKey.equals(getSectionTitle(j))) {
                        item.hidden = true;
                        break;
                    }
                }
            }
            // With null or empty filter text, only the section rule applies. The fields are
            // lowercased but filterText is used as is, so it matches only when given in lower
            // case.
            if (!item.hidden && filterText != null && filterText.length() != 0) {
                if (item.name == null || !item.name.toLowerCase(Locale.ENGLISH).contains(filterText)) {
                    if (item.reading == null || !item.reading.toLowerCase(Locale.ENGLISH).contains(filterText)) {
                        boolean termMatched = false;
                        for (int j = 0; j < item.terms.size(); ++j) {
                            if (!item.terms.get(j).toLowerCase(Locale.ENGLISH).contains(filterText)) continue;
                            termMatched = true;
                            break;
                        }
                        // Any one match keeps the item visible: a term, the accent-stripped term,
                        // the description or the section key. Checking the normalized term lets
                        // "etude" find "Étude".
                        if (!(termMatched ||
                                item.normalizedTerm != null && item.normalizedTerm.toLowerCase(Locale.ENGLISH).contains(filterText) ||
                                item.description != null && item.description.toLowerCase(Locale.ENGLISH).contains(filterText) ||
                                item.sectionKey != null && item.sectionKey.toLowerCase(Locale.ENGLISH).contains(filterText))) {
                            item.hidden = true;
                        }
                    }
                }
            }
        }
    }
}
