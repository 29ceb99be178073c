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
import com.zenleria.bogo828.view.MyAF;

import java.util.List;

/**
 * 已下载列表
 */
public class DownloadAdapter extends BaseAdapter {

	private Context mContext;
	private List<StoryItem> mList;
	private boolean mEditable = false;

	public DownloadAdapter(Context context, List<StoryItem> list) {
		mContext = context;
		mList = list;
	}

	public void setEditable(boolean editable) {
		mEditable = editable;
	}

	public boolean isEditable() {
		return mEditable;
	}

	/** 全选/取消全选 */
	public void setSelectAll(boolean selectAll) {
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_download, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		StoryItem item = mList.get(position);
		String name = item.fileName;
		if (name.endsWith(".mp3") || name.endsWith(".MP3")) {
			name = name.substring(0, name.length() - 4);
		}
		holder.name_tv.setText(name);
		holder.check_cb.setVisibility(mEditable ? View.VISIBLE : View.GONE);
		holder.check_cb.setChecked(item.isCheck());
		// 正在播放的故事显示播放标志
		if (MyApplication.songlist != null && MyApplication.playingmusicId != -1 && MyApplication.playingmusicId < MyApplication.songlist.size()
				&& MyApplication.music_state == 1 && item.fileName.equals(MyApplication.songlist.get(MyApplication.playingmusicId).fileName)) {
			holder.iv_playing.setVisibility(View.VISIBLE);
		} else {
			holder.iv_playing.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	static class ViewHolder {
		CheckBox check_cb;
		MyAF iv_playing;
		TextView name_tv;

		ViewHolder(View view) {
			check_cb = (CheckBox) view.findViewById(R.id.cb_check);
			iv_playing = (MyAF) view.findViewById(R.id.iv_playing);
			name_tv = (TextView) view.findViewById(R.id.tv_name);
		}
	}
}
