/*
 * Hosts a single WebView page and bridges it to native features. The page calls
 * nativeUtil.postMessage with JSON carrying an action; the bridge stores plain values in fields
 * and posts UI work to mHandler, which opens the camera or album, reports the version, or starts a
 * WebSocket. A finished capture or pick is compressed if needed, uploaded over multipart HTTP, and
 * the resulting URL is pushed back to the page through window.__storeHaddleMessage__, as are
 * WebSocket messages. Fields set by one action and read by a later one (sessionId, uploadImgUrl,
 * imageType, imgPath) carry state across these steps. A reconnect timer and a heartbeat timer keep
 * the socket alive until onDestroy stops both.
 */
package com.vellanex.tuan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.vellanex.tuan.base.BaseActivity;
import com.vellanex.tuan.broadcast.NetworkConnectReceiver;
import com.vellanex.tuan.model.ResReload;
import com.vellanex.tuan.model.ResSocket;
import com.vellanex.tuan.util.WriteLog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";

    /**
     * 打开相册请求码
     */
    public static final int MEDIA_OPEN_PHOTO_REQUEST_CODE = 8;

    /**
     * 拍照请求码
     */
    public static final int MEDIA_TAKE_PHOTO_REQUEST_CODE = 7;

    /**
     * Passed to getOutputMediaFile to pick the IMG_ prefix and .jpg extension.
     */
    public static final int MEDIA_TYPE_IMAGE = 5;

    /**
     * Selects the VID_ prefix and .mp4 extension in getOutputMediaFile.
     */
    public static final int MEDIA_TYPE_VIDEO = 6;

    /**
     * Time of the last unconfirmed back press; starting at 0 makes the first press always show the
     * hint, because the elapsed time is then far above 2000 ms.
     */
    private long exitTime = 0;

    private WebView mWebView;

    private TextView txt_reload;

    /**
     * 图片路径
     */
    private String imgPath;

    /**
     * 上传图片地址
     */
    private String uploadImgUrl;

    /**
     * 客户端标识
     */
    private String sessionId;

    /**
     * 网络切换监听
     */
    private NetworkConnectReceiver networkConnectReceiver = null;

    /**
     * 重连定时器
     */
    private Timer connectTimer = null;
    /**
     * 重连定时器任务
     */
    private TimerTask connectTimerTask = null;

    /**
     * 心跳定时器
     */
    private Timer heartTimer = null;

    /**
     * 心跳定时器任务
     */
    private TimerTask heartTimerTask = null;

    /**
     * Read and written from the reconnect timer thread, the socket callbacks and the UI-thread
     * handler; false means the next reconnect tick will discard the current client and build a new
     * one.
     */
    private boolean isConnect = false;

    /**
     * 图片类型
     */
    private String imageType;

    /**
     * 隐藏重新加载信息
     */
    private static final int HIDE_RELOAD = 1;

    /**
     * Handler code for sending verCode to the page.
     */
    private static final int SHOW_VERSION = 2;

    /**
     * 打开相机
     */
    private static final int OPEN_CAMERA = 3;

    /**
     * 打开相册
     */
    private static final int OPEN_ALBUM = 4;

    /**
     * 开始建立websocket
     */
    private static final int INIT_WEB_SOCKET = 9;

    /**
     * webSocket 心跳
     */
    private static final int WEB_SOCKET_HEARTBEAT = 10;

    /**
     * 获取webSocket内容
     */
    private static final int GET_WEB_SOCKET_CONTENT = 11;

    /**
     * Set on the JavaScript bridge thread just before HIDE_RELOAD is posted, then read by the
     * handler on the UI thread.
     */
    private ResReload resReload;

    /**
     * webSocket连接
     */
    private WebSocketClient webSocketClient;

    /**
     * webSocket路径
     */
    private String webSocketUrl;

    /**
     * initView must run first, because initEvent and initData both dereference the views it looks
     * up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initEvent();
        initData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check keeps repeated onStart calls from registering a second receiver; the one
        // receiver stays registered until onDestroy.
        if (networkConnectReceiver == null) {
            networkConnectReceiver = new NetworkConnectReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkConnectReceiver, intentFilter);
        }
    }

    /**
     * 销毁事件
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 注销网络状态监听
        if (networkConnectReceiver != null) {
            unregisterReceiver(networkConnectReceiver);
        }
        // Stopping the timers here keeps any reconnect or heartbeat task from posting to mHandler
        // after the activity is gone.
        webSocketClose();
    }

    @Override
    protected void initView() {
        txt_reload = findViewById(R.id.txt_reload);
        mWebView = findViewById(R.id.mWebView);
    }

    @Override
    protected void initEvent() {
        // 点击重新加载
        txt_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the base address; the reload text stays visible until the page reports
                // hidenReload with data "true".
                mWebView.loadUrl(AppConfig.URL_WEB_CONNECT, null);
            }
        });
    }

    @Override
    protected void initData() {
        // Settings, including the version marker in the user agent, are applied before the first
        // load so the page sees them on its first request.
        WebViewProperty();
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                if (!isEmpty(message)) {
                    new AlertDialog.Builder(MainActivity.this).setTitle("提示").setMessage(message).setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            }).setCancelable(false).create().show();
                } else {
                    result.confirm();
                }
                return true;
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                WriteLog.logDebug(TAG, "onPageStarted");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WriteLog.logDebug(TAG, "onPageFinished");
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Routes every navigation itself and returns true so the WebView never follows a
                // link on its own: the text before the first colon decides the tel case (for
                // "tel:10086" it is "tel"), which goes to the dialer; same-origin links load in
                // place; all others go to another app.
                String url = request.getUrl().toString();
                if ("tel".equals(url.substring(0, url.indexOf(":")))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (isAppUrl(Uri.parse(url))) {
                    view.loadUrl(url);
                } else {
                    openExternal(url);
                }
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ("tel".equals(url.substring(0, url.indexOf(":")))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (isAppUrl(Uri.parse(url))) {
                    view.loadUrl(url);
                } else {
                    openExternal(url);
                }
                return true;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only delegates, so a failed load leaves the reload text on screen as the user's
                // way to retry.
                super.onReceivedError(view, request, error);
            }
        });

        // The bridge is added before the first loadUrl so nativeUtil already exists when the
        // page's scripts run.
        loadJsInterface();
        mWebView.loadUrl(AppConfig.URL_WEB_CONNECT, null);
    }

    /**
     * 判断地址是否与应用页面同源
     */
    private boolean isAppUrl(Uri uri) {
        Uri base = Uri.parse(AppConfig.URL_WEB_CONNECT);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
                && base.getPort() == uri.getPort();
    }

    /**
     * 使用外部应用打开地址
     */
    private void openExternal(String url) {
        // An ActivityNotFoundException is thrown when no installed app handles the address; it is
        // only logged and the page stays where it is.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "openExternal failed: " + url, e);
        }
    }

    /**
     * 加载js接口
     */
    private void loadJsInterface() {
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String response) {
                if (isEmpty(response)) {
                    return;
                }
                // A new Message per call, because a Message cannot be sent twice; actions that
                // only store a value never send it.
                Message message = new Message();
                JSONObject jsonObject = JSON.parseObject(response);
                String action = jsonObject.getString("action");
                WriteLog.logDebug(TAG,"postMessage: " +jsonObject);
                switch (action) {
                    case "hidenReload":
                        resReload = JSON.parseObject(response, ResReload.class);
                        message.what = HIDE_RELOAD;
                        mHandler.sendMessage(message);
                        break;
                    case "sessionIdToNative":
                        sessionId = jsonObject.getString("data");
                        break;
                    case "nativeVersion":
                        message.what = SHOW_VERSION;
                        message.obj = verCode;
                        mHandler.sendMessage(message);
                        break;
                    case "openCamera":
                        message.what = OPEN_CAMERA;
                        // imageType is kept until the upload finishes and is echoed back with the
                        // image URL, so the page can tell which of its image slots the result
                        // belongs to.
                        imageType = jsonObject.getString("data");
                        mHandler.sendMessage(message);
                        break;
                    case "jsImageUrlToNative":
                        uploadImgUrl = jsonObject.getString("data");
                        break;
                    case "openAlbum":
                        message.what = OPEN_ALBUM;
                        imageType = jsonObject.getString("data");
                        mHandler.sendMessage(message);
                        break;
                    case "socket_url":
                        // The socket address is taken from the data field of the parsed ResSocket
                        // and handed to the handler, which starts the connection.
                        ResSocket resSocket = JSON.parseObject(response, ResSocket.class);
                        message.what = INIT_WEB_SOCKET;
                        message.obj = resSocket.getData();
                        mHandler.sendMessage(message);
                        break;
                }
            }
        }, "nativeUtil");
    }

    /**
     * Constructed during field initialization on the thread that creates the activity, so every
     * case below runs on the main looper and may touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HIDE_RELOAD:
                    // Only the exact string "true" hides the reload text; any other value or a
                    // missing field leaves it visible.
                    if (resReload != null && resReload.getData() != null && "true".equals(resReload.getData())) {
                        txt_reload.setVisibility(View.GONE);
                    }
                    break;
                case SHOW_VERSION:
                    String js = "{\"module\":\"NativeVersion\",\"data\":\"" + msg.obj + "\",\"\":\"\"}";
                    // The call is guarded with && so nothing runs if the page has not defined
                    // __storeHaddleMessage__.
                    mWebView.loadUrl("javascript:window.__storeHaddleMessage__ && window.__storeHaddleMessage__(" + JSON.toJSON(js) + ")");
                    break;
                case OPEN_CAMERA:
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// 床架相机
                    // A target path is chosen before the camera starts; it is null when the DCIM
                    // folder cannot be created, and the camera is then not opened.
                    imgPath = getOutputMediaFile(MEDIA_TYPE_IMAGE);
                    if (imgPath == null) {
                        showLongToast("打开相机失败");
                        break;
                    }
                    //  > N 方式适配
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri uri = FileProvider.getUriForFile(MainActivity.this, "com.vellanex.tuan.fileProvider", new File(imgPath));
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    } else {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imgPath)));
                    }
                    startActivityForResult(intent, MEDIA_TAKE_PHOTO_REQUEST_CODE);
                    break;
                case OPEN_ALBUM:
                    Intent intentAlbum = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intentAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intentAlbum, MEDIA_OPEN_PHOTO_REQUEST_CODE);
                    break;
                case INIT_WEB_SOCKET:
                    if (!isEmpty(msg.obj)) {
                        webSocketUrl = msg.obj.toString();
                        if (webSocketUrl != null) {
                            // Forcing isConnect to false makes the new reconnect task replace any
                            // client that is already open, on its first tick.
                            isConnect = false;
                            webSocketConnect(webSocketUrl);
                        }
                    }
                    break;
                case GET_WEB_SOCKET_CONTENT:
                    if (!isEmpty(msg.obj)) {
                        // Server replies reach here only after onMessage has dropped "pong", so
                        // the page receives every other frame as NativeSocket data.
                        String str = "{\"module\":\"NativeSocket\",\"data\":" + JSON.toJSON(msg.obj) + "}";
                        mWebView.loadUrl("javascript:window.__storeHaddleMessage__ && window.__storeHaddleMessage__(" + str + ")");
                    }
                    break;
                case WEB_SOCKET_HEARTBEAT:
                    //判断心跳检查
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = cm.getActiveNetworkInfo();
                    //如果网络中断或连接未打开
                    if (!(netInfo != null && netInfo.isAvailable() && webSocketClient != null && webSocketClient.isOpen())) {
                        //设置可连接为false，重连接时会使用
                        isConnect = false;
                    } else {
                        // 发送心跳
                        webSocketClient.send("ping");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never goes back in the WebView history here; it arms an exit. A press at t=10000 ms
        // shows the hint and stores 10000; a second press at 11500 (1500 ≤ 2000) finishes and
        // kills the process, while one at 12500 (2500 > 2000) only shows the hint again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                showShortToast("再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //相机
        if (requestCode == MEDIA_TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            if (!isEmpty(imgPath)) {
                File sendFile = compressImage(imgPath);
                uploadImg(sendFile, uploadImgUrl);
            }
        }
        //图库
        if (requestCode == MEDIA_OPEN_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                Uri images = data.getData();
                String[] filePathColumns = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(images, filePathColumns, null, null, null);
                String albumImg;
                if (cursor == null) {
                    showLongToast("获取相册图片失败");
                    return;
                } else {
                    boolean hasRow = cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumns[0]);
                    albumImg = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                    if (isEmpty(albumImg)) {
                        showLongToast("获取相册图片失败");
                        cursor.close();
                        return;
                    }
                    cursor.close();
                }
                File albumFile = new File(albumImg);
                long fileSize = albumFile.length();
                // Integer division in KB: 512000 bytes gives 500, which is not over 500, so the
                // original is sent; 513024 bytes gives 501 and is recompressed first.
                File uploadAlbumFile = (fileSize / 1024) > 500 ? compressImage(albumImg) : albumFile;
                uploadImg(uploadAlbumFile, uploadImgUrl);
            }
        }
    }

    /**
     * webView 属性设置
     */
    @SuppressWarnings({"deprecation", "ConstantConditions"})
    private void WebViewProperty() {
        // Blocks mixed content on Lollipop and later, enables JavaScript and DOM storage for the
        // page, and disables caching so each load comes from the network.
        WebSettings webSettings = mWebView.getSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(false);
        // 标记当前版本,关键,和前端定好
        String userAgentString = webSettings.getUserAgentString() + "/(XS1H(ANDROID-" + verCode + "))";
        webSettings.setUserAgentString(userAgentString);
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }


    /**
     * Only builds a path under the public DCIM/xs1hTuan folder and does not create the file; names
     * use a timestamp with one-second resolution, so two captures in the same second get the same
     * name. Returns null when the folder cannot be created or the type is neither image nor video.
     */
    private String getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "xs1hTuan");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("xs1hTuan", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg";
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4";
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * 上传图片
     *
     * @param imageFile 图片路径
     * @param uploadUrl 上传路径
     */
    private void uploadImg(File imageFile, String uploadUrl) {
        // An empty upload address stops here, with a toast, before any request is built.
        if (isEmpty(uploadUrl)) {
            showLongToast("上传图片失败,上传地址为空");
            return;
        }
        // sessionId is concatenated as is, so before the page sends sessionIdToNative the query
        // carries the text "null".
        RequestParams params = new RequestParams(uploadUrl + "?sessionId=" + sessionId + "&businessType=tuanorder");
        params.setMultipart(true);
        //上传文件
        params.addBodyParameter("file", imageFile, "multipart/form-data");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (isEmpty(result)) {
                    showLongToast("上传图片失败");
                    return;
                }
                // Expects a body like {"status":"OK","result":{"url":...}}; any other status is
                // ignored with no toast. On success the page gets NativeImageUrlToJS with the
                // stored imageType, and imgPath is cleared so a stale path is not reused.
                JSONObject jsonObject = JSONObject.parseObject(result);
                if ("OK".equals(jsonObject.get("status").toString())) {
                    JSONObject imgResult = JSON.parseObject(jsonObject.get("result").toString());
                    String imgUrl = imgResult.get("url").toString();
                    String str = "{\"module\":\"NativeImageUrlToJS\",\"data\":{\"imageType\":\"" + imageType + "\",\"imageUrlString\":\"" + imgUrl + "\"}}";
                    mWebView.loadUrl("javascript:window.__storeHaddleMessage__ && window.__storeHaddleMessage__(" + str + ")");
                    imgPath = null;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e(TAG, "onError:上传图片失败", ex);
                showLongToast("上传图片失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {
                Log.e(TAG, "onCancelled:取消图片上传", cex);
                showLongToast("取消图片上传");
            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancellation alike.
                System.out.println("image upload finish");
            }
        });
    }

    /**
     * Re-encodes as JPEG from quality 100, lowering it by 10 until the output is at most 600 KB:
     * for example 1200 KB at 100, 800 KB at 90 and 550 KB at 80 stops at 80. The bytes go to the
     * cache directory under the source file's name, so a later image with the same name overwrites
     * it; the File is returned even when the write fails.
     */
    private File compressImage(String imagePath) {
        Bitmap image = BitmapFactory.decodeFile(imagePath);//原始图片
        int options = 100;//图片压缩百分比
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        while ((baos.toByteArray().length / 1024) > 600) {
            baos.reset();
            options -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        FileOutputStream fos = null;
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        File file = new File(getCacheDir(), new File(imagePath).getName());
        try {
            fos = new FileOutputStream(file);
            fos.write(baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (image != null) {
                image.recycle();
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return file;
    }


    /**
     * 建立websocket
     *
     * @param url websocket 地址
     */
    private void webSocketConnect(final String url) {
        // Replaces any earlier task and timer, so only one reconnect loop exists. The task runs
        // after 1 s and then every 3 s; ticks that find isConnect true do nothing, while a false
        // flag closes the old client (blocking), stops the heartbeat, and connects a new client to
        // the same url.
        if (connectTimerTask != null) {
            connectTimerTask.cancel();
            connectTimerTask = null;
        }
        connectTimerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (!isConnect) {
                        if (webSocketClient != null) {
                            webSocketClient.closeBlocking();
                            webSocketClient = null;
                        }
                        // 取消心跳检查定时器并释放资源
                        if (heartTimer != null) {
                            heartTimer.cancel();
                            heartTimer = null;
                        }
                        if (heartTimerTask != null) {
                            heartTimerTask.cancel();
                            heartTimerTask = null;
                        }
                        // The callbacks run on the WebSocket library's thread, so they only change
                        // isConnect or post to mHandler and never touch views.
                        webSocketClient = new WebSocketClient(new URI(url), new Draft_6455()) {
                            @Override
                            public void onOpen(ServerHandshake handshake) {
                                isConnect = true;
                                //开启心跳检查
                                heartTimer = new Timer();
                                heartTimerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        Message message = new Message();
                                        message.what = WEB_SOCKET_HEARTBEAT;
                                        mHandler.sendMessage(message);
                                    }
                                };
                                // First heartbeat after 5 s, then every 30 s while this client
                                // stays open.
                                heartTimer.schedule(heartTimerTask, 5000, 30000);
                            }

                            @Override
                            public void onMessage(String message) {
                                WriteLog.logInfo(TAG, "webSocket onMessage: " + message);
                                if (!"pong".equals(message)) {
                                    Message msg = new Message();
                                    msg.what = GET_WEB_SOCKET_CONTENT;
                                    msg.obj = message;
                                    mHandler.sendMessage(msg);
                                }
                            }

                            @Override
                            public void onClose(int code, String reason, boolean remote) {
                                Log.e(TAG, "webSocket onClose: " + code + reason + remote);
                                isConnect = false;
                            }

                            @Override
                            public void onError(Exception ex) {
                                Log.e(TAG, "webSocket onError: " + ex);
                                isConnect = false;
                            }
                        };
                        //连接丢失检测超时设为2秒
                        webSocketClient.setConnectionLostTimeout(2);
                        // connect() returns at once; isConnect turns true only in onOpen, and
                        // onClose or onError turn it back to false for the next tick.
                        webSocketClient.connect();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "webSocket 定时任务失败", e);
                }
            }
        };

        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }

        connectTimer = new Timer();
        connectTimer.schedule(connectTimerTask, 1000, 3000);
    }

    /**
     * 关闭websocket
     */
    private void webSocketClose() {
        // The reconnect timer is stopped first so no tick can build a fresh client after this
        // close; then the heartbeat stops and the client is closed without waiting.
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
        if (connectTimerTask != null) {
            connectTimerTask.cancel();
            connectTimerTask = null;
        }
        //断开websocket 后停止心跳检查
        if (heartTimer != null) {
            heartTimer.cancel();
            heartTimer = null;
        }
        if (heartTimerTask != null) {
            heartTimerTask.cancel();
            heartTimerTask = null;
        }
        // 关闭websocket
        if (webSocketClient != null) {
            webSocketClient.close();
            webSocketClient = null;
        }
    }
}
