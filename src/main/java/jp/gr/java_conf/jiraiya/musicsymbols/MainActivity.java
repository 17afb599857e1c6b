/*
 * Displays a dictionary of music symbols: it parses a dictionary XML file into an EntryList of
 * items grouped into checkable category sections, and lets a list fragment and a detail fragment
 * show it. The parsed list is kept on ExApplication, so later activity instances reuse it, and it
 * is parsed again only after that reference is set back to null. The launching Intent's extras
 * carry "list_index" and "detail_index" from pause to resume and back from the detail screen.
 * Options menu handling filters categories, switches sort order, shows an info dialog, and can
 * open a file picker that loads a custom dictionary file and recreates the activity.
 */
package jp.gr.java_conf.jiraiya.musicsymbols;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.LinkMovementMethod;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.dictionary.DialogClickListener;
import app.dictionary.DictionaryItem;
import app.dictionary.EntryList;
import app.dictionary.SymbolReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends AppCompatActivity {
	public EntryList dictionary = null;		/* 見出し語リスト */
	public int menuState = 0;				/* メニュー状態（7でカスタム辞書メニューを表示） */

	/**
	 * アクティビティ生成処理
	 *
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* 辞典データがある場合はそれを参照 */
		dictionary = ((ExApplication)this.getApplication()).dictionary;
		// Parsing runs only when no instance has stored a dictionary yet; a rotation or a new
		// activity instance reuses the already built list and its section check states.
		if (dictionary == null) {

			/* コンテキスト取得 */
			Context context = getApplicationContext();

			/* 見出し語リスト初期化 */
			dictionary = new EntryList();

			/* アプリケーションインスタンスから辞書ファイルの取得先情報を取り出す */
			Uri contentUri = ((ExApplication)this.getApplication()).contentUri;
			String fileName = ((ExApplication)this.getApplication()).dictionaryFileName;

			/* ファイル読み込み */
			InputStream fileStream = null;
			try {
				// One category object is reused for every category element: its name, style and
				// first image name act as defaults for the items that follow, until the category
				// end tag resets it.
				DictionaryItem currentCategory = new DictionaryItem();

				/* 辞書ファイル位置を判定する。カスタムURIがnullで無い場合はそのURI、
				   無い場合はアセットを読み込む */
				// A content URI set by choosing a custom dictionary takes priority over the
				// bundled asset of the same file name.
				if (contentUri != null) {

					/* URIにファイル名を付加 */
					Uri fullPathUri = Uri.withAppendedPath(contentUri, fileName);

					/* InputStreamを取り出してストリームを開く */
					fileStream = context.getContentResolver().openInputStream(fullPathUri);
				} else {

					/* assetsディレクトリの辞典ファイルを読み込む */
					fileStream = context.getResources().getAssets().open(fileName);
				}

				// Item fields and description text are collected between the item start and end
				// tags; nobr marks text inside a nobr element, and index numbers the items in file
				// order.
				if (fileStream != null) {
					BufferedReader bReader = new BufferedReader(new InputStreamReader(fileStream, "UTF-8"));
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(bReader);
					DictionaryItem parsingItem = null;
					StringBuilder parsingDescription = null;
					boolean nobr = false;
					int index = 0;
					int eventType;
					// Each pass handles the current event and only then advances with next(), so
					// the first event is handled before the first advance; the break inside the
					// END_DOCUMENT case only leaves the switch, and the check after the switch
					// ends the loop.
					while (true) {
						eventType = parser.getEventType();
						String name = parser.getName();
						switch (eventType) {
							case XmlPullParser.END_DOCUMENT:
								bReader.close();
								fileStream.close();
								break;
							case XmlPullParser.START_TAG:
								if (name.equals("dictionary")) {
									dictionary.label = parser.getAttributeValue(null, "name");
									dictionary.author = parser.getAttributeValue(null, "author");
								} else if (name.equals("category")) {
									currentCategory.name = parser.getAttributeValue(null, "name");
									String style = parser.getAttributeValue(null, "style");
									// A missing style or any value other than the four names
									// leaves the category at NORMAL.
									currentCategory.style = Typeface.NORMAL;
									if (style != null) {
										if (style.equals("normal")) {
											currentCategory.style = Typeface.NORMAL;
										}
										if (style.equals("italic")) {
											currentCategory.style = Typeface.ITALIC;
										}
										if (style.equals("bolditalic")) {
											currentCategory.style = Typeface.BOLD_ITALIC;
										}
										if (style.equals("bold")) {
											currentCategory.style = Typeface.BOLD;
										}
									}

									// The category's path is stored as its first image name and
									// later serves as the folder prefix for the item symbols and
									// img sources inside it.
									String categoryPath = parser.getAttributeValue(null, "path");
									if (categoryPath != null) {
										currentCategory.imageNames.add(categoryPath);
									}
								} else if (name.equals("item")) {
									// A new item starts with the category's name as its section
									// key and the category's style; its own category and style
									// attributes override these.
									parsingItem = new DictionaryItem();
									parsingDescription = new StringBuilder();
									nobr = false;
									parsingItem.description = "";
									parsingItem.sectionKey = currentCategory.name;
									parsingItem.style = currentCategory.style;
									String category = parser.getAttributeValue(null, "category");
									if (category != null) {
										parsingItem.sectionKey = category;
									}
									parsingItem.name = parser.getAttributeValue(null, "name");
									parsingItem.reading = parser.getAttributeValue(null, "name_alt");
									String style = parser.getAttributeValue(null, "style");
									if (style != null) {
										if (style.equals("normal")) {
											parsingItem.style = Typeface.NORMAL;
										}
										if (style.equals("italic")) {
											parsingItem.style = Typeface.ITALIC;
										}
										if (style.equals("bolditalic")) {
											parsingItem.style = Typeface.BOLD_ITALIC;
										}
										if (style.equals("bold")) {
											parsingItem.style = Typeface.BOLD;
										}
									}

									String terminology = parser.getAttributeValue(null, "terminology");
									if (terminology != null) {
										parsingItem.terms.add(terminology);
									}
									// Besides the plain terminology attribute, terminology0 to
									// terminology9 are read in that order, so an item can hold up
									// to eleven terms.
									for (int cnt = 0; cnt < 10; cnt++) {
										terminology = parser.getAttributeValue(null, "terminology" + cnt);
										if (terminology != null) {
											parsingItem.terms.add(terminology);
										}
									}
									String symbol = parser.getAttributeValue(null, "symbol");
									if (symbol != null) {
										// The plain symbol attribute always gets the category
										// prefix when one exists: with category path "notes",
										// symbol "a.png" becomes "notes/a.png"; a leading "/" is
										// not stripped here.
										if (currentCategory.imageNames.size() > 0 && currentCategory.imageNames.get(0) != null && currentCategory.imageNames.get(0).length() > 0) {
											symbol = currentCategory.imageNames.get(0) + "/" + symbol;
										}
										parsingItem.imageNames.add(symbol);
									}

									for (int cnt = 0; cnt < 10; cnt++) {
										String symbolPath = parser.getAttributeValue(null, "symbol" + cnt);
										if (symbolPath != null) {
											// For symbol0 to symbol9 a leading "/" means a path
											// from the root: "/x.png" becomes "x.png" with no
											// prefix, while "y.png" becomes "notes/y.png".
											if (symbolPath.startsWith("/")){
												symbolPath = symbolPath.substring(1);
											} else if (currentCategory.imageNames.size() > 0 && currentCategory.imageNames.get(0) != null && currentCategory.imageNames.get(0).length() > 0) {
												symbolPath = currentCategory.imageNames.get(0) + "/" + symbolPath;
											}
											parsingItem.imageNames.add(symbolPath);
										}
									}

								} else if (name.equals("br")) {
									if (parsingDescription != null) {
										parsingDescription.append("\n");
									}
								} else if (name.equals("tab")) {
									if (parsingDescription != null) {
										parsingDescription.append("\t");
									}
								} else if (name.equals("nobr")) {
									nobr = true;
								} else if (name.equals("sp")) {
									if (parsingDescription != null) {
										parsingDescription.append(" ");
									}
								} else if (name.equals("img")) {
									// img is only honoured inside an item; it records where an
									// image goes in the description instead of adding text for it.
									if (parsingItem != null && parsingDescription != null) {
										String basePath = null;
										if (currentCategory.imageNames.size() > 0) {
											basePath = currentCategory.imageNames.get(0);
										}
										String filePath = parser.getAttributeValue(null, "src");
										if (filePath != null) {
											if (filePath.startsWith("/")){
												filePath = filePath.substring(1);
											} else if (basePath != null && basePath.length() > 0) {
												filePath = basePath + "/" + filePath;
											}
											SymbolReference image = new SymbolReference();
											image.path = filePath;
											// The reference index is the description length before
											// the placeholder "." is appended, so it points at
											// that placeholder character; with "ab" already
											// collected, index is 2 and the text becomes "ab.".
											image.index = parsingDescription.length();
											String height = parser.getAttributeValue(null, "height");
											if (height != null) {
												image.height = height.trim();
											}
											String width = parser.getAttributeValue(null, "width");
											if (width != null) {
												image.width = width.trim();
											}
											parsingItem.references.add(image);
											parsingDescription.append(".");
										}
									}
								}
								break;
							case XmlPullParser.TEXT:
								if (parsingDescription != null) {
									String text = parser.getText();
									// Whitespace after each line break, including the full-width
									// space, is dropped, so "\n\t  text" becomes "\ntext"; inside
									// nobr all line breaks in the text are then removed, though br
									// elements still add them.
									text = text.replaceAll("\n[\t 　]+", "\n");
									if (nobr) {
										text = text.replaceAll("\n", "");
									}
									// Leading whitespace is removed only while the description is
									// still empty, so each description starts at its first visible
									// character.
									if (parsingDescription.length() == 0) {
										text = text.replaceAll("\\A[\\s]+", "");
									}
									parsingDescription.append(text);
								}
								break;
							case XmlPullParser.END_TAG:
								if (name.equals("dictionary")) {
								} else if (name.equals("category")) {
									// Clearing the category after its end tag keeps its name,
									// style and path from reaching items placed after it.
									currentCategory.reset();
								} else if (name.equals("item")) {
									if (parsingItem != null && parsingDescription != null) {
										// Trailing line breaks are trimmed, and priority keeps the
										// file position (0 for the first item, 1 for the next) for
										// the list's default order.
										parsingItem.description = parsingDescription.toString().replaceAll("[\\n]+\\z", "");
										parsingItem.priority = index;
										dictionary.add(parsingItem);
										index++;
										parsingItem = null;
										parsingDescription = null;
									}
								} else if (name.equals("nobr")) {
									nobr = false;
								}
								break;
							default:
								break;
						}

						/* パース終了処理 */
						if (eventType == XmlPullParser.END_DOCUMENT) {
							break;
						}
						parser.next();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} finally {
				// Also closes the file when an error ends the reading early.
				if (fileStream != null) {
					try {
						fileStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			/* セクションを初期化 */
			dictionary.sections = new ArrayList<>();
			// Sections are built from the distinct section keys in order of first appearance, each
			// starting checked; items with no key get no section.
			for (int i = 0; i < dictionary.size(); i++) {
				DictionaryItem item = (DictionaryItem) dictionary.get(i);
				if (item.sectionKey != null) {

					/* 未登録のカテゴリならセクションとして追加 */
					boolean exists = false;
					for (int j = dictionary.getSectionCount() - 1; j >= 0; j--) {
						if (item.sectionKey.equals(dictionary.getSectionTitle(j))) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						EntryList.Section section = new EntryList.Section();
						section.title = item.sectionKey;
						section.checked = true;
						dictionary.sections.add(section);
					}
				}
			}

			/* アプリケーションインスタンスに辞書を設定し以後使用 */
			((ExApplication)this.getApplication()).dictionary = dictionary;
		}

		/* Intentから復帰情報を取得 */
		Bundle bundle = getIntent() != null ? getIntent().getExtras() : null;
		// With no extras, both positions default to 0 and a fresh Intent is set so onPause,
		// onResume and onActivityResult always find a Bundle to read and write.
		if (bundle == null) {
			bundle = new Bundle();

			/* 初期値を設定 */
			bundle.putInt("detail_index", 0);
			bundle.putInt("list_index", 0);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setIntent(intent);
		}

		/* レイアウトを設定 */
		setContentView(R.layout.activity_main);

		/* ソフトキーボードを常に非表示 */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	/**
	 * オプションメニュー生成処理
	 *
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		/* xmlリソースからメニューを生成 */
		getMenuInflater().inflate(R.menu.main, menu);

		/* リストフラグメントを取得 */
		DicListFragment dicList = (DicListFragment) getSupportFragmentManager().findFragmentById(R.id.diclistcontainer);
		if (dicList != null) {

			/* 選択中のソートを反映 */
			MenuItem sortItem = menu.findItem(R.id.action_sort_by_teminology);
			// The sort item is checked exactly when the list fragment's sort mode is 1.
			sortItem.setChecked(dicList.items.sortMode == 1);
		}
		return true;
	}

	/**
	 * キー処理
	 *
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		/* 選択されたキ−で処理を分岐 */
		switch (keyCode) {

			/* 戻るキー処理 */
			case KeyEvent.KEYCODE_BACK:

				/* リストフラグメントを取得 */
				DicListFragment dicList = (DicListFragment) getSupportFragmentManager().findFragmentById(R.id.diclistcontainer);
				if (dicList != null) {

					/* 検索テキストを取得 */
					View rootView = dicList.getView();
					if (rootView != null) {
						EditText searchText = rootView.findViewById(R.id.searchText);
						Editable editable = searchText.getText();
						// Back first clears a non-empty search box and consumes the key; only with
						// an empty search box does it reach the base class.
						if (editable != null && editable.length() > 0) {

							/* 検索テキストをクリア */
							searchText.setText(null);

							/* イベントを消費 */
							return true;
						}
					}
				}
				break;

			/* カーソルキー左 */
			case KeyEvent.KEYCODE_DPAD_LEFT:

				/* 見出し語表示を切り替え */
				DetailFragment detailFragment = (DetailFragment) getSupportFragmentManager().findFragmentById(R.id.detailcontainer);
				// The arrow keys step the detail fragment to the previous or next item and then
				// still pass the key to the base class.
				if (detailFragment != null) {
					detailFragment.showPreviousItem();
				}
				break;

			/* カーソルキー右 */
			case KeyEvent.KEYCODE_DPAD_RIGHT:

				/* 見出し語表示を切り替え */
				detailFragment = (DetailFragment) getSupportFragmentManager().findFragmentById(R.id.detailcontainer);
				if (detailFragment != null) {
					detailFragment.showNextItem();
				}
				break;
		}

		/* 基本クラスの処理 */
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * オプションメニュー項目処理
	 *
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		/* メニューIDを取得 */
		int groupId = item.getGroupId();
		int id = item.getItemId();
		// Category items are added with their section index as the item id, so id selects the
		// section whose check state is flipped.
		if (groupId == R.id.group_categories) {

			/* チェックの状態に応じて、checkedを反転 */
			boolean checked = item.isChecked();
			// A single toggle passes true as the last argument, whereas select-all passes false
			// for each section and calls applyFilter once at the end.
			dictionary.setSectionChecked(id, !checked, true);

			/* リストフラグメントを取得 */
			DicListFragment dicList = (DicListFragment) getSupportFragmentManager().findFragmentById(R.id.diclistcontainer);
			if (dicList != null) {

				/* リスト更新 */
				dicList.refreshList(dicList.getView());
			}
		} else {

			/* idに応じて処理を分岐する */
			switch (id) {

				/* カテゴリ項目表示 */
				case R.id.action_categories:

					/* メニューアイテム選択時 */
					Menu menu = item.getSubMenu();
					// The category submenu is rebuilt each time it opens, so it always matches the
					// sections of the dictionary that is loaded now.
					menu.removeGroup(R.id.group_categories);
					for (int i = 0; i < dictionary.getSectionCount(); i ++) {
						menu.add(R.id.group_categories, i, 0, dictionary.getSectionTitle(i));
						menu.setGroupCheckable(R.id.group_categories, true, false);
					}

					/* セクション表示・非表示によってメニューアイテムを設定 */
					boolean checked_all = true;
					// The all item is shown checked only when every section is checked; a single
					// unchecked section clears it.
					for (int i = 0; i < dictionary.getSectionCount(); i ++) {
						MenuItem sectionItem = menu.findItem(i);
						sectionItem.setChecked(dictionary.isSectionChecked(i));
						if (!dictionary.isSectionChecked(i)) {
							checked_all = false;
						}
					}
					MenuItem allItem = menu.findItem(R.id.action_category_all);
					allItem.setChecked(checked_all);

					/* メニュー状態初期化 */
					menuState = 0;
					return true;

				/* 全選択 */
				case R.id.action_category_all:

					/* 全項目表示状態に応じて、checkedを反転 */
					boolean checked = item.isChecked();
					// Select-all sets every section to the opposite of the all item's current
					// check, so one tap either shows or hides all categories.
					for (int i = 0; i < dictionary.getSectionCount(); i ++) {
						dictionary.setSectionChecked(i, !checked, false);
					}
					item.setChecked(!checked);
					dictionary.applyFilter();

					/* リストフラグメントを取得 */
					DicListFragment dicList = (DicListFragment) getSupportFragmentManager().findFragmentById(R.id.diclistcontainer);
					if (dicList != null) {

						/* リスト更新 */
						dicList.refreshList(dicList.getView());
					}
					return true;

				/* 項目ソート */
				case R.id.action_sort_by_teminology:

					/* リストフラグメントを取得 */
					dicList = (DicListFragment) getSupportFragmentManager().findFragmentById(R.id.diclistcontainer);
					if (dicList != null) {

						/* 選択状態を反転 */
						if (item.isChecked()) {

							/* チェック状態を解除 */
							item.setChecked(false);

							/* 標準のソート順に設定 */
							dicList.setSortOrder(0);
						} else {

							/* チェック状態に設定 */
							item.setChecked(true);

							/* 用語でソート */
							dicList.setSortOrder(1);
						}
					}

					/* メニュー状態初期化 */
					menuState = 0;
					return true;

				case R.id.action_custom:
					/* 辞書ファイル選択画面を開く */
					Intent intent = new Intent();
					intent.setType("file/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// Request code 2 is the one onActivityResult treats as a custom dictionary
					// choice; this case breaks to the base class instead of returning.
					startActivityForResult(intent, 2);
					break;

				case R.id.action_appinfo:

					/* アラートダイアログを生成 */
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

					/* タイトル設定 */
					alertDialogBuilder.setTitle(R.string.about_applicaton);

					/* アラートダイアログのレイアウト作成 */
					LayoutInflater inflater = LayoutInflater.from(this);
					View customLayout = inflater.inflate(R.layout.dialog_appinfo, null);

					/* パッケージ情報からバージョンを取得して表示 */
					PackageManager packageManager = this.getPackageManager();
					try {
						PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
						TextView version = (TextView)customLayout.findViewById(R.id.application_version);
						String versionLabel = version.getText().toString();
						// The version name is appended to the label text from the layout with a
						// single space between them.
						versionLabel = String.format("%s %s", versionLabel, packageInfo.versionName);
						version.setText(versionLabel);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					/* プライバシポリシのリンクをリンク化 */
					((TextView)customLayout.findViewById(R.id.appinfo_privacy_policy)).
							setMovementMethod(LinkMovementMethod.getInstance());

					/* 辞書の情報を表示 */
					((TextView)customLayout.findViewById(R.id.name)).setText(dictionary.label);
					((TextView)customLayout.findViewById(R.id.author)).setText(dictionary.author);
					((TextView)customLayout.findViewById(R.id.termnum)).setText(String.format(Locale.US, "%d", dictionary.size()));
					((TextView)customLayout.findViewById(R.id.categorynum)).setText(String.format(Locale.US, "%d", dictionary.getSectionCount()));

					/* カスタムビュー、OKボタンを設定 */
					alertDialogBuilder.setView(customLayout);
					// On top of the version, the dialog shows the loaded dictionary's name,
					// author, item count and section count; afterwards menuState becomes 7 if it
					// was 5 and 6 otherwise.
					alertDialogBuilder.setPositiveButton(R.string.ok, new DialogClickListener(this));

					/* アラートダイアログオブジェクト生成 */
					final AlertDialog alertDialog = alertDialogBuilder.create();

					/* アラートダイアログを表示 */
					alertDialog.show();

					/* メニュー状態を設定 */
					menuState = (menuState == 5) ? 7 : 6;
					return true;

				/* 不明なアイテム選択 */
				default:
					// Any item id outside the cases above throws instead of reaching the base
					// class.
					throw new IllegalStateException("Unexpected value: " + id);
			}
		}

		/* 基本クラスの処理 */
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 外部アプリからの返信を受信
	 *
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		/* 基本クラスの処理 */
		super.onActivityResult(requestCode, resultCode, intent);

		/* リクエストコードで処理を分岐 */
		if (requestCode == 1 /* Detail view */) {

			/* 実行結果が成功なら */
			if (resultCode == RESULT_OK) {

				/* Intentから復帰情報を取得 */
				Bundle bundle = intent.getExtras();
				// The detail screen returns the item it last showed; that index is written to both
				// keys so the list scrolls to it and the detail view reopens on it.
				if (bundle != null) {

					/* インデクス位置を取得 */
					int index = bundle.getInt("detail_index");

					/* 復帰処理で使用するデータを取得 */
					if (getIntent() != null) {
						bundle = getIntent().getExtras();
						if (bundle != null) {

							/* インテントに復帰情報を保存 */
							bundle.putInt("list_index", index);
							bundle.putInt("detail_index", index);
							getIntent().putExtras(bundle);
						}
					}
				}
			}
		} else if (requestCode == 2 /* Custom Dictionary */) {
			if (resultCode == RESULT_OK) {
				if (intent.getData() != null) {
					Uri fileUri = intent.getData();
					String fileName = fileUri.getLastPathSegment();
					if (fileName != null) {
						// Cut at the last separator, as the file name in the address may be escaped.
						Uri contentUri = Uri.parse(fileUri.toString().substring(0, fileUri.toString().lastIndexOf('/') + 1));
						// For a picked file ending in "/dir/dict.xml", the text up to and
						// including the last "/" ends in "/", so the folder is parsed again with
						// that final "/" dropped, giving ".../dir"; onCreate later appends the
						// file name to it with withAppendedPath.
						if (contentUri.toString().endsWith("/")) {
							contentUri = Uri.parse(fileUri.toString().substring(0, contentUri.toString().length() - 1));
						}
						((ExApplication) this.getApplication()).contentUri = contentUri;
						((ExApplication) this.getApplication()).dictionaryFileName = fileName;
						((ExApplication) this.getApplication()).dictionary = null;

						/* 表示をリセット */
						setIntent(null);

						/* アクティビティを一新 */
						recreate();
					}
				}
			}
		}
	}

	/**
	 * アクティビティ破棄処理
	 *
	 */
	@Override
	public void onDestroy() {

		/* 基本クラスの処理 */
		super.onDestroy();
	}

	/**
	 * アクティビティ一時停止処理
	 *
	 */
	@Override
	public void onPause() {

		/* 基本クラスの処理 */
		super.onPause();

		/* インテントから復帰情報の保存先を取得 */
		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {

				/* リストフラグメントを取得 */
				DicListFragment dicList = (DicListFragment) getSupportFragmentManager().findFragmentById(R.id.diclistcontainer);
				if (dicList != null) {

					/* リストフラグメントからリスト取得 */
					View rootView = dicList.getView();
					if (rootView != null) {
						// The first visible row is a position in the filtered list; getRawPosition
						// converts it to a dictionary index before it is saved as "list_index" for
						// onResume.
						ListView listView = rootView.findViewById(R.id.termList);

						/* 最初に表示されている項目を復帰情報として保存 */
						int index = dictionary.getRawPosition(listView.getFirstVisiblePosition());
						bundle.putInt("list_index", index);
						getIntent().putExtras(bundle);
					}
				}
			}
		}
	}

	/**
	 * メニューを開く操作での処理
	 *
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		/* メニュー状態を更新 */
		if (menuState < 6) {
			// menuState climbs by one on each call up to 6; choosing the info dialog while it is 5
			// sets it to 7, which no longer climbs and keeps the custom dictionary item visible,
			// while choosing the category or sort items sets it back to 0.
			menuState ++;
		}

		/* カスタムメニューの表示・非表示を制御 */
		MenuItem item = menu.findItem(R.id.action_custom);
		item.setVisible(menuState == 7);
		return true;
	}

	/**
	 * アクティビティ再開処理
	 *
	 */
	@Override
	public void onResume() {

		/* 基本クラスの処理 */
		super.onResume();

		/* インテントから復帰情報の保存先を取得 */
		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {

				/* リストフラグメント取得 */
				DicListFragment dicList = (DicListFragment) getSupportFragmentManager().findFragmentById(R.id.diclistcontainer);
				if (dicList != null) {

					/* 保存済みのインデクスを取得 */
					int index = bundle.getInt("list_index");
					// The index saved in onPause or from the detail screen is restored here by
					// scrolling the list to that entry.
					dicList.scrollToEntry(index);
				}
			}
		}
	}

	/**
	 * タッチイベント処理
	 *
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		/* 見出し語表示フラグメントを取得 */
		DetailFragment detailFragment = (DetailFragment)getSupportFragmentManager().findFragmentById(R.id.detailcontainer);
		// When a detail fragment is present, touches go to its gesture detector and its result is
		// returned, so the base class never sees them.
		if (detailFragment != null) {

			/* フラグメント側のジェスチャーディテクタを呼び出して処理 */
			return detailFragment.gestureDetector.onTouchEvent(event);
		}

		/* 基本クラスの処理 */
		return super.onTouchEvent(event);
	}
}
