/*
 * Sets up both app-wide singletons when the process starts, before any activity can call
 * getInstance on them.
 */
package com.garravel.spinthebottle;

import android.app.Application;

import com.garravel.spinthebottle.utils.CommonUtils;
import com.garravel.spinthebottle.utils.LocalStorage;

public class SpinTheBottleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LocalStorage.init(this);
        CommonUtils.init(this);
    }
}
