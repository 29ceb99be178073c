/*
 * Fills a ListView with StoryItem rows inflated from a layout the constructor chooses. In edit
 * mode each row shows a check box that mirrors the item's isCheck flag, and showStory sets the
 * name and the playing icon. The check state is stored on the items, not in the adapter, so
 * setSelectAll followed by refresh redraws every box. The static showStory is shared with the
 * other list adapters, which call it on their own rows.
 */
package com.zenleria.bogo828.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenleria.bogo828.R;
import com.zenleria.bogo828.activity.MyApplication;
import com.zenleria.bogo828.bean.StoryItem;

import java.util.List;

/**
 * 已下载列表（编辑模式可勾选）；我喜欢列表 MediaAdapter 在此之上加分类、点击与下载
 */
public class DownloadAdapter extends BaseAdapter {

	protected Context mContext;
	protected List<StoryItem> mList;
	private boolean mEditable = false;
	private int mLayoutId;

	public DownloadAdapter(Context context, List<StoryItem> list) {
		this(context, list, R.layout.item_download);
	}

	/**
	 * Subclasses pass their own row layout, which must contain cb_check, tv_name and iv_playing
	 * because getView and showStory look them up.
	 */
	protected DownloadAdapter(Context context, List<StoryItem> list, int layoutId) {
		mContext = context;
		mList = list;
		mLayoutId = layoutId;
	}

	public void setEditable(boolean editable) {
		mEditable = editable;
	}

	public boolean isEditable() {
		return mEditable;
	}

	/** 全选/取消全选 */
	public void setSelectAll(boolean selectAll) {
		// Only changes the flags; call refresh() afterwards so the rows redraw.
		for (StoryItem item : mList) {
			item.setIsCheck(selectAll);
		}
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public void refresh(List<StoryItem> list) {
		mList = list;
		notifyDataSetChanged();
	}

	public List<StoryItem> getList() {
		return mList;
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
		// Recycled rows are reused without a holder, so every child view is looked up again on
		// each call.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
		}
		StoryItem item = mList.get(position);
		CheckBox check_cb = (CheckBox) convertView.findViewById(R.id.cb_check);
		check_cb.setVisibility(mEditable ? View.VISIBLE : View.GONE);
		check_cb.setChecked(item.isCheck());
		showStory(convertView, item);
		return convertView;
	}

	/** 故事名（去掉扩展名）；正在播放的故事显示播放标志 */
	static void showStory(View row, StoryItem item) {
		String name = item.fileName;
		// Only the exact lowercase or uppercase extension is removed, e.g. "Bear.mp3" becomes
		// "Bear" while "Bear.Mp3" stays as it is.
		if (name.endsWith(".mp3") || name.endsWith(".MP3")) {
			name = name.substring(0, name.length() - 4);
		}
		((TextView) row.findViewById(R.id.tv_name)).setText(name);
		// The bounds checks keep songlist.get in range; the icon shows only when music_state is 1
		// and the current song's file name equals this item's.
		if (MyApplication.songlist != null && MyApplication.playingmusicId != -1 && MyApplication.playingmusicId < MyApplication.songlist.size()
				&& MyApplication.music_state == 1 && item.fileName.equals(MyApplication.songlist.get(MyApplication.playingmusicId).fileName)) {
			row.findViewById(R.id.iv_playing).setVisibility(View.VISIBLE);
		} else {
			row.findViewById(R.id.iv_playing).setVisibility(View.INVISIBLE);
		}
	}
}
