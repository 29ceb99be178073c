/*
 * Feeds a list whose first three rows are fixed and whose later rows each show one story. Row 0 is
 * a horizontal strip of story categories with images loaded through Volley, row 1 holds the
 * favorite and downloaded buttons, and row 2 is a title header. Navigation leaves through the Skip
 * callback as an Intent plus a request code. Download progress comes back through OnDownloadImpl,
 * which writes the percent and the downloading flag into the shared data list and updates a row's
 * progress view only while that row still shows the same story URL.
 */
package com.zenleria.bogo828.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.zenleria.bogo828.R;
import com.zenleria.bogo828.activity.DownloadedActivity;
import com.zenleria.bogo828.activity.FavoriteActivity;
import com.zenleria.bogo828.activity.KindOfStoryActivity;
import com.zenleria.bogo828.activity.MyApplication;
import com.zenleria.bogo828.bean.StoryAllData;
import com.zenleria.bogo828.bean.StoryCategoryInfo;
import com.zenleria.bogo828.bean.StoryItem;
import com.zenleria.bogo828.download.DownloadManager;
import com.zenleria.bogo828.download.OnDownload;
import com.zenleria.bogo828.utils.BitmapCache;
import com.zenleria.bogo828.utils.LogUtils;
import com.zenleria.bogo828.utils.MyBitmapUtils;
import com.zenleria.bogo828.utils.SPUtils;
import com.zenleria.bogo828.utils.Utils;
import com.zenleria.bogo828.view.MyAF;
import com.zenleria.bogo828.view.MySectionIndexer;
import com.zenleria.bogo828.view.NumberCircleProgressBar;

import java.io.File;
import java.util.List;

public class OnlineStoryListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private MySectionIndexer mIndexer;

	/**
	 * Row data: index 0 is read for storyCategoryInfos and indexes from 3 up for storyItem, so the
	 * list must keep that layout.
	 */
	private List<StoryAllData> data;
	private List<StoryItem> mList;
	/**
	 * Replaced each time row 0 is bound; the category click handlers read this field when clicked,
	 * so they use the most recently bound list.
	 */
	private List<StoryCategoryInfo> categoryInfos;
	private ImageLoader imageLoader;
	private int mLocationPosition = -1;
	private int checkedPosition = -1;
	private boolean isAnim = false;


	private ImageLoader.ImageListener listener;
	private Skip mCallback;


	public OnlineStoryListAdapter(List<StoryAllData> data,MySectionIndexer indexer, Context context){
		this.data = data;
		mIndexer = indexer;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// Each adapter instance creates its own Volley request queue, with BitmapCache as the
		// in-memory image cache.
		imageLoader = new ImageLoader(Volley.newRequestQueue(mContext),new BitmapCache());
	}
	public void setCheckedPosition(int position) {
		checkedPosition = position;
	}

	public void setIsAnim(boolean isAnim){
		this.isAnim = isAnim;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getView is never reached without data.
		return data == null ? 0:data.size();
	}

	@Override
	public Object getItem(int position) {
		return data == null ? null:data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public void setSkipListener(Skip callback) {
		this.mCallback = callback;
	}
	@Override
	public boolean isEnabled(int position) {
		// Rows 0 to 2 are disabled so list item clicks only come from story rows; the buttons
		// inside rows 0 and 1 still get their own listeners.
		return position<=2 ? false :super.isEnabled(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		final ViewHolder holder;
		LogUtils.e("pinner","position: "+position);

		if(convertView == null){
			// All rows share one layout with three sections switched by visibility, so a recycled
			// view can serve any position; each branch below must set the visibility of all three
			// sections.
			view = LayoutInflater.from(mContext).inflate(R.layout.item_storyview, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		}
		else {
			view = convertView;
			holder = (ViewHolder)convertView.getTag();
		}

		if (position == 0) {//故事分类
			holder.story_kinds_sv.setVisibility(View.VISIBLE);
			holder.week_recommend_rl.setVisibility(View.GONE);
			holder.content_ll.setVisibility(View.GONE);

			categoryInfos = data.get(position).storyCategoryInfos;
			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);//设置为横向滚动模式
			linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

			holder.story_kinds_rv.setLayoutManager(linearLayoutManager);
			// A new RecyclerView adapter is built and attached every time row 0 is bound,
			// replacing the previous one.
			SimpleRecyclerViewAdapter rvAdapter = new SimpleRecyclerViewAdapter(categoryInfos, R.layout.item_storygrid, mContext) {
				@Override
				public RecyclerView.ViewHolder buildHolder(View view) {

					return new MyViewHolder(view);
				}

				@Override
				public void bindData(RecyclerView.ViewHolder viewHolder, final int position) {
					final ImageView view = ((MyViewHolder) viewHolder).image;
					// Load failures are ignored, so the image view keeps whatever image it already
					// had.
					imageLoader.get(categoryInfos.get(position).imgurl, new ImageLoader.ImageListener() {
						@Override
						public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
							if (response.getBitmap() != null) {
								view.setImageBitmap( response.getBitmap());
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {

						}
					});

					((MyViewHolder) viewHolder).text.setText(categoryInfos.get(position).name);
					((MyViewHolder) viewHolder).text.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Request code 1 tells the Skip listener that the category screen was
							// opened; mCallback must already be set or this tap fails.
							Intent intent = new Intent(mContext, KindOfStoryActivity.class);
							intent.putExtra("categoryName",categoryInfos.get(position).name);
							intent.putExtra("categoryId",categoryInfos.get(position).id);
							intent.putExtra("categoryDescription",categoryInfos.get(position).description);
							intent.putExtra("categoryimg",categoryInfos.get(position).circleimgurl);
							mCallback.onSkip(intent,1);
						}
					});
					((MyViewHolder) viewHolder).image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Tapping the image opens the same screen with the same extras as
							// tapping the text.
							Intent intent = new Intent(mContext, KindOfStoryActivity.class);
							intent.putExtra("categoryName",categoryInfos.get(position).name);
							intent.putExtra("categoryId",categoryInfos.get(position).id);
							intent.putExtra("categoryDescription",categoryInfos.get(position).description);
							intent.putExtra("categoryimg",categoryInfos.get(position).circleimgurl);
							mCallback.onSkip(intent,1);
						}
					});

				}
			};

			holder.story_kinds_rv.setAdapter(rvAdapter);

		} else if (position == 1) {//每周推荐和收藏，下载
			holder.story_kinds_sv.setVisibility(View.GONE);
			holder.week_recommend_rl.setVisibility(View.VISIBLE);
			holder.content_ll.setVisibility(View.GONE);

			holder.favorite_iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, FavoriteActivity.class);
					// Request code 2 marks the favorites screen.
					mCallback.onSkip(intent, 2);
				}
			});

			holder.downloaded_iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, DownloadedActivity.class);
					// Request code 3 marks the downloaded screen.
					mCallback.onSkip(intent, 3);
				}
			});

		} else {//列表条目
			holder.story_kinds_sv.setVisibility(View.GONE);
			holder.week_recommend_rl.setVisibility(View.GONE);
			holder.content_ll.setVisibility(View.VISIBLE);
			holder.name_tv.setVisibility(View.VISIBLE);

			mIndexer.getSectionForPosition(position);


			// Row 2 is the section header: only the title shows, and the name, divider, playing
			// icon and download controls are hidden.
			if (2 == position) {
				holder.title_tv.setVisibility(View.VISIBLE);
				holder.name_tv.setVisibility(View.GONE);
				holder.divider_line.setVisibility(View.GONE);
				holder.iv_playing.setVisibility(View.GONE);
				holder.smalldownload_iv.setVisibility(View.GONE);
				holder.progress_tv.setVisibility(View.GONE);
			} else {
				holder.divider_line.setVisibility(View.VISIBLE);
				holder.name_tv.setVisibility(View.VISIBLE);
				if(holder.title_tv!=null) {
					holder.title_tv.setVisibility(View.GONE);
				}

				final StoryItem item = data.get(position).storyItem;

				if(item.fileName!=null){
					// Only a lowercase or uppercase mp3 ending is stripped, by dropping the last
					// four characters: "Tale.mp3" shows "Tale", while "Tale.Mp3" is shown whole.
					if(item.fileName.endsWith("MP3")||item.fileName.endsWith("mp3")) {
						holder.name_tv.setText(item.fileName.substring(0, item.fileName.length() - 4));
					}else{
						holder.name_tv.setText(item.fileName);
					}

					holder.subname_tv.setText(item.categoryName);
					// The playing icon shows only when playingmusicId is a valid index into
					// songlist, music_state is 1, and that song's file name equals this item's;
					// INVISIBLE keeps its space in the row.
					if (MyApplication.songlist!=null&&MyApplication.playingmusicId!=-1&&(MyApplication.playingmusicId<MyApplication.songlist.size()) && MyApplication.music_state == 1 && item.fileName.equals(MyApplication.songlist.get(MyApplication.playingmusicId).fileName)) {
						holder.iv_playing.setVisibility(View.VISIBLE);
					} else {
						holder.iv_playing.setVisibility(View.INVISIBLE);
					}

				}

				// The URL tag ties this recycled progress view to one story; OnDownloadImpl
				// compares it with the download URL before touching the view.
				holder.progress_tv.setTag(item.getUrl());
				// A fresh listener is made on every bind and keeps this position, which it uses to
				// update data when progress arrives.
				final OnDownloadImpl onDownloadImpl = new OnDownloadImpl(holder.progress_tv, position);

				holder.smalldownload_iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A stored member_id of -1 means no user is logged in, so the login prompt
						// is shown and nothing downloads.
						if((int) SPUtils.get(mContext,"member_id",-1)==-1){
							mCallback.onShowLoginPrompt();
							return;
						}else {

							// Without a download directory the tap does nothing.
							if (MyApplication.path != null) {

								// 保存storyId
								SPUtils.put(mContext, item.fileName, item.storyId);
								// The storyId is saved under the file name before the download
								// starts; progress and failure come back through onDownloadImpl.
								DownloadManager.instance(mContext).startDownload(item.getStoryId(), item.getFileName(), item.getUrl(), item.getCategoryId(), item.getCategoryName(), null, onDownloadImpl);
								holder.smalldownload_iv.setVisibility(View.GONE);
								holder.progress_tv.setVisibility(View.VISIBLE);
								holder.progress_tv.setProgress(0);

								// The flag lives on the item so that later binds of this row keep
								// showing the progress view instead of the button.
								item.isDownloading = true;
							}
						}
					}
				});

				// Restores the saved percent, since the recycled progress view may still show
				// another story's value.
				holder.progress_tv.setProgress(item.finished);

				if( item.isDownloading) {
					holder.progress_tv.setVisibility(View.VISIBLE);
					holder.smalldownload_iv.setVisibility(View.GONE);
				}
				else {
					holder.progress_tv.setVisibility(View.GONE);
					holder.smalldownload_iv.setVisibility(View.VISIBLE);

					// 已下载的文件不显示下载按钮
					if(MyApplication.path!=null && !item.isDownloading && item.fileName!=null && new File(MyApplication.path, item.fileName).exists()) {
						// A file already saved under MyApplication.path hides both the button and
						// the progress view.
						holder.progress_tv.setVisibility(View.GONE);
						holder.smalldownload_iv.setVisibility(View.GONE);
					}
				}

			}
		}




		return view;
	}

		/**
		 * Looks up each child view once per inflated row; getView reuses it through the view tag.
		 */
		public static class ViewHolder{
		public MyAF iv_playing;
		public HorizontalScrollView story_kinds_sv;
		public RecyclerView story_kinds_rv;
		public RelativeLayout week_recommend_rl;
		public LinearLayout content_ll;
		public TextView name_tv;
		public TextView title_tv;
		public TextView subname_tv;
		public ImageView favorite_iv;
		public ImageView downloaded_iv;
		public ImageView smalldownload_iv;
		public View divider_line;
		public NumberCircleProgressBar progress_tv;

		public ViewHolder(View view){
			this.iv_playing = (MyAF) view.findViewById(R.id.iv_playing);
			this.story_kinds_sv = (HorizontalScrollView)view.findViewById(R.id.sv_storykinds);
			this.week_recommend_rl = (RelativeLayout)view.findViewById(R.id.rl_week_recommend);
			this.favorite_iv = (ImageView)view.findViewById(R.id.iv_favorite);
			this.downloaded_iv = (ImageView)view.findViewById(R.id.iv_downloaded);
			this.content_ll = (LinearLayout)view.findViewById(R.id.ll_content);
			this.title_tv = (TextView)view.findViewById(R.id.tv_title);
			this.name_tv = (TextView)view.findViewById(R.id.tv_name);
			this.subname_tv = (TextView)view.findViewById(R.id.tv_subname);
			this.story_kinds_rv =  (RecyclerView) view.findViewById(R.id.rv_story);
			this.divider_line = view.findViewById(R.id.devider_line);
			this.smalldownload_iv = (ImageView)view.findViewById(R.id.iv_dowload);
			this.progress_tv = (NumberCircleProgressBar)view.findViewById(R.id.tv_progress);
		}

	}

	/** 创建圆角图片 */
	private Bitmap createRoundConerImage(Bitmap image) {
		// 获取目标宽高
		int width = Utils.dip2px(mContext, 140);
		int height = Utils.dip2px(mContext, 106);

		// 创建一个空白图片（参数长，宽，图片的质量（每个像素点用多少个字节表示））
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		// 获取画布
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		// 定义矩形
		Rect rect = new Rect(0, 0, width, height);
		// 定义矩形区域
		RectF rectF = new RectF(rect);

		// The rounded rectangle must be drawn before the SRC_IN mode is set, because SRC_IN keeps
		// the later bitmap only where earlier pixels are opaque; the 30 corner radius is in
		// pixels, not dp.
		paint.setAntiAlias(true); // 设置画笔无锯齿
		canvas.drawARGB(0, 0, 0, 0); // 填充整个,用透明色填充
		paint.setColor(0xff424242);// 设置画笔颜色
		// 画出圆角矩形
		canvas.drawRoundRect(rectF, 30, 30, paint);
		// 设置两张图片相交时的模式
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// 画出源图片
		canvas.drawBitmap(MyBitmapUtils.getBitmapThumbnail(MyBitmapUtils.ImageCrop(image), width, height),
				rect, rect, paint);
		return bitmap;
	}



	/**
	 * Holder for one category cell in the row-0 strip, holding its name text and image.
	 */
	class MyViewHolder extends RecyclerView.ViewHolder {
		public TextView text;
		public ImageView image;

		public MyViewHolder(View view){
			super(view);
			text = (TextView) itemView.findViewById(R.id.tv_text);
			image = (ImageView) itemView.findViewById(R.id.iv_image);
		}
	}

	/**
	 * Rebinds every visible row from data, which picks up changed flags and progress.
	 */
	public void refresh() {
		LogUtils.e("pinneradapter", "=====refresh");
		this.notifyDataSetChanged();
	}

	/**
	 * Lays the items out in one row: width is (column + 5) times the count, e.g. 3 items at 240 px
	 * each give (240 + 5) * 3 = 735 px, with one column per item; an empty list gives width 0.
	 */
	private void setGridView(GridView gridView, List<String> list) {

		int size = list.size();
		Log.e("pinnerlva", "size: " + size);
		int widthPix = 80;
		int length = Utils.dip2px(mContext, widthPix);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(length + 5) * size, LinearLayout.LayoutParams.WRAP_CONTENT);
		gridView.setLayoutParams(params);
		gridView.setColumnWidth(length);
		gridView.setHorizontalSpacing(5);
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setNumColumns(size);



	}

	/**
	 * Receives navigation out of the list; request codes are 1 for a category, 2 for favorites and
	 * 3 for downloaded.
	 */
	public interface Skip{
		public void onSkip(Intent intent, int requestCode);
		public void onShowLoginPrompt();
	}

	/**
	 * Listener for one story's download. Only the NumberCircleProgressBar constructor is used
	 * here, so pb stays null and its branch is skipped.
	 */
	class OnDownloadImpl implements OnDownload {
		public ProgressBar pb;
		public int finished;
		public NumberCircleProgressBar progress_tv;
		public int position;

		public OnDownloadImpl(ProgressBar pb,int position) {
			this.pb = pb;
			this.position = position;
		}
		public OnDownloadImpl(NumberCircleProgressBar pb,int position) {
			this.progress_tv = pb;
			this.position = position;
		}

		@Override
		public void onDownloading(String retUrl, int finished) {
			this.finished = finished;
			Log.i("mediaAdapter", "onDownloading------------");
			String pbUrl = null;
			if (progress_tv != null) {
				pbUrl = (String) progress_tv.getTag();
			}
			// 故事的进度总是记下；行已换给别的故事时，完成后刷新列表
			if (finished == 100) {
				// At 100 the flag is cleared before the percent is saved, so the next bind shows
				// the finished state instead of the progress view.
				data.get(position).storyItem.isDownloading = false;
			}
			data.get(position).storyItem.setFinished(finished);
			// Only a row still tagged with this URL is updated directly; if the row was recycled
			// for another story the view is left alone, and at 100 a full refresh rebinds the
			// finished row so its file check hides the button.
			if (pbUrl != null && retUrl.equals(pbUrl)) {
				if (pb != null) {
					pb.setProgress(finished);
				}
				if (progress_tv != null) {
					progress_tv.setProgress(finished);
					if (finished == 100) {
						// The finished progress view is hidden; the download button stays hidden
						// from the click until the next bind applies the file-exists check.
						progress_tv.setVisibility(View.GONE);

					}
				}
				Log.i("mediaAdapter", finished + "%");
			} else if (finished == 100) {
				notifyDataSetChanged();
			}
		}

		@Override
		public void onDownloadFinished(File downloadFile) {
			if (downloadFile == null) {// 下载失败：重新显示下载按钮
				// A null file means the download failed: clearing the flag and rebinding brings
				// the download button back, while a non-null file changes nothing here because
				// completion is already handled at 100 percent.
				data.get(position).storyItem.isDownloading = false;
				notifyDataSetChanged();
			}
		}
	}

}
