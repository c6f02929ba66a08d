/*
 * Hosts a web page in a WebView and exposes a small JavaScript bridge named TDYYWebView to it.
 * onCreate normalises the URL from the intent, wires the buttons and the image-picker listener,
 * and configures settings, including a user agent that carries the user id and an MD5 sign. It
 * then loads the page and installs the clients. When a page asks for a file, onShowFileChooser
 * keeps the page's callback and opens a camera/album popup. The picker listener requests
 * permissions and starts an activity with request code 101 (album) or 102 (camera), and
 * onActivityResult answers the kept callback with the chosen file or null. Back steps through page
 * history before closing the screen.
 */
package com.tortelix.mcloud.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.DigestUtils;
import com.tortelix.mcloud.util.FileUtils;
import com.tortelix.mcloud.util.PermissionConstants;
import com.tortelix.mcloud.util.PermissionHelper;
import com.tortelix.mcloud.view.dialog.AvatarPopupWindow;

import java.io.File;
import java.util.List;

/**
 * 内置网页页面,向网页提供TDYYWebView的js接口
 */
@SuppressLint("DefaultLocale") @TargetApi(Build.VERSION_CODES.HONEYCOMB) public class WebViewActivity
        extends BaseActivity
{

    /**
     * Prepended to the user id in buildUserAgentSign. Changing it changes every sign sent in the
     * user agent.
     */
    private static final String signPrefix          = "YOUR_SIGN_SALT";

    protected WebView           webView;
    private ProgressBar         progressBar;
    /**
     * Starts as the normalised intent URL. shouldOverrideUrlLoading replaces it with each http,
     * https or ftp link that is followed.
     */
    private String              url;
    private TextView            closeView;
    /**
     * Pending file-chooser replies: filePathCallbacks holds the Uri[] form and filePathCallback
     * the single-Uri form, and isMultipleChooser says which one is active. Each must be answered
     * once and then cleared, on both the success path and the cancel path.
     */
    private ValueCallback<Uri>  filePathCallback;
    private boolean             isMultipleChooser;
    private ValueCallback<Uri[]> filePathCallbacks;
    private AvatarPopupWindow   pickDialog;

    private View.OnClickListener pickerListener;

    /**
     * The name is fixed, so every photo overwrites the previous one in the image cache directory.
     * onActivityResult rebuilds the same path to return the photo.
     */
    private static String cameraFileName = "webpic.jpg";

    private void initValues()
    {
        // 获取url
        String extra = getIntent().getStringExtra("intent_url");
        url = extra != null ? extra : "";
        String lowerUrl = this.url != null ? this.url.toLowerCase() : "";
        if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://") && !lowerUrl.startsWith("ftp://"))
        {
            this.url = "http://" + this.url;
        }

        webView = findViewById(R.id.wv_web);
        progressBar = findViewById(R.id.pb_progress);
        // The subtitle view is made visible here and used below as a back button.
        tvSubtitle.setVisibility(View.VISIBLE);
        closeView = findViewById(R.id.tv_close);
    }

    /**
     * 创建UserAgent中的sign
     */
    private String buildUserAgentSign(int userId, String... strs)
    {
        // Concatenates the prefix, the user id (only when it is positive) and any extra strings,
        // then returns the MD5 of the result. For example, user 42 with no extras hashes the
        // prefix followed by "42", while user 0 or a negative id hashes the prefix alone.
        StringBuffer sb = new StringBuffer();
        if ( userId > 0 )
        {
            sb.append(signPrefix + userId);
        } else
        {
            sb.append(signPrefix);
        }

        for (String s : strs)
        {
            sb.append(s);
        }
        return DigestUtils.md5(sb.toString());
    }

    /**
     * 监听事件
     */
    private void initEventListeners()
    {
        // Sends a synthetic back key to onKeyDown, so this button steps back through page history
        // like the hardware key.
        tvSubtitle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        // Closes the screen at once, whatever page history the WebView still has.
        closeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        pickerListener = new View.OnClickListener()
        {
            // Makes sure the cache directory exists, then asks the camera app to write into the
            // fixed file through a URI from FileUtils.getFileUri. The result arrives in
            // onActivityResult under code 102.
            private void openCamera(List<String> permissions, boolean all)
            {
                File cameraDir = new File(AppConfig.IMAGE_CACHE_DIR);
                if (!cameraDir.exists())
                {
                    cameraDir.mkdirs();
                }
                File cameraFile = new File(cameraDir, cameraFileName);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri originalUri = FileUtils.getFileUri(context, cameraFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
                startActivityForResult(intent, 102);
            }

            private void openAlbum(List<String> permissions, boolean all)
            {
                // A storage permission still denied keeps the album closed; its dialog is shown.
                if (!all)
                {
                    return;
                }
                // The album screen is opened in picture-select mode, and its result arrives in
                // onActivityResult under code 101.
                Intent openAlbumIntent = new Intent(context, AlbumImageFileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("intent_isselectpic", true);
                openAlbumIntent.putExtras(bundle);
                startActivityForResult(openAlbumIntent, 101);
            }

            @Override
            public void onClick(View v)
            {
                // The popup is closed first for every option, including cancel.
                if (pickDialog != null)
                {
                    pickDialog.dismiss();
                }
                switch (v.getId())
                {
                // 拍照
                case R.id.camera_linear:
                    PermissionHelper.requestPermissions(WebViewActivity.this, PermissionConstants.cameraPermissions,
                            (permissions, all) -> openCamera(permissions, all));
                    break;

                // 从相册选取
                case R.id.album_linear:
                    PermissionHelper.requestPermissions(WebViewActivity.this, PermissionConstants.storagePermissions,
                            (permissions, all) -> openAlbum(permissions, all));

                    break;
                // 取消
                default:
                    // 取消选择文件的时候要在这里设置回复请求
                    if (isMultipleChooser)
                    {
                        filePathCallbacks.onReceiveValue(null);
                        filePathCallbacks = null;
                    } else
                    {
                        filePathCallback.onReceiveValue(null);
                        filePathCallback = null;
                    }
                    break;

                }
            }
        };
    }

    /**
     * Must run after initValues, which looks up webView, and before setupWebView loads the URL, so
     * the custom user agent already applies to the first request.
     */
    @SuppressLint("SetJavaScriptEnabled") private void initWebViewSettings()
    {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // 是否使用内置的缩放机制
        settings.setBuiltInZoomControls(true);
        // 是否支持缩放
        settings.setSupportZoom(true);
        // 排版方式
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // 是否使用宽视图,自适应网页大小
        settings.setUseWideViewPort(true);
        // 是否加载概述模式 就是支持全屏显示
        settings.setLoadWithOverviewMode(true);
        // 保存本地表单编辑的历史数据
        settings.setSaveFormData(true);
        // 允许网页使用定位
        settings.setGeolocationEnabled(true);
        // 开启DOM storage
        settings.setDomStorageEnabled(true);
        // 默认缓存模式
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 设置自定义的WebViewUserAgent UA字符串
        String userAgent = settings.getUserAgentString() + "/ddtdyy/" + userId + "/" + buildUserAgentSign(userId);
        // The user agent becomes the stock string plus "/ddtdyy/<userId>/<sign>", so every request
        // from this WebView carries the user id and its sign.
        settings.setUserAgentString(userAgent);

        // 设置为可以获得焦点
        webView.requestFocus();
        // scrollBar滚动条样式
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    /**
     * Consumes every key, including back, so the JavaScript dialogs built with it close only
     * through their buttons.
     */
    private DialogInterface.OnKeyListener cancelKeyListener = new DialogInterface.OnKeyListener()
    {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            return true;
        }
    };

    private class JsBridge
    {
        private Context context;

        public JsBridge(Context context)
        {
            this.context = context;
        }

        @JavascriptInterface
        public void MsBoard()
        {
            Intent it = new Intent(context, MsgBoardActivity.class);
            startActivity(it);
        }

        @JavascriptInterface
        public void MsSend()
        {
            Intent it = new Intent(context, AdviceActivity.class);
            startActivity(it);
        }

        /**
         * The share subject is always the app name. The body is the script's subject, two spaces,
         * then the text. The chooser title comes from a string resource.
         */
        @JavascriptInterface
        public void MsShare(String subject, String text)
        {
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType("text/plain");
            it.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            it.putExtra(Intent.EXTRA_TEXT, subject + "  " + text);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(it, getResources().getString(R.string.universal_999)));
        }

        @JavascriptInterface
        public void MsVip()
        {
            Intent it = new Intent(context, VipCenterActivity.class);
            startActivity(it);
        }
    }

    /**
     * 配置webview
     */
    private void setupWebView()
    {
        // 加载url
        webView.loadUrl(url);

        // 配合js通信
        webView.addJavascriptInterface(new JsBridge(this), "TDYYWebView");

        // 设置webViewClient
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // After each page load the close button is shown if the WebView has history to go
                // back to.
                showCloseIfCanGoBack(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Web schemes load inside the WebView and update url. Any other scheme, such as
                // tel: or an app scheme, is swallowed by returning true, so nothing opens.
                String lower = url.toLowerCase();
                if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://"))
                {
                    WebViewActivity.this.url = url;
                    return false;
                } else
                {
                    return true; // 不加载
                }
            }
        });
        // WebChromeClient主要辅助WebView处理Javascript的对话框、网站标题以及网页加载进度等
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                AlertDialog.Builder b = AppUtils.createAlertDialogBuilder(context);

                b.setTitle(R.string.tips).setMessage(message).setPositiveButton(R.string.universal_ok, null);
                b.setOnKeyListener(cancelKeyListener);
                b.create().show();
                // The alert is confirmed right after it is shown, so page script continues without
                // waiting for OK.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                    final JsResult result)
            {
                // The result is reported only by OK, by Cancel or by the cancel listener.
                // Returning true tells the WebView the app handles the dialog and will answer it.
                AlertDialog.Builder b = AppUtils.createAlertDialogBuilder(context);

                b.setTitle(R.string.tips).setMessage(message).setPositiveButton(R.string.universal_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.confirm();
                    }
                }).setNeutralButton(R.string.universal_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.cancel();
                    }
                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        result.cancel();
                    }
                });
                b.setOnKeyListener(cancelKeyListener);
                b.create().show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                    String defaultValue, final JsPromptResult res)
            {
                AlertDialog.Builder b = AppUtils.createAlertDialogBuilder(context);

                b.setTitle(R.string.tips).setMessage(message);

                // The single-line field starts with the page's default value. OK returns its
                // current text and Cancel returns no value.
                final EditText input = new EditText(view.getContext());
                input.setSingleLine();
                input.setText(defaultValue);

                b.setView(input).setPositiveButton(R.string.universal_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        res.confirm(input.getText().toString());
                    }
                }).setNeutralButton(R.string.universal_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        res.cancel();
                    }
                });
                b.setOnKeyListener(cancelKeyListener);
                b.create().show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // At 100 the bar is hidden. Any lower value shows it again if it was hidden and
                // updates it, so a new navigation brings the bar back.
                if (newProgress == 100)
                {
                    progressBar.setVisibility(View.GONE); // 加载完网页进度条消失
                } else
                {
                    if (View.GONE == progressBar.getVisibility())
                    {
                        progressBar.setVisibility(View.VISIBLE); // 开始加载网页时显示进度条
                    }
                    progressBar.setProgress(newProgress);// 设置进度值
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);
                // The screen title follows the page's document title.
                tvTitle.setText(title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                    WebChromeClient.FileChooserParams fileChooserParams)
            {
                // Only the Uri[] form is handled here, so this path always sets the multiple flag.
                // The stored callback is answered later by onActivityResult or by the popup's
                // cancel option.
                isMultipleChooser = true;
                filePathCallbacks = callback;

                // 弹出选择图片对话框
                pickDialog = new AvatarPopupWindow(WebViewActivity.this, pickerListener);
                // The camera/album popup is anchored at the bottom centre of the container view,
                // and its clicks go to pickerListener.
                pickDialog.showAtLocation((View) findViewById(R.id.container), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                return true;
            }
        });

        // 监听下载功能,当用户点击网页的一个下载链接的时候，WebView将会调用这个DownloadListener去处理下载
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // Downloads are not performed in the app. The URL is passed to whichever app
                // handles ACTION_VIEW for it.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    /**
     * 检查是否可以后退
     */
    protected void showCloseIfCanGoBack(WebView view, String url)
    {
        // This method only shows the close button and never hides it, so once shown it stays for
        // the rest of the activity.
        if (webView.canGoBack())
        {
            // 如果可以回退则显示关闭按钮
            closeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 相机/相册选图后的回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result delivers a file. Cancelled 101 or 102 requests fall to the else
        // branch, which answers the pending callback with null.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
            // 相册选图的回调
            case 101:
            {
                // Album result: the chosen path is read from the intent_image extra and wrapped as
                // a file URI in a one-element array.
                if (isMultipleChooser)
                {
                    if (filePathCallbacks == null)
                        return;
                    Bundle extras = null;
                    if (data != null)
                    {
                        extras = data.getExtras();
                        if (extras != null)
                        {
                            String fileName = extras.getString("intent_image");
                            Uri uri = Uri.fromFile(new File(fileName));
                            filePathCallbacks.onReceiveValue(new Uri[] { uri });
                        }
                    }
                    filePathCallbacks = null;
                } else
                {
                    if (filePathCallback == null)
                        return;
                    Bundle extras = null;
                    if (data != null)
                    {
                        extras = data.getExtras();
                        if (extras != null)
                        {
                            // On the single-Uri path the path is read from the intent_images extra
                            // instead.
                            String fileName = extras.getString("intent_images");
                            Uri uri = Uri.fromFile(new File(fileName));
                            filePathCallback.onReceiveValue(uri);
                        }
                    }
                    filePathCallback = null;
                }
                break;
            }
            // 相机回调
            case 102:
            {
                // Camera result: the photo was written to the fixed cache file, so its URI is
                // rebuilt from IMAGE_CACHE_DIR and cameraFileName instead of being read from data.
                if (isMultipleChooser)
                {
                    if (filePathCallbacks == null)
                        return;
                    Uri uri = Uri.fromFile(new File(AppConfig.IMAGE_CACHE_DIR + cameraFileName));
                    filePathCallbacks.onReceiveValue(new Uri[] { uri });
                    filePathCallbacks = null;
                } else
                {
                    if (filePathCallback == null)
                        return;
                    Uri uri = Uri.fromFile(new File(AppConfig.IMAGE_CACHE_DIR + cameraFileName));
                    filePathCallback.onReceiveValue(uri);
                    filePathCallback = null;
                }
                break;
            }
            default:
                break;
            }
        } else if (requestCode == 101 || requestCode == 102)
        {
            // 取消拍照或选图时也要回复请求，否则网页无法再次选择文件
            if (isMultipleChooser && filePathCallbacks != null)
            {
                filePathCallbacks.onReceiveValue(null);
                filePathCallbacks = null;
            } else if (!isMultipleChooser && filePathCallback != null)
            {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initValues looks up the WebView, progress bar and close
        // view.
        setContentView(R.layout.activity_web_view);

        // 请求处理参数
        initValues();

        // 设置点击事件
        initEventListeners();

        // 配置通用属性
        initWebViewSettings();

        // 切换界面显示
        webView.setVisibility(View.VISIBLE);

        // 配置Webview
        setupWebView();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is handled on key down and always consumed. The subtitle button and the synthetic
        // events route here, and other keys fall through to BaseActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // 不可以后退时才关闭
            if (webView.canGoBack())
            {
                webView.goBack();
            } else
            {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
