/*
 * Abstract activity base that stores the installed version code in verCode and offers toast
 * helpers and a blank check; it never calls the three init methods itself, so subclasses choose
 * their order.
 */
package com.vellanex.tuan.base;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

public abstract class BaseActivity extends Activity {

    /**
     * 版本号
     */
    protected int verCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failed lookup only prints the trace, leaving verCode at its default 0.
            verCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    protected abstract void initView();

    protected abstract void initEvent();

    protected abstract void initData();

    protected boolean isEmpty(Object obj) {
        // Judged by toString() after trimming: null, "" and "  " are empty, 0 is not.
        return obj == null || obj.toString().trim().length() == 0;
    }

    protected void showShortToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected void showLongToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
