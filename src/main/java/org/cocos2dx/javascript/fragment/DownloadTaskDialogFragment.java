/*
 * Shows an app-update dialog that downloads an installer package over HTTP, reports progress, and
 * then launches the system package installer. The upgrade button calls auth, which calls load and
 * then down, which calls downApk. Progress, errors and the no-body case come back from the OkHttp
 * callback thread as Integer events on an Observable, observed on the main thread, which updates
 * the progress bar and buttons. After the body is written to a fixed file in the public Downloads
 * directory, installApk starts an ACTION_VIEW intent on that file. The fragment needs its
 * arguments Bundle set before it is shown, and its Context is captured in onAttach for later use
 * off the main thread.
 */
package org.cocos2dx.javascript.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jiankang.fandian.R;
import com.xr.coresdk.report.ReportUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTaskDialogFragment extends DialogFragment {
    private static final String TAG = "DownloadTaskDialog";
    private BtnClickListener btnClickListener;
    private Context context;
    /**
     * Bytes written so far, updated after every chunk on the OkHttp callback thread rather than
     * the main thread.
     */
    private long downloadLength = 0;
    /**
     * Body length the server reported; OkHttp gives -1 when the length is unknown, and then no
     * per-chunk percentage is emitted.
     */
    private long contentLength = 0;
    private Disposable downDisposable;

    private TextView titleText;
    private TextView sizeText;
    private TextView remarkText;
    private ProgressBar progressBar;
    private TextView progressText;
    private ImageView image1;
    private Button upgrade;
    private Button closeButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key and outside taps cannot dismiss the dialog, so only the close button ends
        // it.
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.XRTheme_Design_NoActionBarDownload);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent drops the root's layout params, so the window width set in
        // onStart is what decides the dialog size.
        return LayoutInflater.from(getActivity()).inflate(R.layout.xr_download_task_info, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept because toasts and the installer intent use it later from callbacks, including the
        // OkHttp thread, not only from lifecycle methods.
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Forces the window to 90% of screen width and wrap-content height; for example, a
            // 1080 px wide screen gives 972 px.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        // Records an upgrade event every time the view is created, so recreating the view reports
        // it again.
        ReportUtil.getInstance().addEvent("Action","Upgrade");
    }

    /**
     * Binds views and reads the keys versionName, remark, url, title and size from the arguments;
     * remark must be non-null because replace is called on it, and versionName is read but never
     * displayed.
     */
    private void initView(View view) {
        titleText = view.findViewById(R.id.textView1);
        sizeText = view.findViewById(R.id.textView2);
        remarkText = view.findViewById(R.id.textView3);
        progressBar = view.findViewById(R.id.progressBar);
        progressText = view.findViewById(R.id.textView4);
        image1 = view.findViewById(R.id.image1);
        upgrade = view.findViewById(R.id.button);
        closeButton = view.findViewById(R.id.button2);
        // 获取传递过来的参数
        String versionName = getArguments().getString("versionName"); // 版本号
        String remark = getArguments().getString("remark"); // 备注
        final String url = getArguments().getString("url"); // 下载地址
        String title = getArguments().getString("title"); // 标题
        String size = getArguments().getString("size"); // 大小
        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The url is captured as final so the click handler can start the download with
                // it.
                auth(url);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and then notifies the listener, so close() runs after the dialog
                // has been asked to go away.
                DownloadTaskDialogFragment.this.dismiss();
                if (btnClickListener != null) {
                    btnClickListener.close();
                }
            }
        });
        // The maximum of 100 matches the whole-number percentages emitted by downApk.
        progressBar.setMax(100);
        titleText.setText(title);
        // A null or empty size hides the line entirely instead of showing a blank row.
        if (size != null && !"".equals(size)) {
            sizeText.setText(size);
        } else {
            sizeText.setVisibility(View.GONE);
        }
        // Converts each literal backslash-n pair from the argument into a real line break.
        remarkText.setText(remark.replace("\\n", "\n"));
    }

    /**
     * Switches the UI into download mode: upgrade is hidden, so a second tap cannot start another
     * download, until onError or onComplete shows it again.
     */
    private void auth(String url) {
        closeButton.setVisibility(View.VISIBLE);
        upgrade.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setText("下载中...0%");
        load(url);
    }

    private void load(String url) {
        down(url);
    }

    /**
     * subscribeOn(io) only moves the enqueue call off the main thread; the events themselves come
     * from OkHttp's dispatcher thread, and observeOn hands them to the main thread for UI updates.
     */
    private void down(final String url) {
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                downApk(url, emitter);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        downDisposable = d;
                    }

                    @Override
                    public void onNext(Integer value) {
                        progressBar.setProgress(value);
                        progressText.setText("下载中..." + value + "%");
                        // At 100% the text changes to the installing message, because installApk
                        // is called right after the last chunk.
                        if (value == 100) {
                            progressText.setText("安装中，请稍后...");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached on a network failure, or on any exception while creating,
                        // writing or installing the file; upgrade is shown again so the user can
                        // retry.
                        Toast.makeText(context.getApplicationContext(), "网络异常！请重新下载！", Toast.LENGTH_SHORT).show();
                        upgrade.setEnabled(true);
                        upgrade.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onComplete() {
                        // Only the non-success or missing-body branch of onResponse calls
                        // onComplete; a successful download never completes the stream, so this
                        // message never follows a good install.
                        Toast.makeText(context.getApplicationContext(), "服务器异常！请重新下载！", Toast.LENGTH_SHORT).show();
                        upgrade.setEnabled(true);
                        upgrade.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void downApk(String url, final ObservableEmitter<Integer> emitter) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);

        // enqueue returns at once, so subscribe finishes immediately and all emissions happen
        // later from the callback.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                emitter.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status or an absent body is reported as completion, not as an error.
                if (!response.isSuccessful() || response.body() == null) {
                    emitter.onComplete();
                    return;
                }
                // The body is copied in 2 KB chunks, and one progress event is emitted per chunk.
                byte[] bytes = new byte[2 * 1024];
                InputStream in = null;
                FileOutputStream fos = null;

                try {
                    in = response.body().byteStream();
                    // createFile returns null when the file cannot be created; the
                    // FileOutputStream constructor then throws, and the catch below turns that
                    // into onError.
                    File file = createFile();
                    fos = new FileOutputStream(file);
                    // 获取网络资源的大小
                    long allByteSize = response.body().contentLength();
                    contentLength = allByteSize;
                    long loadedByteSize = 0;
                    int len = -1;
                    while ((len = in.read(bytes)) != -1) {
                        //数据写入到文件
                        fos.write(bytes, 0, len);
                        //累加当前已经拉取到的数据量
                        loadedByteSize += len;
                        //发布当前进度（大小未知时不发布）
                        if (allByteSize > 0) {
                            // Computed in float and truncated; for example, 512000 of 2048000
                            // bytes gives 0.25 * 100, which is 25.
                            emitter.onNext((int) (loadedByteSize * 1.0f / allByteSize * 100));
                        }
                        downloadLength = loadedByteSize;
                    }
                    // With an unknown length nothing was emitted inside the loop, so a single 100
                    // marks the end.
                    if (allByteSize <= 0) {
                        emitter.onNext(100);
                    }
                    fos.flush();
                    // The installer is launched from the callback thread after flush, and the
                    // streams are closed afterwards in finally.
                    installApk(context, file);
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                } finally {
                    // Both streams are closed separately and null-checked, because either may not
                    // have been opened when an earlier step threw.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds an ACTION_VIEW intent with the package-archive MIME type and starts it; any Throwable
     * is logged, not rethrown, so a failed launch leaves the installing text on screen.
     */
    public void installApk(Context context, File file) {
        try {
            //创建一个安装意图
            Intent mIntent = new Intent(Intent.ACTION_VIEW);
            //兼容7.0及以上的安装功能
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Lets the installer read the content URI, which it otherwise could not open.
                mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                // Below API 24 a plain file URI is accepted.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            context.startActivity(mIntent);
        } catch (Throwable e) {
            Log.e(TAG, "installApkByPath (Throwable)", e);
        }
    }

    /**
     * Always targets the same name in the external Downloads directory and deletes any earlier
     * copy, so each download starts from an empty file.
     */
    private File createFile() {
        StringBuilder builder = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append(File.separator).append(Environment.DIRECTORY_DOWNLOADS).append(File.separator);
        File file = new File(builder.toString(), "updateDemo.apk");
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null is returned only when createNewFile throws, for example if the directory is missing
        // or not writable.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setBtnClickListener(BtnClickListener btnClickListener) {
        this.btnClickListener = btnClickListener;
    }

    /**
     * Callback for the close button, set through setBtnClickListener; it is skipped when no
     * listener was set.
     */
    public interface BtnClickListener {
        void close();
    }
}
