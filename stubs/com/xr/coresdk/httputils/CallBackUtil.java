// Replacement for the maker's HTTP helper (not served): the callback that UrlHttpUtil answers.
package com.xr.coresdk.httputils;

public class CallBackUtil {

    public abstract static class CallBackString {
        public abstract void onFailure(int code, String errorMessage);

        public abstract void onResponse(String response);
    }
}
