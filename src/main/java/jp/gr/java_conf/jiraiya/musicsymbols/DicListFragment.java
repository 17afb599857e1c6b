/*
 * Lists the non-hidden entries of the application's dictionary with a search box and drives
 * DetailFragment. Typing stores the lowercased text as the list's filter and rebuilds the adapter.
 * The search also keeps the detail entry, or the top row, selected, and moves the detail view off
 * an entry that the filter hid. Tapping a row either jumps the detail fragment in place or starts
 * DetailActivity with the "detail_index" extra. EntryList's getRawPosition and getVisiblePosition
 * translate between list-view positions and the raw indices DetailFragment uses.
 */
package jp.gr.java_conf.jiraiya.musicsymbols;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.dictionary.DictionaryAdapter;
import app.dictionary.DictionaryItem;
import app.dictionary.EntryList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class DicListFragment extends Fragment
{
	/**
	 * Shared with ExApplication.dictionary and DetailFragment.items.
	 */
	public EntryList items = null;
	
	public TextWatcher searchTextWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
			if(DicListFragment.this.getFragmentManager() == null)
			{
				return;
			}
			
			DetailFragment detailFragment = (DetailFragment)DicListFragment.this.getFragmentManager().findFragmentById(R.id.detailcontainer);
			
			if(DicListFragment.this.getView() == null)
			{
				return;
			}
			
			ListView lv = (ListView)DicListFragment.this.getView().findViewById(R.id.termList);
			
			/* 現在開いている項目を保持 */
			int topIndex = items.getRawPosition(lv.getFirstVisiblePosition());
			// The entry shown in the detail fragment takes precedence over the top row.
			int currentIndex = (detailFragment != null && detailFragment.getActivity() != null) ? detailFragment.currentIndex : topIndex;
			
			// フィルタリング
			EntryList list = DicListFragment.this.items;
			String filterText = s.toString();
			if(filterText == null)
			{
				filterText = "";
			}
			// The filter is stored lowercased, so it is reapplied only when the lowercased text
			// differs.
			if(!filterText.toLowerCase(Locale.ENGLISH).equals(list.filterText))
			{
				list.filterText = filterText.toLowerCase(Locale.ENGLISH);
				list.applyFilter();
			}
			DicListFragment.this.refreshList(DicListFragment.this.getView());
			lv.setSelection(DicListFragment.this.items.getVisiblePosition(currentIndex));
			
			/* 系統が変化した場合にDetailFragmentも連動させる */
			if(detailFragment != null && detailFragment.getActivity() != null && currentIndex < items.size() && ((DictionaryItem) items.get(currentIndex)).hidden)
			{
				detailFragment.jumpToIndex(currentIndex);
			}
		}
	};
	
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// position counts only visible rows, so it is translated to a raw index first.
			int itemIndex = items.getRawPosition(position);
			if(itemIndex >= 0 && DicListFragment.this.getFragmentManager() != null)
			{
				DetailFragment detailFragment = (DetailFragment)DicListFragment.this.getFragmentManager().findFragmentById(R.id.detailcontainer);
				if(detailFragment != null && detailFragment.getActivity() != null)
				{
					/* 2画面表示の場合 */
					detailFragment.jumpToIndex(itemIndex);
				}
				else
				{
					/* 1画面表示の場合 */
					MainActivity activity = (MainActivity)getActivity();
					if(activity != null)
					{
						Intent intent = new Intent(activity.getApplicationContext(), DetailActivity.class);
						Bundle extras = new Bundle();
						extras.putInt("detail_index", itemIndex);
						intent.putExtras(extras);
						activity.startActivityForResult(intent, 1);
					}
				}
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		View view = inflater.inflate(R.layout.fragment_diclist, container, false);
		
		Activity activity = this.getActivity();
		
		this.items = ((ExApplication)activity.getApplication()).dictionary;
		
		// The list is filled and both listeners attached only when the intent carries extras;
		// otherwise the list stays empty.
		if(activity.getIntent() != null && activity.getIntent().getExtras() != null)
		{
			// initialize view
			this.refreshList(view);
			
			((ListView)view.findViewById(R.id.termList))
				.setOnItemClickListener(this.itemClickListener);
			
			((EditText)view.findViewById(R.id.searchText))
				.addTextChangedListener(this.searchTextWatcher);
		}
		
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		this.items = null;
		
		super.onDestroyView();
	}
	
	public void scrollToEntry(int entryIndex)
	{
		// Negative positions are ignored.
		int position = this.items.getVisiblePosition(entryIndex);
		
		if(position >= 0 && this.getView() != null)
		{
			ListView lv = (ListView)this.getView().findViewById(R.id.termList);
			// Scrolls only when the row is at or beyond the visible edges. Example: visible
			// 10..20, position 15 stays put, while 20 or 25 is scrolled to the top.
			if(position <= lv.getFirstVisiblePosition() || lv.getLastVisiblePosition() <= position)
			{
				lv.setSelection(position);
			}
		}
	}
	
	/** ソート順の変更 **/
	public void setSortOrder(int sort)
	{
		// Sorts only on a change. Sorting the shared list in place means raw indices held
		// elsewhere, such as DetailFragment.currentIndex, now refer to whatever entry moved into
		// that slot.
		if(this.items.sortMode != sort)
		{
			this.items.sortMode = sort;
			Collections.sort(this.items, this.items.new EntryComparator());
			
			this.refreshList(this.getView());
		}
	}
	
	/** フィルタの変更 **/
	public void refreshList(View layoutView)
	{
		// Builds a new adapter over only the visible entries on each call.
		ArrayList<DictionaryItem> itemList = new ArrayList<>();
		for(int i = 0; i < this.items.size(); i++)
		{
			DictionaryItem item = (DictionaryItem) this.items.get(i);
			if(!item.hidden)
			{
				itemList.add(item);
			}
		}
		
		// set list
		DictionaryAdapter adapter = new DictionaryAdapter(this.getActivity(), 0, itemList);
		ListView lv = (ListView)layoutView.findViewById(R.id.termList);
		lv.setAdapter(adapter);
	}
}
