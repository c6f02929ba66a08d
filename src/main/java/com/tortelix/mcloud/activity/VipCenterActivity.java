/*
 * Shows a list of VIP plans and lets the user pay for the selected one. onCreate reads the buy
 * type from the intent, builds the list with a banner header and an info footer, wires the
 * listeners, then calls loadVipItems. loadVipItems posts a signed request and fills the adapter,
 * the default selection and the footer texts from the response. Tapping the footer title opens a
 * pay-type dialog; its choice sets payType and calls submitOrder, which posts the selected item,
 * checks the returned money token and hands the order to the Alipay or WeChat pay helper.
 * selectedIndex is shared by the list click handler, the load callback and submitOrder, and it
 * indexes adapter items, not list positions.
 */
package com.tortelix.mcloud.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.alibaba.fastjson.JSON;
import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.VipAdapter;
import com.tortelix.mcloud.bean.PayInfo;
import com.tortelix.mcloud.bean.VipBuyExtInfo;
import com.tortelix.mcloud.bean.VipBuyInfo;
import com.tortelix.mcloud.pay.AlipayPayHelper;
import com.tortelix.mcloud.pay.wxpay.WxPayTask;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.tortelix.mcloud.view.dialog.PayTypeDialog;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VipCenterActivity extends BaseActivity
{
    private ListView  listView;
    private View      headerView;
    private View      footerView;
    private TextView  titleView;
    private TextView  subtitleView;
    private TextView  noticeView;
    private ImageView bannerView;

    private List<VipBuyInfo> vipItems;
    private VipBuyExtInfo    extInfo;
    private VipAdapter       adapter;
    /**
     * Index into the adapter's items, without the header offset. It is set from the server default
     * and from list taps, and submitOrder reads it.
     */
    private int              selectedIndex;

    private PayTypeDialog payTypeDialog;
    /**
     * Comes from the intent extra and defaults to 1. A value of 1 labels the footer button as a
     * purchase and 2 as a grant; any other value keeps the layout's own text.
     */
    private int           buyType;
    private int           intentType;
    /**
     * A value of 1 selects Alipay and 2 selects WeChat in submitOrder, and the value is also sent
     * to the server as paytype. The pay-type dialog sets it before every order.
     */
    private int           payType = 1;

    /**
     * Must run before initEventListeners and loadVipItems, because both use listView, titleView,
     * bannerView and adapter, which are created here.
     */
    private void initContentViews()
    {
        tvTitle.setText(R.string.vip_center);
        ivLeft.setVisibility(View.VISIBLE);

        listView = findViewById(R.id.lv_vip);
        headerView = LayoutInflater.from(context).inflate(R.layout.view_carousel_item, null);
        bannerView = headerView.findViewById(R.id.iv_banner);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bannerView.getLayoutParams();
        int screenWidth = AppUtils.getScreenWidth(context);
        // The banner is three fifths of the screen width tall. For example, 1080 px wide gives
        // 1080 * 3 / 5 = 648 px. Multiplying before dividing keeps integer truncation to under one
        // pixel.
        layoutParams.height = screenWidth * 3 / 5;
        bannerView.setLayoutParams(layoutParams);
        footerView = LayoutInflater.from(context).inflate(R.layout.view_vip_info, null);
        titleView = footerView.findViewById(R.id.tv_title);
        subtitleView = footerView.findViewById(R.id.tv_subtitle);
        noticeView = footerView.findViewById(R.id.tv_notice);

        // vipItems has not been loaded yet at this point. The adapter receives the real list later
        // through setItems in loadVipItems.
        adapter = new VipAdapter(context, vipItems);

        // Header and footer are not selectable. Because the header sits at list position 0, every
        // plan row's position is one higher than its adapter index.
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(footerView, null, false);
        listView.setAdapter(adapter);

        if (buyType == 1)
        {
            titleView.setText(R.string.vip_buy);
        } else if (buyType == 2)
        {
            titleView.setText(R.string.vip_grant);
        }
    }

    private void loadVipItems()
    {
        // The token is derived from the user id and the same millisecond timestamp that is sent
        // with it, so both values must come from one currentTime reading.
        long currentTime = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp", currentTime + "");
        params.put("userid", userId + "");
        String sign = SignUtils.signWithUserSecret(userId, currentTime);
        params.put("token", sign);

        HttpUtils.post(context, "MCGetVipItem.ashx", params, new RequestCallback()
        {
            @Override
            public void onResponse(String result)
            {
                try
                {
                    String des = "";
                    // The code stays -999 when the body is not valid JSON, which leads to the
                    // account-status toast below. A JSON object without a code field counts as 1,
                    // which is success.
                    int code = -999;
                    try
                    {
                        JSONObject jsonObj = new JSONObject(result);
                        code = jsonObj.optInt("code", 1);
                        des = jsonObj.optString("des");

                        // ext holds the display settings (default selection, subtitle, banner
                        // image URL, notice) and result holds the plan list. fastjson parses both
                        // from their string form.
                        extInfo = JSON.parseObject(jsonObj.optString("ext"), VipBuyExtInfo.class);
                        vipItems = JSON.parseArray(jsonObj.optString("result"), VipBuyInfo.class);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // Only a positive code updates the screen. Any other code leaves the list and
                    // footer as they were and at most shows a toast.
                    if (code > 0)
                    {
                        titleView.setVisibility(View.VISIBLE);
                        adapter.setItems(vipItems);
                        // The server's default ID is used directly as an adapter index and also
                        // becomes the current selection, so an order placed without tapping a row
                        // buys this plan.
                        selectedIndex = extInfo.getDefaultID();
                        adapter.setSelectedPosition(selectedIndex);

                        if (!TextUtils.isEmpty(extInfo.getDes2()))
                        {
                            subtitleView.setText(extInfo.getDes2());
                            subtitleView.setVisibility(View.VISIBLE);
                        } else
                        {
                            subtitleView.setVisibility(View.GONE);
                        }

                        // Des3 is treated as an image URL. A non-empty value shows the banner and
                        // loads the image center-cropped without animation; an empty value hides
                        // the whole banner.
                        if (!TextUtils.isEmpty(extInfo.getDes3()))
                        {
                            bannerView.setVisibility(View.VISIBLE);
                            Glide.with(context).load(extInfo.getDes3()).asBitmap().centerCrop().dontAnimate()
                                    .into(bannerView);
                        } else
                        {
                            bannerView.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(extInfo.getDes4()))
                        {
                            noticeView.setText(extInfo.getDes4());
                            noticeView.setVisibility(View.VISIBLE);
                        } else
                        {
                            noticeView.setVisibility(View.GONE);
                        }
                    } else if (code == -999)
                    {
                        ToastUtils.show(R.string.account_status_changed);
                    } else
                    {
                        // On a non-positive code other than -999, the server's des text is shown
                        // only if it is non-empty, so an error without text passes silently.
                        if (!TextUtils.isEmpty(des))
                        {
                            ToastUtils.show(des);
                        }
                    }
                } catch (Exception e)
                {
                    // Any other exception raised while applying the response is only printed.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the adapter item at selectedIndex together with the current payType as a signed order
     * request, then starts the chosen pay channel from the server's reply.
     */
    private void submitOrder()
    {
        final VipBuyInfo vipBuyInfo = (VipBuyInfo) adapter.getItems().get(selectedIndex);

        long currentTime = new Date().getTime();
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp", currentTime + "");
        params.put("userid", userId + "");
        params.put("itemid", vipBuyInfo.getVipID());
        params.put("paytype", payType + "");
        String sign = SignUtils.signWithUserSecret(userId, currentTime);
        params.put("token", sign);

        HttpUtils.post(context, "MCAddVipOrder.ashx", params, new RequestCallback()
        {
            @Override
            public void onResponse(String result)
            {
                try
                {
                    String des = "";
                    // As in loadVipItems, -999 marks an unparsable body and a missing code counts
                    // as success.
                    int code = -999;
                    PayInfo payInfo = null;
                    try
                    {
                        JSONObject jsonObj = new JSONObject(result);
                        code = jsonObj.optInt("code", 1);
                        des = jsonObj.optString("des");
                        payInfo = JSON.parseObject(jsonObj.optString("result"), PayInfo.class);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // The returned price is accepted only if signing this request's timestamp
                    // string together with the price reproduces the server's money token. On a
                    // mismatch the code becomes -999, so the account-status toast is shown and no
                    // payment starts.
                    String toSign = currentTime + "";
                    String price = payInfo.getPrice();

                    if (!SignUtils.signParams(toSign, price).equals(payInfo.getMoneyToken()))
                    {
                        code = -999;
                    }

                    // A successful reply supplies the order number and the credentials for both
                    // channels; only the pair for the current payType is used.
                    if (code > 0)
                    {
                        String orderNo = payInfo.getOrderID();
                        String alipayPrivateKey = payInfo.getPrivateKey();
                        String alipayPartner = payInfo.getPartner();
                        String alipaySeller = payInfo.getSeller();
                        String wxParternId = payInfo.getWXPartner();
                        String wxPrepayApi = payInfo.getWXKey();

                        if (payType == 1)
                        {
                            // 支付宝
                            AlipayPayHelper payHelper = new AlipayPayHelper(VipCenterActivity.this, alipayPrivateKey, alipayPartner, alipaySeller,
                                    vipBuyInfo.getVipTitle(), orderNo, payInfo.getPrice());
                            payHelper.pay2();
                            // The Alipay callback only shows a success toast; this screen handles
                            // no other outcome.
                            payHelper.setPayCallback(new AlipayPayHelper.PayCallback()
                            {
                                @Override
                                public void onPaySuccess()
                                {
                                    ToastUtils.show(R.string.pay_success_alipay);
                                }
                            });
                        } else if (payType == 2)
                        {
                            // 微信
                            double payPrice = 0;
                            try
                            {
                                // WeChat receives the amount multiplied by 100. For example, a
                                // price string of "12.5" becomes 1250 before formatting. A price
                                // that cannot be parsed stays 0.
                                payPrice = Double.parseDouble(payInfo.getPrice());
                            } catch (NumberFormatException e)
                            {
                                e.printStackTrace();
                            }

                            WxPayTask task = new WxPayTask(VipCenterActivity.this, wxParternId, wxPrepayApi,
                                    vipBuyInfo.getVipTitle(), orderNo, AppUtils.formatNumber(payPrice * 100), true);
                            // The callback is set through a static method on WxPayTask rather than
                            // on this task instance.
                            WxPayTask.setPayCallback(new WxPayTask.WxPayCallback()
                            {
                            });
                            task.pay();
                        }
                    } else if (code == -999)
                    {
                        ToastUtils.show(R.string.account_status_changed);
                    } else
                    {
                        if (!TextUtils.isEmpty(des))
                        {
                            ToastUtils.show(des);
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Attaches to listView and titleView, so initContentViews must have run first.
     */
    private void initEventListeners()
    {
        ivLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The back arrow replays a synthetic back-key press through onKeyDown, so it
                // behaves the same as the hardware back key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                VipCenterActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // 列表带头部视图，位置需减一
                selectedIndex = position - 1;
                // The header is position 0, which gives -1 and is ignored. Footer and plan rows
                // map to position - 1.
                if (selectedIndex < 0)
                {
                    return;
                }
                adapter.setSelectedPosition(selectedIndex);
            }
        });
        // The footer title acts as the buy button. Each tap builds a new pay-type dialog anchored
        // at the bottom centre.
        titleView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                payTypeDialog = new PayTypeDialog(context, 1, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The dialog is closed before any order request starts, so the order does
                        // not run while the dialog is still open.
                        if (payTypeDialog != null)
                        {
                            payTypeDialog.dismiss();
                        }

                        // The first option maps to WeChat (2) and the second to Alipay (1). Any
                        // other clicked id only closes the dialog.
                        switch (v.getId())
                        {
                        case R.id.first_linear:
                            payType = 2;
                            submitOrder();
                            break;
                        case R.id.second_linear:
                            payType = 1;
                            submitOrder();
                            break;
                        default:
                            break;
                        }
                    }
                });
                payTypeDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_center);

        // 读取.解析参数
        buyType = getIntent().getIntExtra("intent_buy_type", 1);
        intentType = getIntent().getIntExtra("intent_type", 0);

        // 初始化界面显示和绑定监听事件
        initContentViews();
        // Views are built first, then listeners, then the network load, because the response
        // callback writes into the views built here.
        initEventListeners();

        // 请求获取VIP套餐列表
        loadVipItems();
    }
}
