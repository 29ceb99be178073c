package com.zenleria.bogo828.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenleria.bogo828.R;
import com.zenleria.bogo828.activity.MyApplication;
import com.zenleria.bogo828.bean.StoryItem;
import com.zenleria.bogo828.download.DownloadManager;
import com.zenleria.bogo828.download.OnDownload;
import com.zenleria.bogo828.view.MyAF;
import com.zenleria.bogo828.view.NumberCircleProgressBar;

import java.io.File;
import java.util.List;

/**
 * 我喜欢（收藏）列表
 */
public class MediaAdapter extends BaseAdapter {

	private Context mContext;
	private List<StoryItem> mList;
	private boolean mEditable = false;
	private OnAdapterClickListener mListener;

	public MediaAdapter(Context context, List<StoryItem> list) {
		mContext = context;
		mList = list;
	}

	public void setOnclickListener(OnAdapterClickListener listener) {
		mListener = listener;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_media, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final StoryItem item = mList.get(position);
		String name = item.fileName;
		if (name.endsWith(".mp3") || name.endsWith(".MP3")) {
			name = name.substring(0, name.length() - 4);
		}
		holder.name_tv.setText(name);
		holder.subname_tv.setText(item.categoryName);
		holder.check_cb.setVisibility(mEditable ? View.VISIBLE : View.GONE);
		holder.check_cb.setChecked(item.isCheck());
		// 正在播放的故事显示播放标志
		if (MyApplication.songlist != null && MyApplication.playingmusicId != -1 && MyApplication.playingmusicId < MyApplication.songlist.size()
				&& MyApplication.music_state == 1 && item.fileName.equals(MyApplication.songlist.get(MyApplication.playingmusicId).fileName)) {
			holder.iv_playing.setVisibility(View.VISIBLE);
		} else {
			holder.iv_playing.setVisibility(View.INVISIBLE);
		}

		holder.name_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEditable) {
					item.setIsCheck(!item.isCheck());
					notifyDataSetChanged();
				} else if (mListener != null) {
					mListener.onClickText(position);
				}
			}
		});
		holder.download_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClickDownloadButton(position);
				}
				if (MyApplication.path != null) {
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
		CheckBox check_cb;
		MyAF iv_playing;
		TextView name_tv;
		TextView subname_tv;
		ImageView download_iv;
		NumberCircleProgressBar progress_tv;

		ViewHolder(View view) {
			check_cb = (CheckBox) view.findViewById(R.id.cb_check);
			iv_playing = (MyAF) view.findViewById(R.id.iv_playing);
			name_tv = (TextView) view.findViewById(R.id.tv_name);
			subname_tv = (TextView) view.findViewById(R.id.tv_subname);
			download_iv = (ImageView) view.findViewById(R.id.iv_dowload);
			progress_tv = (NumberCircleProgressBar) view.findViewById(R.id.tv_progress);
		}
	}

	public interface OnAdapterClickListener {
		void onClickText(int position);

		void onClickDownloadButton(int position);
	}
}
