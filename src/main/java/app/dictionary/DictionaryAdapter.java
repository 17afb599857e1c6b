/*
 * Binds dictionary items to list rows. Each row shows either up to three symbol images or, when
 * the item has no image names, up to three term texts, plus the item's name. A recycled row is
 * cleared before it is filled. Images are read from the application's content URI when one is set,
 * and from the app assets otherwise. They are then shrunk by one shared factor so that the tallest
 * fits 60 scaled pixels, and none is ever enlarged.
 */
package app.dictionary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.text.TextHelper;
import jp.gr.java_conf.jiraiya.musicsymbols.ExApplication;
import jp.gr.java_conf.jiraiya.musicsymbols.R;

public class DictionaryAdapter extends ArrayAdapter<DictionaryItem> {
    public LayoutInflater inflater;
    /**
     * The three image slots of a row layout; images beyond the third are never shown.
     */
    public static final int[] symbolViewIds = { R.id.symbol1, R.id.symbol2, R.id.symbol3 };
    /**
     * The three text slots used when an item has no images; terms beyond the third are dropped.
     */
    public static final int[] terminologyViewIds = { R.id.terminology1, R.id.terminology2, R.id.terminology3 };

    public DictionaryAdapter(Context context, int textViewResourceId, List<DictionaryItem> objects) {
        super(context, textViewResourceId, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DictionaryItem dictionaryItem = getItem(position);
        // Converts the 60-unit target height into pixels; at a scaled density of 2 the target
        // becomes 120 pixels.
        float scaledDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.dicitem_main, parent, false);
        }
        // Every slot is emptied and hidden first, because a recycled row still holds the previous
        // item's content. Slots this item does not fill then stay hidden instead of showing stale
        // data.
        for (int id : symbolViewIds) {
            ImageView view = (ImageView) convertView.findViewById(id);
            if (view != null) {
                view.setImageBitmap(null);
                view.setImageDrawable(null);
                view.setVisibility(View.GONE);
            }
        }
        for (int id : terminologyViewIds) {
            TextView view = (TextView) convertView.findViewById(id);
            if (view != null) {
                view.setText(null);
                view.setVisibility(View.GONE);
            }
        }
        if (dictionaryItem != null) {
            if (dictionaryItem.imageNames.size() > 0) {
                List<Bitmap> list = new ArrayList<Bitmap>();
                // Starting at 1 means the shared factor can only shrink images. With a density of
                // 2 and heights 200 and 100, the partial scales are 0.6 and 1.2, so the factor is
                // 0.6 and both images become 120 and 60 pixels tall.
                float scale = 1.0f;
                for (int i = 0; i < dictionaryItem.imageNames.size(); i++) {
                    try {
                        // The row's context must be an Activity, or this cast throws
                        // ClassCastException; the application must be an ExApplication.
                        Activity activity = (Activity) convertView.getContext();
                        Uri baseUri = ((ExApplication) activity.getApplication()).contentUri;
                        InputStream inputStream;
                        // The image name is appended as a path segment to the content URI. Without
                        // that URI the same name is looked up in the assets.
                        if (baseUri != null) {
                            Uri imageUri = Uri.withAppendedPath(baseUri, dictionaryItem.imageNames.get(i));
                            inputStream = activity.getContentResolver().openInputStream(imageUri);
                        }
                        else {
                            inputStream = activity.getResources().getAssets().open(dictionaryItem.imageNames.get(i));
                        }
                        // A null stream adds nothing, so that image is skipped.
                        if (inputStream != null) {
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            // An image that does not decode is skipped too.
                            if (bitmap == null) {
                                continue;
                            }
                            float partialScale = 60.0f * scaledDensity / bitmap.getHeight();
                            if (partialScale < scale) {
                                scale = partialScale;
                            }
                            list.add(bitmap);
                        }
                    }
                    catch (IOException e) {
                        // An unreadable image is logged and skipped; the remaining images still
                        // load and move up into earlier slots.
                        e.printStackTrace();
                    }
                }
                // Scale all images by the smallest scale
                if (scale != 1.0f) {
                    for (int i = 0; i < list.size(); ++i) {
                        Bitmap bitmap = list.get(i);
                        // The casts to int truncate, so a width of 99 at factor 0.6 gives 59
                        // pixels.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
                        // createScaledBitmap can return the same bitmap. The source is recycled
                        // only when a distinct copy was made, so a bitmap still in the list is
                        // never recycled.
                        if (!scaledBitmap.equals(bitmap)) {
                            bitmap.recycle();
                        }
                        list.set(i, scaledBitmap);
                    }
                }
                // Slots are filled in list order, so skipped images leave no gaps, and the slots
                // after the last decoded image stay hidden.
                for (int i = 0; i < symbolViewIds.length; i++) {
                    if (i < list.size()) {
                        ImageView view = (ImageView) convertView.findViewById(symbolViewIds[i]);
                        if (view != null) {
                            view.setImageBitmap(list.get(i));
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                for (int i = 0; i < terminologyViewIds.length; i++) {
                    // A null term leaves its slot hidden, while later terms keep their own slot
                    // positions.
                    if (i < dictionaryItem.terms.size() && dictionaryItem.terms.get(i) != null) {
                        TextView termView = (TextView) convertView.findViewById(terminologyViewIds[i]);
                        if (termView != null) {
                            // The term is shown after a single leading space, in a serif face with
                            // the item's style value.
                            termView.setText(TextHelper.newBuilder(" ").append(dictionaryItem.terms.get(i)).toString());
                            termView.setTypeface(Typeface.SERIF, dictionaryItem.style);
                            termView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // The name is set whether the row shows images or terms.
            TextView nameView = (TextView) convertView.findViewById(R.id.name);
            if (nameView != null)
                nameView.setText(dictionaryItem.name);
        }
        return convertView;
    }
}
