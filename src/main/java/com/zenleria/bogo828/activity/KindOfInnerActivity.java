/*
 * Shows the tracks of one category, chosen by the "kind" extra (1 to 4), as a list with a letter
 * side bar, and drives playback by sending two-number commands through myApplication. Tapping an
 * item or a player button updates the playback state shared in myApplication, shows a loading
 * popup for four seconds, and sends the command from a background thread after a short sleep. The
 * player bar and title are refreshed from that shared state whenever the screen resumes, an item
 * or the play button is used, or an "action.player_state_changed" broadcast arrives. The receiver
 * is registered in onCreate and unregistered in onDestroy.
 */
package com.zenleria.bogo828.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.zenleria.bogo828.R;
import com.zenleria.bogo828.adapter.KindInnerStoryAdapter;
import com.zenleria.bogo828.bean.StoryItem;
import com.zenleria.bogo828.pinyin.CharacterParser;
import com.zenleria.bogo828.pinyin.PinyinUtils;
import com.zenleria.bogo828.view.SideBar;
import com.zenleria.bogo828.view.SideBar.OnTouchingLetterChangedListener;

import java.util.ArrayList;
import java.util.List;

public class KindOfInnerActivity extends BaseActivity implements OnClickListener
{

	private final static String Tag = "KindofStoryActiity";
	private TextView topcenter_tv;

	/**
	 * Category number read from the "kind" extra; it picks the title, the string array and
	 * startIndex, and is compared with myApplication.innerCurrentSort to decide whether the player
	 * bar belongs to this screen.
	 */
	private int sort = 1;
	private List<StoryItem> list = new ArrayList<StoryItem>();
	private KindInnerStoryAdapter mAdapter;
	private ListView mListView;
	private SideBar sideBar;
	private TextView dialog;
	private String sortString;

	private LinearLayout playing_ll;
	private ImageView playing_pre;
	private ImageView playing_play;
	private ImageView playing_next;

	private TextView back_tv;
	private ImageView back_iv;

	/**
	 * Truncated to int on press and on release; subtracting the two still gives the elapsed
	 * milliseconds for a short press.
	 */
	private int clickTime = -1;
	/**
	 * Press swaps the back icon and text to their pressed look; release restores them and finishes
	 * the activity only if it came within MyApplication.SHORT_CLICK ms of the press. Returning
	 * true consumes every event, so these views receive no click callbacks.
	 */
	private OnTouchListener touchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				switch (v.getId())
				{

				case R.id.iv_back:
				case R.id.tv_back:

					clickTime = (int) System.currentTimeMillis();

					back_iv.setImageResource(R.mipmap.left_return_press);
					back_tv.setTextColor(getResources().getColor(R.color.pressed_color));
					break;

				}
				break;
			case MotionEvent.ACTION_UP:
				switch (v.getId())
				{
				case R.id.iv_back:
				case R.id.tv_back:
					int currTime = (int) System.currentTimeMillis();

					back_iv.setImageResource(R.mipmap.left_return_normal);
					back_tv.setTextColor(getResources().getColor(R.color.context_color));
					if (currTime - clickTime <= MyApplication.SHORT_CLICK)
					{
						KindOfInnerActivity.this.finish();
						KindOfInnerActivity.this.overridePendingTransition(R.anim.hold_on,
								R.anim.slide_right);
					}
					break;
				}
				break;
			default:
				break;
			}
			return true;
		}
	};
	/**
	 * Global index of this category's first track, set by sortListData; it stays -1 until that
	 * runs.
	 */
	private int startIndex = -1;
	/**
	 * Message 0 opens the loading popup and message 1 closes it; showCountdownPopupview posts
	 * message 1 with a 4000 ms delay.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				if (mPopupWindow != null)
				{
					mPopupWindow.dismiss();
				}
				break;
			case 0:
				showCountdownPopupview();
				break;
			default:
				break;
			}
		};
	};

	private PopupWindow mPopupWindow;
	private int count = 0;
	private AnimationDrawable countdownDrawable;
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Marks that playback has started and redraws the player bar and title from the shared
			// state.
			if (intent.getAction().equals("action.player_state_changed"))
			{
				if (!myApplication.isPlayed)
				{
					myApplication.isPlayed = true;
				}
				updatePlayingView();
			}

		}
	};

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kindofinner);
		sort = getIntent().getIntExtra("kind", 1);
		initView();

		IntentFilter filter = new IntentFilter("action.player_state_changed");
		registerReceiver(mReceiver, filter);
	}

	private void initView()
	{
		topcenter_tv = (TextView) findViewById(R.id.tv_center);

		// A kind outside 1 to 4 sets no title and leaves sortString null.
		if (sort == 1)
		{
			topcenter_tv.setText(R.string.text_inner_storys_sort1);
			sortString = getString(R.string.text_inner_storys_sort1);
		} else if (sort == 2)
		{
			topcenter_tv.setText(R.string.text_inner_storys_sort2);
			sortString = getString(R.string.text_inner_storys_sort2);
		} else if (sort == 3)
		{
			topcenter_tv.setText(R.string.text_inner_storys_sort3);
			sortString = getString(R.string.text_inner_storys_sort3);
		} else if (sort == 4)
		{
			topcenter_tv.setText(R.string.text_inner_storys_sort4);
			sortString = getString(R.string.text_inner_storys_sort4);
		}

		back_tv = (TextView) findViewById(R.id.tv_back);
		back_iv = (ImageView) findViewById(R.id.iv_back);
		back_tv.setOnTouchListener(touchListener);
		back_iv.setOnTouchListener(touchListener);

		playing_ll = (LinearLayout) findViewById(R.id.ll_playing);
		playing_pre = (ImageView) findViewById(R.id.btn_playing_pre);
		playing_play = (ImageView) findViewById(R.id.btn_playing_play);
		playing_next = (ImageView) findViewById(R.id.btn_playing_next);
		playing_pre.setOnClickListener(this);
		playing_play.setOnClickListener(this);
		playing_next.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.lv_week);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.tv_dialog);

		sortListData();
		mAdapter = new KindInnerStoryAdapter(this, list);

		mListView.setAdapter(mAdapter);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener()
		{
			@Override
			public void onTouchingLetterChanged(String s)
			{
				// Gets the first list position for the touched letter; -1 means no item carries
				// it, so the list does not move.
				int position = mAdapter.getPositionForSection(s.charAt(0));
				if (position != -1)
				{
					mListView.setSelection(position);
				}

			}
		});

		mListView.setOnScrollListener(new OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount)
			{

			}
		});
		mListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				if (!myApplication.isPlayed)
				{
					myApplication.isPlayed = true;
				}
				// Shared playback state read by updatePlayingView here and in later visits to this
				// screen.
				myApplication.innerCurrentIndex = position;
				myApplication.innerCurrentSort = sort;
				myApplication.getSortListData();

				myApplication.innerPlaystate = 1;
				playing_ll.setVisibility(View.VISIBLE);
				playing_play.setBackgroundResource(R.drawable.button_selector_stop);
				// One-based position, so startIndex + fPosition - 1 is the global index: in
				// category 2 (startIndex 296), position 0 gives 296, sent as {5, 56}.
				final int fPosition = position + 1;

				mHandler.sendEmptyMessage(0);

				// Global track index split into a folder (80 tracks each, starting at 2) and a track within it
				final int[] command = new int[2];
				command[0] = ((startIndex + fPosition - 1) / 80 + 2);
				command[1] = ((startIndex + fPosition - 1) == 0 ? 0 : (startIndex + fPosition - 1) % 80);

				// The command is sent off the UI thread after a 50 ms sleep, while the popup and
				// bar are updated at once.
				new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						SystemClock.sleep(50);
						myApplication.sendCommand(command);
					}
				}).start();
				updatePlayingView();
			}
		});
	}

	/**
	 * Rebuilds list from the category's string array and tags each item with an index letter; it
	 * does not reorder the items.
	 */
	public void sortListData()
	{
		list = new ArrayList<>();
		String[] strs = null;
		switch (sort)
		{
		case 1:
			strs = getResources().getStringArray(R.array.baike_list);
			// Offsets 0, 296, 375 and 633 place each category's tracks in one global numbering.
			startIndex = 0;
			break;
		case 2:
			startIndex = 0 + 74 * 4;
			strs = getResources().getStringArray(R.array.story_list);
			break;
		case 3:
			strs = getResources().getStringArray(R.array.music_list);
			startIndex = 375;
			break;
		case 4:
			strs = getResources().getStringArray(R.array.habit_list);
			startIndex = 633;
			break;

		default:
			break;
		}
		CharacterParser characterParser = CharacterParser.getInstance();
		for (int i = 0; i < strs.length; i++)
		{
			StoryItem item = new StoryItem();
			item.fileName = strs[i];
			String pinyin = item.fileName;
			// Drops a four-character ".MP3" or ".mp3" extension so it does not affect the letter.
			if (pinyin.endsWith(".MP3") || pinyin.endsWith(".mp3"))
			{
				pinyin = pinyin.substring(0, pinyin.length() - 4);
			}
			// Converts the name with the character parser, then keeps only the upper-cased first
			// letter; anything outside A to Z is filed under "#".
			String sortString = characterParser.getSelling(pinyin);
			sortString = PinyinUtils.getPinYinFirstLetter(sortString).toUpperCase();
			if (sortString.matches("[A-Z]"))
			{
				item.sortLetters = sortString.toUpperCase();
			} else
			{
				item.sortLetters = "#";
			}

			// Names starting with "长" are always filed under "C", whatever the parser returned.
			if(item.fileName.substring(0,1).equals("长")){
				item.sortLetters="C";
			}

			list.add(item);

		}

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// Each player button opens the loading popup and sends its command after a 100 ms sleep:
		// previous sends {1, 1}, play sends {1, 0}, next sends {1, 2}.
		case R.id.btn_playing_pre:
			mHandler.sendEmptyMessage(0);
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					SystemClock.sleep(100);
					myApplication.sendCommand(new int[] { 1, 1 });
				}
			}).start();
			break;
		case R.id.btn_playing_play:
			mHandler.sendEmptyMessage(0);

			// Toggles innerPlaystate between 1 and 0 and swaps the button image to match before
			// the command goes out.
			if (myApplication.innerPlaystate == 1)
			{
				playing_play.setBackgroundResource(R.drawable.button_selector_play);
				myApplication.innerPlaystate = 0;
			} else
			{
				playing_play.setBackgroundResource(R.drawable.button_selector_stop);
				myApplication.innerPlaystate = 1;
			}

			new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					SystemClock.sleep(100);
					myApplication.sendCommand(new int[] { 1, 0 });
				}
			}).start();
			updatePlayingView();
			break;
		case R.id.btn_playing_next:
			mHandler.sendEmptyMessage(0);
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					SystemClock.sleep(100);
					myApplication.sendCommand(new int[] { 1, 2 });
				}
			}).start();
			break;
		}
	}

	/**
	 * Builds a full-screen focusable popup with the loading animation, centered on the title view,
	 * and starts the animation; the dismiss listener stops it. Each call makes a new popup and
	 * stores it in mPopupWindow.
	 */
	private void showCountdownPopupview()
	{
		View contentView = getLayoutInflater().inflate(R.layout.pop_countdown, null);
		ImageView countdown_iv = (ImageView) contentView.findViewById(R.id.iv_countdown_anim);
		countdown_iv.setImageResource(R.drawable.loading_anim);
		countdownDrawable = (AnimationDrawable) countdown_iv.getDrawable();

		mPopupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setFocusable(true);

		countdownDrawable.start();
		
		mPopupWindow.setOnDismissListener(new OnDismissListener()
		{
			
			@Override
			public void onDismiss()
			{
				if (countdownDrawable != null)
				{
					countdownDrawable.stop();
				}
				
			}
		});

		mPopupWindow.showAtLocation(topcenter_tv, Gravity.CENTER, 0, 0);
		mPopupWindow.update();
		// Message 1 dismisses whatever popup mPopupWindow refers to when it is handled, 4 seconds
		// later.
		mHandler.sendEmptyMessageDelayed(1, 4000);
	}

	public void onBackPressed()
	{
		// super.onBackPressed already finishes the activity; the extra calls add the slide-right
		// exit animation.
		super.onBackPressed();
		KindOfInnerActivity.this.finish();
		KindOfInnerActivity.this.overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
	}

	protected void onResume()
	{
		super.onResume();
		updatePlayingView();
		// Only the first entry flagged by myApplication sends the category's first track, after
		// 200 ms: category 3 (startIndex 375) sends {6, 55}, category 4 (633) sends {9, 73}.
		if (myApplication.isFirstIntoInnerList)
		{
			myApplication.isFirstIntoInnerList = false;

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					SystemClock.sleep(200);
					myApplication.sendCommand(new int[] { (startIndex / 80 + 2), (startIndex % 80) });
				}
			}).start();
		}
	}

	/**
	 * The bar shows only when the current playback belongs to this category. While playing, the
	 * title shows the file name at innerCurrentIndex in myApplication.innerList, or the category
	 * name if that list is null or the index is -1; when stopped, it shows the category name and
	 * the play image.
	 */
	private void updatePlayingView()
	{
		if (myApplication.innerCurrentSort == sort)
		{
			playing_ll.setVisibility(View.VISIBLE);
			if (myApplication.innerPlaystate == 1)
			{
				if (myApplication.innerList == null || myApplication.innerCurrentIndex == -1)
				{
					topcenter_tv.setText(sortString);
				} else
				{
					topcenter_tv.setText(myApplication.innerList.get(myApplication.innerCurrentIndex).fileName);
				}

				playing_play.setBackgroundResource(R.drawable.button_selector_stop);
			} else if (myApplication.innerPlaystate == 0)
			{
				topcenter_tv.setText(sortString);
				playing_play.setBackgroundResource(R.drawable.button_selector_play);
			}
		} else
		{
			// INVISIBLE keeps the bar's layout space, so the list height does not change.
			playing_ll.setVisibility(View.INVISIBLE);
			topcenter_tv.setText(sortString);
		}
	}

	private Context thisContex()
	{
		return this;
	}

	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		if (mReceiver != null)
		{
			unregisterReceiver(mReceiver);
		}
	}
}
