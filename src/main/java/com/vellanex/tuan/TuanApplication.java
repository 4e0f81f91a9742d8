/*
 * Registers the application with xUtils at startup, then selects connection option 3 in AppConfig.
 */
package com.vellanex.tuan;

import android.app.Application;

import org.xutils.x;

public class TuanApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化xUtils
        x.Ext.init(this);
        // 选择连接地址:正式
        AppConfig.chooseConnection(3);
    }
}
