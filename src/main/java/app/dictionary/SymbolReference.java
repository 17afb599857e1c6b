package app.dictionary;

import java.io.Serializable;

public class SymbolReference implements Serializable {
    /**
     * A new reference has index -1 and all text fields null.
     */
    public SymbolReference() {
        title = null;
        index = -1;
        symbolText = null;
        description = null;
    }
    public String title;
    public int index;
    public String symbolText;
    public String description;
}
