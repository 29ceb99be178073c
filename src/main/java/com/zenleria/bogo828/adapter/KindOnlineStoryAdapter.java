package com.zenleria.bogo828.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenleria.bogo828.R;
import com.zenleria.bogo828.activity.MyApplication;
import com.zenleria.bogo828.bean.StoryItem;
import com.zenleria.bogo828.download.DownloadManager;
import com.zenleria.bogo828.download.OnDownload;
import com.zenleria.bogo828.utils.SPUtils;
import com.zenleria.bogo828.view.MyAF;
import com.zenleria.bogo828.view.NumberCircleProgressBar;

import java.io.File;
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
		return mList == null ? 1 : mList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? mDescription : mList.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return position == 0 ? false : super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_kindonline, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (position == 0) {//分类介绍
			holder.desc_tv.setVisibility(View.VISIBLE);
			holder.content_ll.setVisibility(View.GONE);
			holder.desc_tv.setText(mDescription);
			return convertView;
		}
		holder.desc_tv.setVisibility(View.GONE);
		holder.content_ll.setVisibility(View.VISIBLE);

		final StoryItem item = mList.get(position - 1);
		String name = item.fileName;
		if (name.endsWith(".mp3") || name.endsWith(".MP3")) {
			name = name.substring(0, name.length() - 4);
		}
		holder.name_tv.setText(name);
		holder.subname_tv.setText(item.categoryName);
		// 正在播放的故事显示播放标志
		if (MyApplication.songlist != null && MyApplication.playingmusicId != -1 && MyApplication.playingmusicId < MyApplication.songlist.size()
				&& MyApplication.music_state == 1 && item.fileName.equals(MyApplication.songlist.get(MyApplication.playingmusicId).fileName)) {
			holder.iv_playing.setVisibility(View.VISIBLE);
		} else {
			holder.iv_playing.setVisibility(View.INVISIBLE);
		}

		holder.download_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((int) SPUtils.get(mContext, "member_id", -1) == -1) {
					mListener.onShowLoginPrompt();
				} else if (MyApplication.path != null) {
					item.isDownloading = true;
					item.finished = 0;
					DownloadManager.instance(mContext).startDownload(item.getStoryId(), item.getFileName(), item.getUrl(), item.getCategoryId(), item.getCategoryName(), null, new OnDownload() {
						@Override
						public void onDownloading(String url, int percent) {
							item.setFinished(percent);
							notifyDataSetChanged();
						}

						@Override
						public void onDownloadFinished(File file) {
							item.isDownloading = false;
							notifyDataSetChanged();
						}
					});
					notifyDataSetChanged();
				}
			}
		});

		if (item.isDownloading) {
			holder.progress_tv.setVisibility(View.VISIBLE);
			holder.progress_tv.setProgress(item.finished);
			holder.download_iv.setVisibility(View.GONE);
		} else {
			holder.progress_tv.setVisibility(View.GONE);
			// 已下载的文件不显示下载按钮
			if (MyApplication.path != null && new File(MyApplication.path, item.fileName).exists()) {
				holder.download_iv.setVisibility(View.GONE);
			} else {
				holder.download_iv.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	static class ViewHolder {
		TextView desc_tv;
		LinearLayout content_ll;
		MyAF iv_playing;
		TextView name_tv;
		TextView subname_tv;
		ImageView download_iv;
		NumberCircleProgressBar progress_tv;

		ViewHolder(View view) {
			desc_tv = (TextView) view.findViewById(R.id.tv_desc);
			content_ll = (LinearLayout) view.findViewById(R.id.ll_content);
			iv_playing = (MyAF) view.findViewById(R.id.iv_playing);
			name_tv = (TextView) view.findViewById(R.id.tv_name);
			subname_tv = (TextView) view.findViewById(R.id.tv_subname);
			download_iv = (ImageView) view.findViewById(R.id.iv_dowload);
			progress_tv = (NumberCircleProgressBar) view.findViewById(R.id.tv_progress);
		}
	}

	/** 未登录时点击下载，提示登录 */
	public interface OnShowLoginPrompt {
		void onShowLoginPrompt();
	}
}
