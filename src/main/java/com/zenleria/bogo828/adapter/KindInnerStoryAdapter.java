/*
 * Lists StoryItems from a list that is already sorted, with a letter header above the first item
 * of each letter group. getView asks getPositionForSection for the first index whose sortLetters
 * starts with this row's letter and shows the header only when that index is the row itself. A
 * ViewHolder kept in the view tag saves the child lookups on recycled rows.
 */
package com.zenleria.bogo828.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenleria.bogo828.R;
import com.zenleria.bogo828.bean.StoryItem;

import java.util.List;

/**
 * 内置故事列表（按拼音首字母排好序）
 */
public class KindInnerStoryAdapter extends BaseAdapter {

	private Context mContext;
	private List<StoryItem> mList;

	public KindInnerStoryAdapter(Context context, List<StoryItem> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_kindinner, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// sortLetters must be non-empty here, because its first character decides the section.
		StoryItem item = mList.get(position);
		// 每个字母的第一条显示字母标题
		if (position == getPositionForSection(item.sortLetters.charAt(0))) {
			holder.letter_tv.setVisibility(View.VISIBLE);
			holder.letter_tv.setText(item.sortLetters);
		} else {
			holder.letter_tv.setVisibility(View.GONE);
		}
		String name = item.fileName;
		if (name.endsWith(".mp3") || name.endsWith(".MP3")) {
			name = name.substring(0, name.length() - 4);
		}
		holder.name_tv.setText(name);
		return convertView;
	}

	/** 首字母为section的第一条的位置，没有则为-1 */
	public int getPositionForSection(int section) {
		// Linear scan on every call, so each getView costs time in proportion to the list size;
		// for items A, A, B the section 'B' returns 2.
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).sortLetters.charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Caches the two text views of a row so they are looked up only when the row is inflated.
	 */
	static class ViewHolder {
		TextView letter_tv;
		TextView name_tv;

		ViewHolder(View view) {
			letter_tv = (TextView) view.findViewById(R.id.tv_letter);
			name_tv = (TextView) view.findViewById(R.id.tv_name);
		}
	}
}
