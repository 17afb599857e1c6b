/*
 * A serializable dictionary entry with public fields. The constructor calls reset, so its lists
 * are empty rather than null from the start.
 */
package app.dictionary;

import java.io.Serializable;
import java.util.ArrayList;

public class DictionaryItem implements Serializable {
    public int priority;
    public String sectionKey;
    public ArrayList<String> terms;
    public String normalizedTerm;
    public ArrayList<String> imageNames;
    public String name;
    public String reading;
    public String description;
    public ArrayList<SymbolReference> references;
    public int style;
    public boolean hidden;

    public DictionaryItem() {
        reset();
    }

    /**
     * Assigns new lists rather than clearing the old ones, so lists obtained before the reset keep
     * their contents.
     */
    public void reset() {
        priority = 0;
        sectionKey = null;
        terms = new ArrayList<String>();
        normalizedTerm = null;
        imageNames = new ArrayList<String>();
        name = null;
        reading = null;
        description = null;
        references = new ArrayList<SymbolReference>();
        style = 0;
        hidden = false;
    }
}
