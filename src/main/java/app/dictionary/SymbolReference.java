/*
 * A serializable reference record whose constructor sets path, height and width to null and index
 * to -1.
 */
package app.dictionary;

import java.io.Serializable;

public class SymbolReference implements Serializable {
    public SymbolReference() {
        path = null;
        index = -1;
        height = null;
        width = null;
    }
    public String path;
    public int index;
    public String height;
    public String width;
}
