/*
 * A dialog click listener whose constructor ignores the given activity and whose click handler
 * does nothing.
 */
package app.dictionary;

import android.content.DialogInterface;

import jp.gr.java_conf.jiraiya.musicsymbols.MainActivity;

public class DialogClickListener implements DialogInterface.OnClickListener {
    public DialogClickListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}
