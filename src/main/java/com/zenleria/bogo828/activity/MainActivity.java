/*
 * Runs the home screen. Its buttons open the other screens, and one of them starts sound-wave
 * command decoding through ComAir5Wrapper. The decoder callback runs on the decoding thread: it
 * pairs consecutive command values in a two-slot array and hands a copy to the UI thread. There
 * parseCmd maps the pair to a sort, a track index and a play state, then broadcasts
 * action.player_state_changed. The game and energy screens open only after a Bluetooth profile
 * proxy reports a connected device whose name has the required prefix, and opening them or the
 * online screen stops decoding first. Permissions are checked from a background thread at
 * creation, and the music folder is made once storage access is in hand.
 */
package com.zenleria.bogo828.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zenleria.bogo828.R;
import com.zenleria.bogo828.service.MusicService;
import com.zenleria.bogo828.utils.SPUtils;

import generalplus.com.GPLib.ComAir5Wrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    /**
     * Last values handed to the decoder callback, kept for the status checks and the command log
     * text.
     */
    private int i32Cmd;
    private int i32Count;
    private int i32StatusValue;
    /**
     * Text of the most recent status or command message built by the callback.
     */
    private String rstString;
    private ComAir5Wrapper m_ComAir5 = new ComAir5Wrapper();
    /**
     * Truncated millisecond time of the last decoded command. The value -1 means no command has
     * arrived yet, so the first command never triggers the gap reset.
     */
    private int lastTime = -1;
    /**
     * Pairing state: 0 starts a new pair, 1 completes the first pair, and 2 slides the window so
     * each later command pairs with the one before it.
     */
    private int cmdIndex = 0;

    // 创建DisplayCommandValueHelper并复写getCommand
    ComAir5Wrapper.DisplayCommandValueHelper displayHelper = new ComAir5Wrapper.DisplayCommandValueHelper() {
        // 设置接收到信号时的处理
        @Override
        public void getCommand(int i32Count, int i32Cmd, int i32StatusValue) {
            MainActivity.this.i32Cmd = i32Cmd;
            MainActivity.this.i32Count = i32Count;
            MainActivity.this.i32StatusValue = i32StatusValue;

            // Log the calibration status, otherwise collect the received command
            if (ComAir5Wrapper.eComAir5Status.eComAir5Status_CalibrationProcessSuccess.getVal() == MainActivity.this.i32StatusValue) {
                rstString = "ComAir5 Calibration Process is successful. Type: " + m_ComAir5.GetComAir5RecorderType();
                Log.e("mainActivity", rstString);
            } else if (ComAir5Wrapper.eComAir5Status.eComAir5Status_CalibrationProcessFailed.getVal() == MainActivity.this.i32StatusValue) {
                rstString = "ComAir5 Calibration Process is failed. (All types are failed)";
                Log.e("mainActivity", rstString);
            } else if (ComAir5Wrapper.eComAir5Status.eComAir5Status_RecorderInitializationFailed.getVal() == MainActivity.this.i32StatusValue) {
                // 解码回调在解码线程上，提示放到主线程
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "麦克风初始化失败", Toast.LENGTH_SHORT).show();
                    }
                });
                rstString = "The recorder is not initialized on type " + m_ComAir5.GetComAir5RecorderType();
                Log.e("mainActivity", rstString);

            } else if (ComAir5Wrapper.eComAir5Status.eComAir5Status_CalibrationTypeFailed.getVal() == MainActivity.this.i32StatusValue) {
                rstString = "Type " + m_ComAir5.GetComAir5RecorderType() + " is failed.";
                Log.e("mainActivity", rstString);

            } else {
                //重置cmdIndex
                int currTime = (int) System.currentTimeMillis();
                // Int subtraction wraps, so the truncated times still give the true gap for gaps
                // under 2^31 ms. A gap over 2000 ms starts a fresh pair; for example, commands at
                // 1000 and 3500 give 2500 and reset cmdIndex to 0.
                if (lastTime != -1) {
                    if (currTime - lastTime > 2000 && cmdIndex != 0)
                        cmdIndex = 0;
                }
                lastTime = currTime;

                rstString = "receiveCmd: [" + MainActivity.this.i32Cmd + "]";
                if (cmdIndex == 0) {
                    // Each fresh pair gets a new array. The first value waits here, and nothing is
                    // parsed until a second one arrives within 2000 ms.
                    myApplication.receiveCmd = new int[2];
                    myApplication.receiveCmd[cmdIndex] = MainActivity.this.i32Cmd;
                    cmdIndex++;
                } else if (cmdIndex == 1) {
                    myApplication.receiveCmd[cmdIndex] = MainActivity.this.i32Cmd;
                    cmdIndex++;
                    Log.e("mainActivity", "received cmd:" + "[" + myApplication.receiveCmd[0] + " ," + myApplication.receiveCmd[1] + "]");
                    // 主线程处理的是这一对的副本，解码线程接着改数组也不影响
                    final int[] cmd = myApplication.receiveCmd.clone();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parseCmd(cmd);
                        }
                    });
                } else if (cmdIndex == 2) {
                    // Sliding window: with commands 3, 15, 7 the pairs parsed are [3, 15] and then
                    // [15, 7]. cmdIndex stays 2 until a gap over 2000 ms resets it.
                    myApplication.receiveCmd[0] = myApplication.receiveCmd[1];
                    myApplication.receiveCmd[1] = MainActivity.this.i32Cmd;
                    Log.e("mainActivity", "received cmd:" + "[" + myApplication.receiveCmd[0] + " ," + myApplication.receiveCmd[1] + "]");
                    final int[] cmd = myApplication.receiveCmd.clone();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parseCmd(cmd);
                        }
                    });
                }
            }
        }
    };


    /**
     * Runs on the UI thread with a copied pair. A first value of 2 to 10 picks a block of 80
     * tracks, and the second value adds a 0-based position, giving a 1-based index: [3, 15] gives
     * 80 + 16 = 96. Indexes 1–296 go to sort 1, 297–375 to sort 2, 376–633 to sort 3 and 634–673
     * to sort 4, each stored 0-based within its sort; higher indexes are ignored. A first value of
     * 1 is a play-state command, and any other first value does nothing.
     */
    private void parseCmd(int[] receiveCmd) {
        if (receiveCmd[0] >= 2 && receiveCmd[0] <= 10) {
            int index = (receiveCmd[0] - 2) * 80 + (receiveCmd[1] + 1);
            Log.e("mainactivity", "index=============[" + index + "]");
            // Example for a later range: [7, 10] gives 5 * 80 + 11 = 411, which lands in sort 3 at
            // 411 - 375 - 1 = 35.
            if (index <= 296) {
                myApplication.innerCurrentSort = 1;
                myApplication.getSortListData();
                myApplication.innerCurrentIndex = index - 1;
                myApplication.innerPlaystate = 1;
                // The broadcast follows the field updates, so receivers see the new sort, index
                // and play state.
                sendBroadcast(new Intent("action.player_state_changed"));
            } else if (index <= 375) {
                myApplication.innerCurrentSort = 2;
                myApplication.getSortListData();
                myApplication.innerPlaystate = 1;
                myApplication.innerCurrentIndex = index - 296 - 1;
                sendBroadcast(new Intent("action.player_state_changed"));
            } else if (index <= 633) {
                myApplication.innerCurrentSort = 3;
                myApplication.getSortListData();
                myApplication.innerPlaystate = 1;
                myApplication.innerCurrentIndex = index - 375 - 1;
                sendBroadcast(new Intent("action.player_state_changed"));
            } else if (index <= 673) {
                myApplication.innerCurrentSort = 4;
                myApplication.getSortListData();
                myApplication.innerPlaystate = 1;
                myApplication.innerCurrentIndex = index - 633 - 1;
                sendBroadcast(new Intent("action.player_state_changed"));
            }
        } else if (receiveCmd[0] == 1) {
            // 31 sets the play state to 0 and 30 sets it to 1. Other second values are ignored and
            // send no broadcast.
            if (receiveCmd[1] == 31) {
                myApplication.innerPlaystate = 0;
                sendBroadcast(new Intent("action.player_state_changed"));
            } else if (receiveCmd[1] == 30) {
                myApplication.innerPlaystate = 1;
                sendBroadcast(new Intent("action.player_state_changed"));
            }
        }
    }

    /**
     * Default adapter, fetched again on each isBluetoothConnected call and reused by its proxy
     * callback to close the proxy.
     */
    private BluetoothAdapter ba;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The receiver registered here only logs ACL connects and disconnects; onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mReceiver, filter);
        // Permission checks run on a new thread, so onCreate returns before the request is sent or
        // the music folder is made.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getPermission();
            }
        }).start();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the list of missing permissions for one request with code 1. Runtime requests exist
     * only from Android M, so below M a missing storage grant still leads straight to
     * makeMusicPath. At M and above, the folder waits for onRequestPermissionsResult unless
     * storage is already granted.
     */
    private void getPermission() {
        // 缺的权限一次申请：上一个申请未答复时再申请，系统直接回空结果
        List<String> wanted = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            wanted.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            wanted.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                wanted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                makeMusicPath();
            }
        } else {
            makeMusicPath();
        }
        if (!wanted.isEmpty()) {
            ActivityCompat.requestPermissions(MainActivity.this, wanted.toArray(new String[0]), 1);
        }
    }

    /** 音乐下载目录：外部存储的 ebogo/music，建不成时为 null */
    private void makeMusicPath() {
        // The parent folder is made first and its result is ignored. Only the music folder's
        // mkdirs decides whether path is kept, and a folder that already exists counts as success.
        myApplication.path = Environment.getExternalStorageDirectory().getPath() + "/ebogo";
        File file = new File(myApplication.path);
        if (!file.exists()) {
            file.mkdirs();
        }
        myApplication.path += "/music";
        file = new File(myApplication.path);
        boolean success = true;
        if (!file.exists()) {
            success = file.mkdirs();
        }
        if (!success) {
            myApplication.path = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 几个权限一次申请，逐个按权限处理
            for (int k = 0; k < permissions.length; k++) {
                // Entries are matched by name, so their order in the request does not matter.
                // READ_PHONE_STATE and any other name fall through with no action.
                switch (permissions[k]) {
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        myApplication.writeAccepted = true;
                        if (myApplication.writeAccepted) {
                            makeMusicPath();

                        } else {
                            myApplication.path = null;
                        }
                        break;
                    case Manifest.permission.RECORD_AUDIO:
                        // The audio flag is stored in shared preferences under Audio_permission,
                        // so it outlives this activity.
                        SPUtils.put(this, "Audio_permission", true);
                        break;
                }
            }
        }
    }

    //初始化声波通讯
    private void initComAir5Wrapper() {
        //设置声波解码监听函数
        m_ComAir5.SetDisplayCommandValueHelper(displayHelper);
        //设置将声波解码的类传给application，作为全局变量
        myApplication.setEncodeComAir5(m_ComAir5);
        //开启声波解码
        m_ComAir5.StartComAir5DecodeProcess();
    }

    //停止并释放声波通讯
    private void releaseComAir5Wrapper() {
        // If no wrapper has been handed to the application, there is no decoder to stop and
        // nothing happens.
        if (myApplication.encode_ComAir5 != null) {
            //释放解码线程
            myApplication.encode_ComAir5.StopComAir5DecodeProcess();
        }
    }

    public void onClick(View view) {
        // The service intent is used only by the remote button, to send the pause action.
        Intent startservice = new Intent(this, MusicService.class);
        switch (view.getId()) {
            case R.id.iv_more://更多
                startActivity(new Intent(this, MoreActivity.class));
                overridePendingTransition(R.anim.slide_left, R.anim.hold_on);
                break;
            case R.id.btn_online://在线资源
                //释放声波通讯
                releaseComAir5Wrapper();
                startActivity(new Intent(this, StoryActivity.class));
                overridePendingTransition(R.anim.slide_left, R.anim.hold_on);
                break;
            case R.id.btn_game://智力游戏
                isBluetoothConnected(1);
                break;
            case R.id.btn_energy://活力动感
                isBluetoothConnected(2);
                break;
            case R.id.btn_remote://动感超声波
                // A connected Bluetooth profile blocks the sound-wave mode and shows a hint. Only
                // with no connection, or no adapter, does the code pause music, start decoding and
                // open the sound-wave screen.
                if (isBluetoothConnected(3)) {
                    Log.e("mainactivity", "bluetooth is connected");
                    Toast.makeText(this, "请先切换到动感超声波模式", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Music is paused before decoding starts.
                startservice.setAction("com.play.ACTION_PAUSE");
                startService(startservice);

                //启动声波通讯
                initComAir5Wrapper();
                Log.e("mainactivity", "bluetooth is not connected");
                //启动动感超声波界面
                startActivity(new Intent(this, InnerContentActivity.class));
                //启动声波通讯
                initComAir5Wrapper();
                overridePendingTransition(R.anim.slide_left, R.anim.hold_on);
                break;
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both branches only log the name of the device carried in the intent.
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d("aaa", device.getName() + " ACTION_ACL_CONNECTED");
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d("aaa", device.getName() + " ACTION_ACL_DISCONNECTED");
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resetting these preference entries on destroy gives the next launch an empty tel_text
        // and a step of 1.
        SPUtils.put(this, "tel_text", "");
        SPUtils.put(this, "step", 1);
        unregisterReceiver(mReceiver);
        //解码线程停止
        m_ComAir5.StopComAir5DecodeProcess();
    }

    /**
     * Returns at once whether any A2DP, headset or health profile is connected. The device name
     * check runs later in the proxy callback, so true does not mean the device matched. Target 1
     * opens the game screen and target 2 the energy screen when a connected device name starts
     * with the required prefix; target 3 only checks and records the name. With no adapter it
     * returns false and shows no hint.
     */
    private boolean isBluetoothConnected(int target) {
        boolean flag = false;
        int isConnected = -1;//连接的设备
        ba = BluetoothAdapter.getDefaultAdapter();
        if (ba != null) {
            int a2dp = ba.getProfileConnectionState(BluetoothProfile.A2DP);
            int headset = ba.getProfileConnectionState(BluetoothProfile.HEADSET);
            int health = ba.getProfileConnectionState(BluetoothProfile.HEALTH);
            // Profiles are tried in the order A2DP, headset, health, and only the first connected
            // one is queried for devices.
            if (a2dp == BluetoothProfile.STATE_CONNECTED) {
                isConnected = BluetoothProfile.A2DP;
            } else if (headset == BluetoothProfile.STATE_CONNECTED) {
                isConnected = BluetoothProfile.HEADSET;
            } else if (health == BluetoothProfile.STATE_CONNECTED) {
                isConnected = BluetoothProfile.HEALTH;
            }


            if (isConnected != -1) {
                flag = true;
                ba.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceDisconnected(int profile) {
                    }

                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        List<BluetoothDevice> devices = proxy.getConnectedDevices();
                        if (devices != null && devices.size() > 0) {
                            // Each device overwrites remote_device_name, so the last one listed is
                            // kept. With several devices, a non-matching one can show the hint
                            // even when another device matches.
                            for (BluetoothDevice device : devices) {
                                Log.e("mainactivity", "=========device name: " + device.getName());
                                SPUtils.put(MainActivity.this, "remote_device_name", device.getName());
                                if (target == 1 || target == 2) {
                                    //连接的是科学队长
                                    if (device.getName() != null && device.getName().startsWith("科学队长")) {
                                        Intent startservice = new Intent(MainActivity.this, MusicService.class);
                                        startservice.setAction("com.play.ACTION_PAUSE");
                                        startService(startservice);
                                        //释放声波通讯
                                        releaseComAir5Wrapper();
                                        if (target == 1) {
                                            startActivity(new Intent(MainActivity.this, GameActivity.class));
                                            overridePendingTransition(R.anim.slide_left, R.anim.hold_on);
                                        } else if (target == 2) {
                                            startActivity(new Intent(MainActivity.this, EnergyActivity.class));
                                            overridePendingTransition(R.anim.slide_left, R.anim.hold_on);
                                        }
                                    } else {
                                        Toast.makeText(MainActivity.this, "请先连接科学队长蓝牙", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                        // The proxy is closed after the devices are read, so each call opens and
                        // releases its own proxy.
                        ba.closeProfileProxy(profile, proxy);
                    }
                }, isConnected);
            } else {
                if (target == 1 || target == 2) {
                    Toast.makeText(MainActivity.this, "请先连接科学队长蓝牙", Toast.LENGTH_SHORT).show();
                }
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Time of the last back press that showed the exit hint. Starting at 0 makes the first press
     * always show it.
     */
    private long exitTime = 0;

    /**
     * 双击退出
     */
    @Override
    public void onBackPressed() {
        // A second press within 2000 ms of the hint stops decoding and the music service before
        // ending the process.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            // 如果两次按键时间间隔大于2秒，则不退出
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();// 更新exitTime
        } else {
            //解码线程停止
            m_ComAir5.StopComAir5DecodeProcess();
            stopService(new Intent(this, MusicService.class));
            finish();
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());// 完全退出程序
        }
    }
}
