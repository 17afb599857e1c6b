/*
 * Holds the app-wide dictionary, the optional content URI for images, and a dictionary file name.
 */
package jp.gr.java_conf.jiraiya.musicsymbols;

import android.app.Application;
import android.net.Uri;

import app.dictionary.EntryList;

public class ExApplication extends Application
{
	public EntryList dictionary = null;
	public Uri contentUri = null;
	
	public String dictionaryFileName = "dictionary.xml";
}
