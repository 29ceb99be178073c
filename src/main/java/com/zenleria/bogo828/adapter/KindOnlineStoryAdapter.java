/*
 * Shows one category: row 0 is the category description, and row n shows mList[n-1]. Story rows
 * reuse DownloadAdapter.showStory for the name and playing icon and MediaAdapter.showDownload for
 * the progress ring or download icon. Tapping the download icon either asks the listener to prompt
 * for login when no member_id is stored, or starts MediaAdapter.download, which refreshes this
 * adapter as progress comes in.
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
import com.zenleria.bogo828.utils.SPUtils;

import java.util.List;

/**
 * 分类故事列表：第0行为分类介绍，其后为故事
 */
public class KindOnlineStoryAdapter extends BaseAdapter {

	private Context mContext;
	private List<StoryItem> mList;
	private String mDescription;
	private OnShowLoginPrompt mListener;

	public KindOnlineStoryAdapter(Context context, List<StoryItem> list, String description) {
		mContext = context;
		mList = list;
		mDescription = description;
	}

	public void setListener(OnShowLoginPrompt listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		// One extra row for the description; a null list still gives the description row on its
		// own.
		return mList == null ? 1 : mList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Positions from 1 on are shifted down by one to index the list.
		return position == 0 ? mDescription : mList.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// The description row cannot be clicked or selected.
		return position == 0 ? false : super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// One layout serves both kinds of row, so each branch sets both visibilities to undo
		// whatever state a recycled row had.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_kindonline, parent, false);
		}
		TextView desc_tv = (TextView) convertView.findViewById(R.id.tv_desc);
		View content_ll = convertView.findViewById(R.id.ll_content);
		if (position == 0) {//分类介绍
			desc_tv.setVisibility(View.VISIBLE);
			content_ll.setVisibility(View.GONE);
			desc_tv.setText(mDescription);
			return convertView;
		}
		desc_tv.setVisibility(View.GONE);
		content_ll.setVisibility(View.VISIBLE);

		final StoryItem item = mList.get(position - 1);
		DownloadAdapter.showStory(convertView, item);
		((TextView) convertView.findViewById(R.id.tv_subname)).setText(item.categoryName);
		// A new listener is set on each bind so it captures this row's item.
		convertView.findViewById(R.id.iv_dowload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 is the default when no member_id has been stored, and it is read as not
				// logged in.
				if ((int) SPUtils.get(mContext, "member_id", -1) == -1) {
					mListener.onShowLoginPrompt();
				} else {
					MediaAdapter.download(KindOnlineStoryAdapter.this, mContext, item);
				}
			}
		});
		MediaAdapter.showDownload(convertView, item);
		return convertView;
	}

	/** 未登录时点击下载，提示登录 */
	public interface OnShowLoginPrompt {
		void onShowLoginPrompt();
	}
}
