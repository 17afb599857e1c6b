/*
 * Static string helpers that join a fragment's string form between two strings, append a parser
 * position description and a suffix to a builder, and start a builder from a string.
 */
package app.text;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

public class TextHelper {
    public static String concatWithFragment(String string, Fragment fragment, String string1) {
        return string + fragment + string1;
    }

    /**
     * Changes the caller's builder and returns the builder's whole contents, not just the appended
     * part.
     */
    public static String appendPositionDescription(XmlPullParser parser, StringBuilder stringBuilder, String string) {
        stringBuilder.append(parser.getPositionDescription());
        stringBuilder.append(string);
        return stringBuilder.toString();
    }

    public static StringBuilder newBuilder(String string) {
        return new StringBuilder().append(string);
    }
}
