/*
 * Shows one dictionary entry at a time in a two-page ViewFlipper: each change toggles
 * flipChildIndex, fills the hidden page with the entry at currentIndex, then flips to it.
 * Horizontal flings on a page's scroll view move to the next or previous non-hidden entry,
 * wrapping around the list, while jumpToIndex switches without animation. The entry list is the
 * one held by ExApplication, and the starting index comes from the activity intent's
 * "detail_index" extra. When a view exists, each switch writes that extra back. Symbol images and
 * images inside the description load from the application's content URI when one is set, and from
 * assets otherwise.
 */
package jp.gr.java_conf.jiraiya.musicsymbols;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import app.dictionary.DictionaryItem;
import app.dictionary.EntryList;
import app.dictionary.SymbolReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DetailFragment extends Fragment implements View.OnTouchListener, GestureDetector.OnGestureListener
{
	/**
	 * Image slots filled in order by fillPage; only the first three decoded images of an entry are
	 * shown.
	 */
	public static final int[] symbolViewIds = {
		R.id.symbol1,
		R.id.symbol2,
		R.id.symbol3
	};
	
	/**
	 * Text slots for an entry's terms; fillPage uses these only when the entry has no image names.
	 */
	public static final int[] terminologyViewIds = {
		R.id.terminology1,
		R.id.terminology2,
		R.id.terminology3
	};
	
	/**
	 * Same list object as ExApplication.dictionary, so hidden flags and sort order set elsewhere
	 * are seen here.
	 */
	public EntryList items = null;
	
	/**
	 * Raw index into items, not a position in the filtered list view.
	 */
	public int currentIndex = 0;
	public GestureDetector gestureDetector;
	/**
	 * Which flipper child (0 or 1) shows the page for currentIndex; toggled with 1 - value before
	 * each fill.
	 */
	public int flipChildIndex;
	
	/**
	 * The right-to-left pair is used by showNextItem, the left-to-right pair by showPreviousItem.
	 */
	public Animation inAnimLeftToRight;
	public Animation inAnimRightToLeft;
	public Animation outAnimLeftToRight;
	public Animation outAnimRightToLeft;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Activity activity = this.getActivity();
		
		this.items = ((ExApplication)activity.getApplication()).dictionary;
		
		if(activity.getIntent() != null)
		{
			Bundle extras = activity.getIntent().getExtras();
			if(extras != null)
			{
				// Bundle.getInt yields 0 when the key is absent.
				this.currentIndex = extras.getInt("detail_index");
			}
			else
			{
				this.currentIndex = 0;
			}
		}
		else
		{
			this.currentIndex = 0;
		}
		
		// Receives the touch events that onTouch forwards from each page's scroll view.
		this.gestureDetector = new GestureDetector(this.getActivity(), this);
		
		// Matches the flipper's first child, which is displayed initially.
		this.flipChildIndex = 0;
		
		this.inAnimLeftToRight = AnimationUtils.loadAnimation(this.getActivity(), R.anim.in_l2r);
		this.inAnimRightToLeft = AnimationUtils.loadAnimation(this.getActivity(), R.anim.in_r2l);
		this.outAnimLeftToRight = AnimationUtils.loadAnimation(this.getActivity(), R.anim.out_l2r);
		this.outAnimRightToLeft = AnimationUtils.loadAnimation(this.getActivity(), R.anim.out_r2l);
		
		View view = inflater.inflate(R.layout.fragment_detail, container, false);
		ViewFlipper flipper = (ViewFlipper)view.findViewById(R.id.viewflipper);
		
		// Two identical pages let one be filled while the other is on screen.
		inflater.inflate(R.layout.dicitem_detail, flipper, true);
		inflater.inflate(R.layout.dicitem_detail, flipper, true);
		
		this.fillPage(flipper);
		
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		if(this.getView() != null)
		{
			ViewFlipper flipper = (ViewFlipper)this.getView().findViewById(R.id.viewflipper);
			// Drops both pages and the animation references from the flipper.
			flipper.removeAllViews();
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
		}
		
		// Only this reference is cleared; the list itself stays on the application object.
		this.items = null;
		
		this.inAnimLeftToRight = null;
		this.inAnimRightToLeft = null;
		this.outAnimLeftToRight = null;
		this.outAnimRightToLeft = null;
		
		super.onDestroyView();
	}
	
	/**
	 * Does nothing when index is already current. currentIndex and flipChildIndex must change
	 * before fillPage, which reads both to pick the entry and the page.
	 */
	public final void showIndex(int index, Animation inAnim, Animation outAnim)
	{
		if(index == this.currentIndex)
		{
			return;
		}
		
		this.currentIndex = index;
		// 0 becomes 1 and 1 becomes 0, so the fill targets the page not on screen, and showNext on
		// two children always reaches it.
		this.flipChildIndex = 1 - this.flipChildIndex;
		
		if(this.getView() != null)
		{
			ViewFlipper flipper = (ViewFlipper)this.getView().findViewById(R.id.viewflipper);
			this.fillPage(flipper);
			flipper.setInAnimation(inAnim);
			flipper.setOutAnimation(outAnim);
			flipper.showNext();
			
			this.saveIndexToIntent(currentIndex);
		}
		
		// Keeps the list in step when a list fragment sits in R.id.diclistcontainer; otherwise it
		// is skipped.
		if(this.getFragmentManager() != null)
		{
			DicListFragment listFragment = (DicListFragment)this.getFragmentManager().findFragmentById(R.id.diclistcontainer);
			if(listFragment != null)
			{
				listFragment.scrollToEntry(this.currentIndex);
			}
		}
	}
	
	/**
	 * Scans forward from currentIndex + 1 with wraparound for at most size - 1 steps; the first
	 * non-hidden entry wins. Example: size 5, current 3, entries 4 and 0 hidden: i = 4, then 5 - 5
	 * = 0, then 1, so index = 1. If every other entry is hidden, index stays current and showIndex
	 * returns at once.
	 */
	public void showNextItem()
	{
		int index = this.currentIndex;
		
		ArrayList<DictionaryItem> l = this.items;
		for(int sub = 1; sub < l.size(); sub++)
		{
			int i = index + sub;
			if(i >= l.size())
			{
				i -= l.size();
			}
			
			DictionaryItem item = l.get(i);
			if(!item.hidden)
			{
				index = i;
				break;
			}
		}
		
		showIndex(index, this.inAnimRightToLeft, this.outAnimRightToLeft);
	}
	
	public void showPreviousItem()
	{
		int index = this.currentIndex;
		
		ArrayList<DictionaryItem> l = this.items;
		for(int sub = 1; sub < l.size(); sub++)
		{
			// Example: current 0, sub 1 gives -1, wrapped to size - 1.
			int i = index - sub;
			if(i < 0)
			{
				i += l.size();
			}
			
			DictionaryItem item = l.get(i);
			if(!item.hidden)
			{
				index = i;
				break;
			}
		}
		
		showIndex(index, this.inAnimLeftToRight, this.outAnimLeftToRight);
	}
	
	// 前方から最初の非hiddenエントリにジャンプする
	public void jumpToIndex(int index)
	{
		// Starts at sub = 0, so the given index itself is accepted when visible. index must lie in
		// 0..size-1, because the single subtraction wraps only that range. If every entry is
		// hidden, index stays as given.
		for(int sub = 0; sub < this.items.size(); sub++)
		{
			int i = index + sub;
			if(i >= this.items.size())
			{
				i -= this.items.size();
			}
			
			DictionaryItem item = (DictionaryItem) this.items.get(i);
			if(!item.hidden)
			{
				index = i;
				break;
			}
		}
		
		if(index == this.currentIndex)
		{
			return;
		}
		
		this.currentIndex = index;
		this.flipChildIndex = 1 - this.flipChildIndex;
		
		if(this.getView() != null)
		{
			ViewFlipper flipper = (ViewFlipper)this.getView().findViewById(R.id.viewflipper);
			this.fillPage(flipper);
			// Null animations make the switch instant. Unlike showIndex, this does not ask the
			// list fragment to scroll.
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
			flipper.showNext();
			
			this.saveIndexToIntent(index);
		}
	}
	
	/**
	 * Writes the entry at currentIndex into flipper child flipChildIndex. Every slot is cleared
	 * first so values from the entry this reused page showed earlier do not linger. Images and
	 * terms are exclusive: terms appear only when the entry has no image names.
	 */
	public final void fillPage(ViewFlipper flipper)
	{
		View page = flipper.getChildAt(this.flipChildIndex);
		
		// A dictionary without entries, such as a chosen file that holds none, leaves the page empty.
		if(this.items.size() == 0)
		{
			return;
		}
		
		// Requires currentIndex < items.size().
		DictionaryItem dictionaryItem = (DictionaryItem) this.items.get(this.currentIndex);
		
		// Set on each fill so both pages forward touches; the scroll is reset because the page
		// keeps its old position.
		page.findViewById(R.id.scroll).setOnTouchListener(this);
		page.findViewById(R.id.scroll).scrollTo(0, 0);
		
		for(int viewId : symbolViewIds)
		{
			ImageView iv = (ImageView)page.findViewById(viewId);
			if(iv != null)
			{
				iv.setImageBitmap(null);
				iv.setImageDrawable(null);
				iv.setVisibility(View.GONE);
			}
		}
		
		for(int viewId : terminologyViewIds)
		{
			TextView tv = (TextView)page.findViewById(viewId);
			if(tv != null)
			{
				tv.setText(null);
				tv.setVisibility(View.GONE);
			}
		}
		
		if(dictionaryItem.imageNames.size() > 0)
		{
			ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
			
			for(int i = 0; i < dictionaryItem.imageNames.size(); i++)
			{
				try
				{
					InputStream is = null;
					
					Activity activity = this.getActivity();
					// With a content URI, each image name is a path appended to it; without one,
					// it is an asset name.
					Uri uri = ((ExApplication)activity.getApplication()).contentUri;
					if(uri != null)
					{
						Uri namedUri = Uri.withAppendedPath(uri, dictionaryItem.imageNames.get(i));
						is = activity.getContentResolver().openInputStream(namedUri);
					}
					else
					{
						is = activity.getResources().getAssets().open(dictionaryItem.imageNames.get(i));
					}
					
					if(is != null)
					{
						// A stream that fails to decode is skipped, so later images move into
						// earlier slots.
						Bitmap b = BitmapFactory.decodeStream(is);
						is.close();
						
						if(b != null)
						{
							bitmaps.add(b);
						}
					}
				}
				catch(IOException e)
				{
					// An image that cannot be opened is logged and skipped; the other images still
					// load.
					e.printStackTrace();
				}
			}
			
			for(int i = 0; i < symbolViewIds.length; i++)
			{
				if(i < bitmaps.size())
				{
					ImageView iv = (ImageView)page.findViewById(symbolViewIds[i]);
					if(iv != null)
					{
						iv.setImageBitmap(bitmaps.get(i));
						iv.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		else
		{
			for(int i = 0; i < terminologyViewIds.length; i++)
			{
				// A null term leaves its slot hidden, keeping later terms in their own slots.
				if(i < dictionaryItem.terms.size() && dictionaryItem.terms.get(i) != null)
				{
					TextView tv = (TextView)page.findViewById(terminologyViewIds[i]);
					if(tv != null)
					{
						tv.setText(new StringBuilder(" ").append(dictionaryItem.terms.get(i)).toString());
						// The entry's style value is passed as the Typeface style flags.
						tv.setTypeface(Typeface.SERIF, dictionaryItem.style);
						tv.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		TextView tv = (TextView)page.findViewById(R.id.category);
		if(tv != null)
		{
			tv.setText(dictionaryItem.sectionKey);
		}
		
		tv = (TextView)page.findViewById(R.id.name);
		if(tv != null)
		{
			tv.setText(dictionaryItem.name);
		}
		
		tv = (TextView)page.findViewById(R.id.name_alt);
		if(tv != null)
		{
			tv.setText(dictionaryItem.reading);
		}
		
		tv = (TextView)page.findViewById(R.id.description);
		if(tv != null)
		{
			// getWidth is 0 before layout, such as on the first fill from onCreateView; the
			// viewWidth > 0 checks then skip width clamping.
			float viewWidth = tv.getWidth();
			
			// Each reference places an image over the single character at sref.index in the
			// description.
			if(dictionaryItem.references.size() > 0)
			{
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				ssb.append(dictionaryItem.description);
				
				for(int i = 0; i < dictionaryItem.references.size(); i++)
				{
					SymbolReference sref = dictionaryItem.references.get(i);
					Bitmap bmp = null;
					
					try
					{
						InputStream is = null;
						
						Activity activity = this.getActivity();
						Uri uri = ((ExApplication)activity.getApplication()).contentUri;
						if(uri != null)
						{
							Uri namedUri = Uri.withAppendedPath(uri, sref.path);
							is = activity.getContentResolver().openInputStream(namedUri);
						}
						else
						{
							is = activity.getResources().getAssets().open(sref.path);
						}
						
						if(is != null)
						{
							bmp = BitmapFactory.decodeStream(is);
							is.close();
						}
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
					
					if(bmp != null)
					{
						// The height and width attributes give the two factors. A missing or
						// unparsed one is 0.
						float heightScale = this.parseDimension(sref.height, bmp.getHeight());
						float widthScale = this.parseDimension(sref.width, bmp.getWidth());
						
						// With neither size given, both axes scale by scaledDensity.
						if(widthScale == 0.0f && heightScale == 0.0f)
						{
							heightScale = widthScale = this.getResources().getDisplayMetrics().scaledDensity;
						}
						
						// Caps the width factor so the image fits the view width.
						if(viewWidth > 0 && viewWidth < (widthScale * bmp.getWidth()))
						{
							widthScale = viewWidth / bmp.getWidth();
						}
						
						// Only a width was given, so the height follows it and keeps the aspect
						// ratio.
						if(heightScale == 0.0f)
						{
							heightScale = widthScale;
						}
						
						// Only a height was given: the width follows it, and both shrink together
						// if that would exceed the view width.
						if(widthScale == 0.0f)
						{
							if(viewWidth > 0 && viewWidth < (heightScale * bmp.getWidth()))
							{
								widthScale = heightScale = viewWidth / bmp.getWidth();
							}
							else
							{
								widthScale = heightScale;
							}
						}
						
						// createScaledBitmap may return the source bitmap itself, so it is
						// recycled only when a new bitmap was made.
						if(widthScale != 1.0f || heightScale != 1.0f)
						{
							Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * widthScale), (int)(bmp.getHeight() * heightScale), true);
							if(!scaledBmp.equals(bmp))
							{
								bmp.recycle();
							}
							bmp = scaledBmp;
						}
						
						// At default density the drawable is enlarged by the screen density when
						// drawn, which offsets the division by density in parseDimension.
						bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
						
						// Images no taller than the font ascent sit on the baseline; taller ones
						// align to the bottom of the line.
						ImageSpan span = new ImageSpan(tv.getContext(), bmp,
							(-tv.getPaint().getFontMetricsInt().ascent >= bmp.getHeight()) ? ImageSpan.ALIGN_BASELINE : ImageSpan.ALIGN_BOTTOM
						);
						ssb.setSpan(span, sref.index, sref.index + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					}
					else
					{
						// An image that failed to load shrinks its placeholder character to size
						// 0, hiding it.
						AbsoluteSizeSpan span = new AbsoluteSizeSpan(0);
						ssb.setSpan(span, sref.index, sref.index + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					}
				}
				
				tv.setText(ssb);
			}
			else
			{
				tv.setText(dictionaryItem.description);
			}
		}
	}
	
	// サイズ指定 (数値, dp, sp, px, %) を画像に掛ける倍率に変換する
	public final float parseDimension(String sizeExp, int basePixel)
	{
		// Returns 0 for null or for any form not matched, such as decimals ("1.5dp"). Example:
		// "24dp", basePixel 48, density 2 gives 24 * 2 / 48 = 1.0, then 1.0 / 2 = 0.5. The "%"
		// form ignores basePixel. A digit run too long for an int makes Integer.parseInt throw
		// NumberFormatException, which this method does not catch.
		float scale = 0;
		
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		
		if(sizeExp != null)
		{
			float density = metrics.density;
			float scaledDensity = metrics.scaledDensity;
			
			sizeExp = sizeExp.trim();
			
			if(sizeExp.matches("[0-9]+"))
			{
				scale = Integer.parseInt(sizeExp) / (float)basePixel;
			}
			else if(sizeExp.matches("[0-9]+\\s*dp"))
			{
				scale = (Integer.parseInt(sizeExp.replaceAll("\\s*dp", ""))*density) / (float)basePixel;
			}
			else if(sizeExp.matches("[0-9]+\\s*sp"))
			{
				scale = (Integer.parseInt(sizeExp.replaceAll("\\s*sp", ""))*scaledDensity) / (float)basePixel;
			}
			else if(sizeExp.matches("[0-9]+\\s*px"))
			{
				scale = Integer.parseInt(sizeExp.replaceAll("\\s*px", "")) / (float)basePixel;
			}
			else if(sizeExp.matches("[0-9]+\\s*%"))
			{
				scale = (Integer.parseInt(sizeExp.replaceAll("\\s*%", ""))*scaledDensity) / 100;
			}
			
			// Applied to every matched form and to 0 alike.
			scale /= density;
		}
		
		return scale;
	}
	
	public final void saveIndexToIntent(int index)
	{
		Activity activity = this.getActivity();
		if(activity.getIntent() != null)
		{
			// getExtras returns a copy, so the value is written back with putExtras. Nothing is
			// saved when the intent has no extras.
			Bundle extras = activity.getIntent().getExtras();
			if(extras != null)
			{
				extras.putInt("detail_index", index);
				activity.getIntent().putExtras(extras);
			}
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		this.gestureDetector.onTouchEvent(event);
		// Returning false lets the scroll view still scroll on the same touches.
		return false;
	}
	
	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e)
	{
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e)
	{
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// The first event can be null when the detector did not see the down event.
		if(e1 == null || e2 == null)
		{
			return false;
		}
		
		// Only mostly horizontal flings count. Example: from x = 300 to x = 100 with 20 px of
		// vertical travel moves to the next entry.
		if(Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY()))
		{
			if(e1.getX() > e2.getX())
			{
				showNextItem();
				return true;
			}
			else if(e2.getX() > e1.getX())
			{
				showPreviousItem();
				return true;
			}
		}
		
		// Vertical flings are left to the scroll view.
		return false;
	}
}
