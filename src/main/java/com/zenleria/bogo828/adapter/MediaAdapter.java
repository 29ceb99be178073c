/*
 * Adds a category subtitle, a name tap and a download button to the downloaded-list adapter. In
 * edit mode a name tap toggles the item's check; otherwise it reports the position to the
 * listener. The static download and showDownload methods are shared with KindOnlineStoryAdapter.
 * download marks the item as downloading and starts DownloadManager with callbacks that write
 * progress onto the item and call notifyDataSetChanged. showDownload then reads those item fields
 * to choose between the progress ring and the download icon.
 */
package com.zenleria.bogo828.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenleria.bogo828.R;
import com.zenleria.bogo828.activity.MyApplication;
import com.zenleria.bogo828.bean.StoryItem;
import com.zenleria.bogo828.download.DownloadManager;
import com.zenleria.bogo828.download.OnDownload;
import com.zenleria.bogo828.view.NumberCircleProgressBar;

import java.io.File;
import java.util.List;

/**
 * 我喜欢（收藏）列表
 */
public class MediaAdapter extends DownloadAdapter {

	private OnAdapterClickListener mListener;

	public MediaAdapter(Context context, List<StoryItem> list) {
		// item_media must also hold tv_subname, iv_dowload and tv_progress for getView and
		// showDownload.
		super(context, list, R.layout.item_media);
	}

	public void setOnclickListener(OnAdapterClickListener listener) {
		mListener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		final StoryItem item = mList.get(position);
		((TextView) row.findViewById(R.id.tv_subname)).setText(item.categoryName);
		row.findViewById(R.id.tv_name).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In edit mode the tap toggles the stored flag and redraws, and the check box then
				// follows it through the parent getView.
				if (isEditable()) {
					item.setIsCheck(!item.isCheck());
					notifyDataSetChanged();
				} else if (mListener != null) {
					mListener.onClickText(position);
				}
			}
		});
		row.findViewById(R.id.iv_dowload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is told first, and the download starts whether or not a listener is
				// set.
				if (mListener != null) {
					mListener.onClickDownloadButton(position);
				}
				download(MediaAdapter.this, mContext, item);
			}
		});
		showDownload(row, item);
		return row;
	}

	/** 下载故事（未设存储路径时不下载），进度记在条目上并刷新列表 */
	static void download(final BaseAdapter adapter, Context context, final StoryItem item) {
		// With no storage path nothing happens, and the list is not refreshed either.
		if (MyApplication.path != null) {
			item.isDownloading = true;
			item.finished = 0;
			DownloadManager.instance(context).startDownload(item.getStoryId(), item.getFileName(), item.getUrl(), item.getCategoryId(), item.getCategoryName(), null, new OnDownload() {
				@Override
				public void onDownloading(String url, int percent) {
					item.setFinished(percent);
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onDownloadFinished(File file) {
					item.isDownloading = false;
					adapter.notifyDataSetChanged();
				}
			});
			// Redraws at once so the row switches to the progress ring at 0 before any callback
			// arrives.
			adapter.notifyDataSetChanged();
		}
	}

	/** 下载中显示进度环；已下载的文件不显示下载按钮 */
	static void showDownload(View row, StoryItem item) {
		NumberCircleProgressBar progress_tv = (NumberCircleProgressBar) row.findViewById(R.id.tv_progress);
		View download_iv = row.findViewById(R.id.iv_dowload);
		if (item.isDownloading) {
			progress_tv.setVisibility(View.VISIBLE);
			progress_tv.setProgress(item.finished);
			download_iv.setVisibility(View.GONE);
		} else {
			progress_tv.setVisibility(View.GONE);
			// A file with the same name under path hides the button; e.g. if path/Bear.mp3 exists,
			// the item with fileName Bear.mp3 shows no download icon.
			if (MyApplication.path != null && new File(MyApplication.path, item.fileName).exists()) {
				download_iv.setVisibility(View.GONE);
			} else {
				download_iv.setVisibility(View.VISIBLE);
			}
		}
	}

	public interface OnAdapterClickListener {
		void onClickText(int position);

		void onClickDownloadButton(int position);
	}
}
