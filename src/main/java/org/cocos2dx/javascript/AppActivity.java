/*
 * On every launch this sends the attribution report, then shows the upgrade dialog under the tag
 * upgrade, but only when the launching intent carries a url extra.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.javascript.fragment.DownloadTaskDialogFragment;
import org.cocos2dx.javascript.util.AdReportUtil;

public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdReportUtil.initBaseInfo();
        AdReportUtil.reportGrowth_dispatcher();
        // 带有升级参数时弹出升级框
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("url")) {
            DownloadTaskDialogFragment dialog = new DownloadTaskDialogFragment();
            // The whole extras bundle goes over, so title, size and remark reach the dialog
            // alongside url.
            dialog.setArguments(extras);
            dialog.show(getFragmentManager(), "upgrade");
        }
    }
}
