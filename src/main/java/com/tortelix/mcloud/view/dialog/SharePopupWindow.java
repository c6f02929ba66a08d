/*
 * Share sheet that sends a web page link to a WeChat chat or the timeline, or hands text to the
 * system share chooser. The constructor stores the page details. initData then fills an empty
 * title, description and url with defaults, starts an asynchronous Glide load of the thumbnail and
 * registers the WeChat API, and afterwards setClickListeners wires the rows. Both WeChat share
 * methods read the thumbnail and return without sending while imageLoaded is false.
 */
package com.tortelix.mcloud.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.util.BitmapUtils;
import com.tortelix.mcloud.wxapi.WXEntryActivity;
import com.hjq.toast.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class SharePopupWindow extends BasePopupWindow {

    /**
     * Created and registered in initData; both WeChat share methods call it.
     */
    private IWXAPI api;
    /**
     * Set only by the Glide callbacks: the loaded bitmap, or the launcher icon when loading fails.
     */
    private Bitmap thumbnail = null;
    /**
     * Starts true, is set false in initData just before the load begins, and is set back to true
     * in either Glide callback.
     */
    private boolean imageLoaded = true;

    private String title = "";
    private String description = "";
    private String imageUrl;   // 分享缩略图的地址，非必须
    private String url = "";         // 点击分享时打开的地址

    private TextView timelineView;
    private TextView friendView;
    private TextView moreView;
    private Button cancelButton;

    /**
     * Joins a prefix and the current time in milliseconds, for example "webpage" and 123456 give
     * "webpage123456"; a null prefix yields just "123456". Two requests in the same millisecond
     * get the same id.
     */
    private String createTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * The context must be an Activity, because the base class receives it cast.
     */
    public SharePopupWindow(Context context, String title, String description, String imageUrl, String url) {
        super((Activity) context, R.layout.popup_share);
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.url = url;
        this.timelineView = contentView.findViewById(R.id.timeline);
        this.friendView = contentView.findViewById(R.id.friend);
        this.moreView = contentView.findViewById(R.id.more);
        this.cancelButton = contentView.findViewById(R.id.cancel_btn);
        // Runs first so that api and the defaults exist by the time any row is clicked.
        initData();
        setClickListeners();
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int top = contentView.findViewById(R.id.bottom).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        dismiss();
                    }
                }
                return true;
            }
        });
    }

    private void initData() {

        // TextUtils.isEmpty treats null as empty too, so both null and "" fall back to the
        // defaults here.
        if (TextUtils.isEmpty(title)) {
            title = activity.getResources().getString(R.string.app_name);
        }
        if (TextUtils.isEmpty(description)) {
            description = "病历管家，医生们都在用的手机病历管家";
        }
        if (TextUtils.isEmpty(url)) {
            url = "http://mobile.example/m.aspx";
        }

        // Cleared before the request so that a share tap during the load is ignored rather than
        // sent with a null thumbnail.
        imageLoaded = false;

        // The callbacks run later on the main thread, so thumbnail can still be null when the
        // popup first appears.
        Glide.with(activity)
                .load(imageUrl)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        imageLoaded = true;
                        // On failure the launcher icon becomes the thumbnail, so sharing still
                        // goes ahead.
                        thumbnail = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        imageLoaded = true;
                        thumbnail = resource;
                    }
                });

        // The false argument turns off signature checking; registerApp must follow before requests
        // are sent.
        api = WXAPIFactory.createWXAPI(activity, AppConfig.WX_APP_ID, false);
        api.registerApp(AppConfig.WX_APP_ID);
        WXEntryActivity.setRespCallback(new WXEntryActivity.RespCallback() {
            @Override
            public void onResponse(BaseResp resp) {
                final int result = resp.errCode;
            }
        });

    }

    private void setClickListeners() {
        friendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed first, so the dimmed activity is restored even when the share returns
                // early.
                SharePopupWindow.this.dismiss();
                shareToFriends();
            }
        });

        timelineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharePopupWindow.this.dismiss();
                shareToTimeline();
            }
        });

        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The system share carries only description and url, not the title or thumbnail,
                // and does not wait for the image load.
                dismiss();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name));
                // Joined with two spaces, for example description "abc" and url "u" give "abc  u".
                shareIntent.putExtra(Intent.EXTRA_TEXT, description + "  " + SharePopupWindow.this.url);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.universal_999)));
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void shareToFriends() {
        // Returns silently while the thumbnail loads; the popup is already dismissed by then, so
        // the tap has no effect.
        if (!imageLoaded) {
            return;
        }
        if (!api.isWXAppInstalled()) {
            ToastUtils.show(R.string.pls_firstinstall_wechat);
            return;
        }
        // A static field shared with WXEntryActivity, set before each request is sent.
        WXEntryActivity.mode = WXEntryActivity.MODE_CALLBACK;
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = url;

        WXMediaMessage message = new WXMediaMessage(webPage);
        message.title = title;
        message.description = description;

        // The thumbnail is shrunk with a limit of 32.0 before it is attached.
        message.setThumbImage(BitmapUtils.compressBitmapToSize(thumbnail, 32.0));

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransaction("webpage");
        req.message = message;
        // WXSceneSession targets a chat, and this message carries both title and description.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    private void shareToTimeline() {
        if (!imageLoaded) {
            return;
        }
        if (!api.isWXAppInstalled()) {
            ToastUtils.show(R.string.pls_firstinstall_wechat);
            return;
        }
        WXEntryActivity.mode = WXEntryActivity.MODE_CALLBACK;
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = url;

        WXMediaMessage message = new WXMediaMessage(webPage);
        // Here the description becomes the title and no separate description is set.
        message.title = description;
        message.setThumbImage(BitmapUtils.compressBitmapToSize(thumbnail, 32.0));

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransaction("webpage");
        req.message = message;
        // WXSceneTimeline posts to the timeline instead of a chat.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

}
