// Stand-in for the maker's analytics SDK (not served): it only logs each event.
package com.xr.coresdk.report;

import android.util.Log;

public class ReportUtil {
    private static final ReportUtil INSTANCE = new ReportUtil();

    public static ReportUtil getInstance() {
        return INSTANCE;
    }

    public void addEvent(String key, String value) {
        Log.i("ReportUtil", key + "=" + value);
    }
}
