/*
 * Turns media-button broadcasts into intents for MusicService, each carrying a play-control
 * action. The headset hook and play/pause keys are timed across their down and up events. A hold
 * of at least one second maps to previous, and a release within 500 ms of the last release maps to
 * next. Otherwise the key gives play or pause, depending on MyApplication.music_state. Other media
 * keys map directly to stop, play, pause, next or previous, and only on key-down. The two static
 * timestamps carry the press timing between separate onReceive calls.
 */
package com.zenleria.bogo828;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.zenleria.bogo828.activity.MyApplication;
import com.zenleria.bogo828.service.MusicService;

/**
 * 媒体按键广播接收器：耳机键单击播放/暂停，双击下一首，长按上一首；
 * 其余媒体按键转为对应的播放命令交给 MusicService。
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 通过特定控件实现控制歌曲播放
        Intent startservice = new Intent(context, MusicService.class);
        // 如果是控制按钮事件，则将其分类处理
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
            // 获取KeyEvent类型的数据
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }
            int keycode = event.getKeyCode();
            int eventcode = event.getAction();
            // Hook and play/pause keys pass on both down and up so their press length can be
            // measured; every other key is acted on only on down, so one press sends one command.
            if (keycode == KeyEvent.KEYCODE_HEADSETHOOK
                    || keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || eventcode == KeyEvent.ACTION_DOWN) {
                switch (keycode) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        long eventTime = SystemClock.uptimeMillis();
                        switch (eventcode) {
                            case KeyEvent.ACTION_DOWN:
                                // Only the first down of a press records its start; auto-repeat
                                // downs while the key is held have a repeat count above zero and
                                // would otherwise keep resetting the hold timer.
                                if (event.getRepeatCount() <= 0) {
                                    mHeadsetDownTime = eventTime;
                                }
                                break;
                            case KeyEvent.ACTION_UP:
                                // Example: down at 5000 ms and up at 6200 ms differ by 1200, which
                                // is at least 1000, so the press is treated as long and sends
                                // previous.
                                if (eventTime - mHeadsetDownTime >= 1000) {  // 长按时，启动上一首
                                    startservice.setAction("com.play.ACTION_PRE");
                                    // Zeroing here makes the stored release time 0 after a long
                                    // press, so the next short release is compared with 0 and
                                    // cannot count as a double click.
                                    eventTime = 0;
                                } else if (eventTime - mHeadsetUpTime <= 500) {// 双击时启动下一首
                                    startservice.setAction("com.play.ACTION_NEXT");
                                } else {  // 单击时切换播放/暂停
                                    // A music_state of 1 sends pause and any other value sends
                                    // play.
                                    if (MyApplication.music_state == 1) {
                                        startservice.setAction("com.play.ACTION_PAUSE");
                                    } else {
                                        startservice.setAction("com.play.ACTION_PLAY");
                                    }
                                }
                                // Every release is stored for the next comparison. Releases at
                                // 10000 and 10300 ms differ by 300, which is at most 500, so they
                                // give next. The first of the two has already toggled play/pause.
                                mHeadsetUpTime = eventTime;
                                break;
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        startservice.setAction("com.play.ACTION_STOP");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        startservice.setAction("com.play.ACTION_PLAY");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        startservice.setAction("com.play.ACTION_PAUSE");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        startservice.setAction("com.play.ACTION_NEXT");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        startservice.setAction("com.play.ACTION_PRE");
                        break;
                }
                context.startService(startservice);
            }
        }
    }

    /**
     * Static so the timestamps persist between broadcasts, which may be delivered to separate
     * receiver instances.
     */
    private static long mHeadsetDownTime = 0L;
    private static long mHeadsetUpTime = 0L;
}
