/*
 * Base activity that keeps the application object, cast to MyApplication, in a field for its
 * subclasses.
 */
package com.zenleria.bogo828.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * 所有界面的基类，持有 MyApplication
 */
public class BaseActivity extends Activity {
    protected MyApplication myApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned only after super.onCreate, so subclasses can read myApplication once their own
        // call to super.onCreate returns.
        myApplication = (MyApplication) getApplication();
    }
}
