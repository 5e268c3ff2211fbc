/*
 * Builds the payment-method list page inside a caller-supplied container and routes a tapped
 * method to its payment flow. The constructor filters the codes, then adds the title, divider,
 * list and a "more" tip in that order; the adapter shows two rows until the tip is tapped.
 * Choosing a method either starts a payment through PayFlags behind a loading dialog, whose
 * callback toasts and finishes the activity, or pushes a page into the container at viewIndex and
 * hides this list. viewIndex and the static PayFlags.hasSubView, kept in step by updateViewIndex,
 * drive back navigation, which pops the top page and reveals the one beneath.
 */
package cn.uc.paysdk.core.ui.order;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.core.constant.PayType;
import cn.uc.paysdk.core.view.PayFlags;
import cn.uc.paysdk.core.paytype.bankcard.BankCardFlags;
import cn.uc.paysdk.core.paytype.bankcard.BankCardInputView;
import cn.uc.paysdk.core.paytype.bankcard.BankCardView;
import cn.uc.paysdk.core.paytype.bankcard.network.BankCardCache;
import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.ui.customviews.LoadingDialog;
import cn.uc.paysdk.core.ui.util.DrawableLoader;
import cn.uc.paysdk.core.ui.util.PayTypeHelper;
import cn.uc.paysdk.core.ui.util.ViewUtils;
import cn.uc.paysdk.core.utils.ReportUtils;
import cn.uc.paysdk.core.utils.WeiXinPayUtil;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.sdk.pay.api.core.reduce.ReduceManager;

import java.util.ArrayList;

/**
 * 支付方式列表UI
 */
public class PayTypeListView extends FrameLayout implements PageLifecycle {

    private static final String TAG = "PayTypeListView";

    /** 列表标题栏高度 */
    public static final int TITLE_HEIGHT = ViewUtils.dp2px(50);

    /** 支付方式列表单项高度 */
    public static final int ITEM_HEIGHT = ViewUtils.dp2px(78);

    /** 默认边距 */
    public static final int MARGIN = ViewUtils.dp2px(30);

    /** 默认显示支付方式个数 */
    private static final int MAX_VISIBLE_ITEMS = 2;

    /** 支付方式列表高度 */
    public static final int LIST_HEIGHT = ITEM_HEIGHT * 4 + 6;

    /** 容器布局 */
    private ViewGroup container = null;

    /** 待展示的支付方式名称 */
    private String[] payTypes = null;

    /** 支付方式列表视图 */
    private ListView listView;

    /** 待展示的支付方式文字 */
    private ArrayList<String> payTypeLabels = new ArrayList<String>();

    /** 支付方式列表数据适配器 */
    private PayTypeAdapter adapter;

    /** 更多按钮 */
    private TextView moreArrow = null;

    /** 是否已点击更多支付方式 */
    private boolean expanded;

    /** 微信支付内容页 */
    private WechatPluginView wechatView = null;

    /** 子窗口 */
    private PaySubView subView = null;

    /** 支付最终结果 */
    private PayView resultView = null;

    /** 银行卡支付页面 */
    private BankCardView bankCardView = null;

    /** 银行卡号输入页面 */
    private BankCardInputView bankCardInputView = null;

    /** 当前顶层子视图在容器中的位置 */
    private int viewIndex;

    /**
     * Order matters here: payTypes must be filtered before the height check and before initList,
     * which reads it to build labels and may perform a click at once when hasPayTypes is false.
     */
    public PayTypeListView(Context context, ViewGroup container, String[] payTypes) {
        super(context);

        this.container = container;

        try {
            // Only codes that PayTypeHelper.filterPayTypes keeps are shown, and every later step
            // indexes rows into this array, so row positions and codes stay aligned.
            this.payTypes = PayTypeHelper.filterPayTypes(context, payTypes);
        } catch (Throwable e) {
            e.printStackTrace();
        }


        int height = PaymentListView.BASE_HEIGHT;
        // More than three methods add PaymentListView.EXTRA_HEIGHT; for example four codes give
        // BASE_HEIGHT + EXTRA_HEIGHT, while three give BASE_HEIGHT alone.
        if(this.payTypes.length > 3){
            height += PaymentListView.EXTRA_HEIGHT;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                height,
                Gravity.CENTER);
        params.leftMargin = MARGIN;
        params.rightMargin = MARGIN;
        setLayoutParams(params);

        // viewIndex is the container position of the topmost pushed page. It starts at 2 and each
        // pushed page increments it, so updateViewIndex treats any value above 2 as a page sitting
        // on top.
        viewIndex = 2;

        // Title and divider are skipped when hasPayTypes is false; in that case initList never
        // attaches the list and clicks row 0 directly.
        addTitle(context);
        addDivider(context);
        initList(context);
        addMoreTip(context);
    }

    /**
     * 显示支付结果
     *
     * @param payResult 支付结果
     */
    private void handleResult(int payResult) {

        // Acts only after showResultView has created resultView. Payment result 1 maps to status 2
        // and 0 maps to status 1; any other value changes nothing.
        if (resultView == null) return;

        if (payResult == 1) {
            resultView.showStatus(2);
        } else if (payResult == 0) {
            resultView.showStatus(1);
        }
    }

    /**
     * 添加列表标题
     *
     * @param context Context
     */
    private void addTitle(Context context) {
        // No title is added when there is no list for it to head; see hasPayTypes.
        if (!hasPayTypes()) return;

        TextView title = new TextView(context);
        title.setTextColor(0xFF666666);
        title.setText(ResourceLoader.getString("PayTypeListView.title"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.dp2px(30));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT);

        params.leftMargin = MARGIN;
        addView(title, params);
    }

    /**
     * 添加分割线
     */
    private void addDivider(Context context) {
        if (!hasPayTypes()) return;
        View divider = new View(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 1,
                Gravity.TOP | Gravity.LEFT);
        divider.setBackgroundColor(0xFFE9E9E9);
        // The offset is TITLE_HEIGHT, the same top margin the list uses, so the line sits between
        // the title band and the first row.
        params.topMargin = TITLE_HEIGHT;
        addView(divider, params);
    }

    /**
     * 初始化支付方式列表
     *
     * @param context 上下文对象
     */
    private void initList(Context context) {

        listView = new ListView(context);

        // 显示支付方式名称
        payTypeLabels.clear();
        // Labels are filled by index, so adapter row i shows the name of payTypes[i]; the adapter
        // and the click handler both rely on this alignment.
        for (int i = 0; i < payTypes.length; ++i) {
            payTypeLabels.add(i, ViewUtils.getPayTypeName(payTypes[i]));
        }

        // 初始化适配器
        adapter = new PayTypeAdapter();
        listView.setAdapter(adapter);
        listView.setFadingEdgeLength(0); // 去掉listView的边缘渐变
        listView.setSelector(new ColorDrawable(0x00000000));
        //去除listView上下黑边
        listView.setCacheColorHint(0);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setDivider(new ColorDrawable(0xFFE9E9E9));
        listView.setDividerHeight(1);

        // 列表项被点击时的事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {

                // Disabling the list blocks further taps while the choice is handled; the branches
                // that keep this page in use re-enable it.
                listView.setEnabled(false);


                // The trimmed code is the one used for the reduction check, the recorded choice
                // and the click log.
                String payType = payTypes[index].trim();
                boolean hasReduce = ReduceManager.hasReduce(payType);

                // A method with a reduction goes to PaySubView instead of starting payment here;
                // the list is re-enabled because this page stays underneath and is used again on
                // return.
                if (hasReduce) {
                    listView.setEnabled(true);
                    showSubView(payType);
                } else {
                    choosePayType(payType);
                }

                // The choice is recorded only when a list was actually shown, not for the
                // automatic click made when hasPayTypes is false.
                if (hasPayTypes()) {
                    PayTypeHelper.recordChoice(getContext(), 1, payType);
                }

                // 统计用户点击支付方式
                logClickPayType(PayManager.getInstance().getOrderId(), PayManager.getInstance().getAmount(),
                        payType);

                // Runs after any page may have been pushed, so PayFlags.hasSubView matches the new
                // viewIndex for back handling.
                updateViewIndex();
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                LIST_HEIGHT, Gravity.TOP);
        params.topMargin = TITLE_HEIGHT;
        // When hasPayTypes is false the list is never attached and the click listener runs at once
        // for row 0; for example a single non-WECHAT code goes straight to choosePayType, or to
        // PaySubView when it has a reduction.
        if (hasPayTypes()) {
            addView(listView, params);
        } else { // 没有支付方式列表，则直接进入默认的支付方式
            listView.performItemClick(listView.getChildAt(0), 0, listView
                    .getAdapter().getItemId(0));
        }
    }

    /**
     * 添加更多支付方式提示
     *
     * @param context 上下文对象
     */
    private void addMoreTip(Context context) {
        // 支付方式不超过2个，则直接返回，不需要“更多支付方式”提示
        if (payTypes.length <= MAX_VISIBLE_ITEMS) return;

        // This point is reached only with three or more codes; one or two codes already show every
        // row and need no tip.
        final TextView tip = new TextView(context);
        tip.setTextColor(0xFF999999);
        tip.setGravity(Gravity.CENTER);
        tip.setText(ResourceLoader.getString("morePayTypeTipText"));
        tip.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.dp2px(24));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, ITEM_HEIGHT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // LIST_HEIGHT / 2 equals 2 × ITEM_HEIGHT + 3, so the tip starts just below the two rows
        // that the collapsed adapter shows.
        params.topMargin = TITLE_HEIGHT + LIST_HEIGHT / 2;

        addView(tip, params);

        Drawable downArrow = DrawableLoader.load(getContext(),
                "cn.uc.paysdk.down_arrow.png", 0.0F);

        // With the arrow image loaded, the arrow is drawn inside the tip; without it, a separate
        // moreArrow text view is placed 5 dp lower and must be removed together with the tip.
        if (downArrow != null) {
            downArrow.setBounds(0, 0, ViewUtils.dp2px(28), ViewUtils.dp2px(10));
            tip.setCompoundDrawables(null, null, downArrow, null);
            tip.setCompoundDrawablePadding(ViewUtils.dp2px(10));
        } else {
            // 箭头图片不可用时以文字代替
            params.rightMargin = ViewUtils.dp2px(20);

            moreArrow = new TextView(context);
            moreArrow.setTextColor(0xFF999999);
            moreArrow.setGravity(Gravity.CENTER);
            moreArrow.setText("\ufe40");
            moreArrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.dp2px(24));
            FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, ITEM_HEIGHT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            arrowParams.topMargin = TITLE_HEIGHT + LIST_HEIGHT / 2 + ViewUtils.dp2px(5);
            arrowParams.leftMargin = ViewUtils.dp2px(75);
            addView(moreArrow, arrowParams);
        }

        // The list is collapsed until the tip is tapped; while this is false, getCount caps the
        // rows at MAX_VISIBLE_ITEMS.
        expanded = false;

        tip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // expanded is set before notifyDataSetChanged so getCount returns the full label
                // count, e.g. five codes go from two rows to five. The tip is one-shot: once
                // removed it is never added back.
                expanded = true;

                // 统计用户点击支付方式，查看所有支付方式
                Logs.action(TAG, "OpenPayTypeList", "");

                try {
                    adapter.notifyDataSetChanged();
                    removeView(tip);
                    if (moreArrow != null) removeView(moreArrow);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 显示选择的支付方式
     */
    public void choosePayType(String payType) {

        // The list stays disabled while the chosen flow runs; onPause reads a disabled list as a
        // payment in progress.
        listView.setEnabled(false);

        // reportId is sent at the end of this method unless a branch sets it to -1.
        int reportId = ReportUtils.getReportId(PayType.fromCode(payType));
        boolean isCQBWxpay = PayFlags.isCqbWxpay(PayType.fromCode(payType));

        if (isCQBWxpay) {
            listView.setEnabled(true);

            String typesArray = PayFlags.getCqbPayTypes();

            // Password handling is required only when all four hold: a non-empty string from
            // getCqbPayTypes, channelType "SELF", a non-empty AppContext.userId, and checkPayTypes
            // false for that string. Otherwise the flow pushes CqbWxpayView.
            boolean isCQBWxpayNeedPassword = !TextUtils.isEmpty(typesArray)
                    && SdkConfig.channelType.equals("SELF")
                    && !TextUtils.isEmpty(AppContext.userId)
                    && !PayFlags.checkPayTypes(typesArray);

            if (isCQBWxpayNeedPassword) {
                // Either a PayPasswordView is pushed above this hidden list, or password setup is
                // started and the hosting activity is closed.
                if (PayFlags.isPasswordPageEnabled()) {
                    // The list stays in the container beneath the pushed page.
                    setVisibility(View.INVISIBLE);
                    viewIndex++;
                    PayPasswordView pwView = new PayPasswordView(this.getContext());
                    container.addView(pwView, viewIndex);
                } else {
                    PayFlags.startPasswordSetup();
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).finish();
                    }
                }

                // -1 suppresses the choose_pay report for the password path only.
                reportId = -1;
            } else {
                // Without a container nothing is pushed and the list stays visible; the report
                // still fires.
                if (container != null) {
                    setVisibility(View.INVISIBLE);
                    viewIndex++;
                    CqbWxpayView cqbWxpayView = new CqbWxpayView(
                            this.getContext(),
                            container, payType);
                    container.addView(cqbWxpayView, viewIndex);
                }
            }

        } else if (payType.equals(PayType.ALIPAY_207.getCode())
                || payType.equals(PayType.ALIPAY_BANK.getCode())) {

            // Both ALIPAY codes share one flow. The list stays disabled until showPayResult or
            // onPause finishes the activity.
            startAlipay(payType);
        } else if (payType.equals(PayType.WECHAT.getCode())) {
            startWechatPay(payType);
        } else if (payType.equals(PayType.NOW_WECHAT_SDK.getCode())) {
            startNowWechatPay(payType);
        } else if (payType.equals(PayType.BANK.getCode())) {
            // The bank flow only pushes pages, so the list is re-enabled for when the user comes
            // back to it.
            startBankCardPay(payType);
            listView.setEnabled(true);
        }

        // 选择支付方式，打点
        if (reportId != -1) {
            ReportUtils.report(TAG,
                    "choose_pay", "object_one=" + reportId);
        }
    }

    /**
     * 启动支付宝支付
     *
     * @param payType 支付方式
     */
    private void startAlipay(String payType) {
        // The dialog stays up until showPayResult or onPause dismisses it.
        LoadingDialog.INSTANCE.show(getContext(), ResourceLoader.getString("alipayPayTips"));
        PayFlags.startPay(payType, PayManager.getInstance(),
                new PayFlags.PayCallback() {
                    @Override
                    public void onResult(int result, Bundle params) {
                        showPayResult(result);
                    }
                });
    }

    /**
     * 启动微信SDK支付调用
     *
     * @param payType 支付方式
     */
    private void startNowWechatPay(String payType) {
        // Uses PayFlags.startSdkPay, which takes the context, but shares the same result handling
        // as the other direct flows.
        LoadingDialog.INSTANCE.show(getContext(), ResourceLoader.getString("wechatPayTips"));
        PayFlags.startSdkPay(getContext(), payType, PayManager.getInstance(),
                new PayFlags.PayCallback() {
                    @Override
                    public void onResult(int result, Bundle params) {
                        showPayResult(result);
                    }
                });
    }

    /**
     * 启动微信支付
     *
     * @param payType 支付方式
     */
    private void startWechatPay(String payType) {
        // Pays directly only when WeiXinPayUtil reports the plugin installed and no restart
        // required; otherwise WechatPluginView is shown and the list is re-enabled.
        if (WeiXinPayUtil.isPluginInstalled(getContext()) && !WeiXinPayUtil.isRestartRequired()) {
            LoadingDialog.INSTANCE.show(getContext(), ResourceLoader.getString("wechatPayTips"));
            PayFlags.startPay(payType, PayManager.getInstance(),
                    new PayFlags.PayCallback() {
                        @Override
                        public void onResult(int result, Bundle params) {
                            showPayResult(result);
                        }
                    });
        } else {
            if (listView != null) listView.setEnabled(true);

            if (container != null) {
                // wechatView is created once and then reused. A reused view is made visible, and
                // is re-added above the current top only when it is not already the child at
                // viewIndex.
                if (wechatView == null) {
                    wechatView = new WechatPluginView(
                            getContext());
                    viewIndex++;
                    container.addView(wechatView, viewIndex);
                } else {
                    wechatView.setVisibility(View.VISIBLE);
                    View tagView = container.getChildAt(viewIndex);
                    if (tagView != wechatView) {
                        viewIndex++;
                        container.addView(wechatView, viewIndex);
                    }
                }
                // Keeps hasSubView in step; for example viewIndex going from 2 to 3 while the list
                // is shown makes it true.
                updateViewIndex();
            }
        }
    }

    /**
     * 启动网银支付
     *
     * @param payType 支付方式
     */
    private void startBankCardPay(String payType) {

        // When a page is already on top it is removed first, so the bank page takes its slot
        // instead of stacking above it.
        if (PayFlags.hasSubView) {
            container.removeViewAt(viewIndex);
            viewIndex--;

        }

        // The input page opens only when the cache has loaded and holds zero cards; an unloaded
        // cache goes to BankCardView, the same as a non-empty one.
        if (BankCardCache.loaded && BankCardCache.cards.size() == 0) {
            showBankCardInput(true);
        } else {
            showBankCardView();
        }

        updateViewIndex();

    }

    private void updateViewIndex() {
        // hasSubView is true only when a page sits above start index 2 and the list is shown; for
        // example viewIndex 3 with two codes gives true, and viewIndex 2 gives false.
        if (viewIndex > 2 && hasPayTypes()) {
            PayFlags.hasSubView = true;
        } else {
            PayFlags.hasSubView = false;
        }
    }

    /**
     * Decides whether the list is shown at all. Two or more codes always count. A single code
     * counts only when it is WECHAT and direct payment is unavailable because the plugin is
     * missing or a restart is required. Any other single code, or an empty array, gives false.
     */
    private boolean hasPayTypes() {
        return payTypes.length > 1
                || (payTypes.length == 1
                && payTypes[0].equals(PayType.WECHAT.getCode())
                && (
                WeiXinPayUtil.isRestartRequired() || !WeiXinPayUtil
                        .isPluginInstalled(getContext())
        ));
    }

    /**
     * 显示子窗口
     *
     * @param payType 支付方式
     */
    private void showSubView(String payType) {
        // The list is hidden before the sub view is pushed; onBackPressed keeps it hidden while
        // subView is still shown.
        setVisibility(View.INVISIBLE);
        subView = new PaySubView(getContext(), this, payType);
        viewIndex++;
        container.addView(subView, viewIndex);
    }

    private void showBankCardView() {
        // Passes this list's current getHeight() to the card page, then hides the list after the
        // page is pushed.
        bankCardView = new BankCardView(
                getContext(), getHeight());

        viewIndex++;
        container.addView(bankCardView, viewIndex);
        setVisibility(View.INVISIBLE);

    }

    /**
     * isNew is logged as new=y when true and new=n when false.
     */
    public void showBankCardInput(boolean isNew) {
        // Each call pushes a fresh input page; the label and hint are set after the page is added
        // to the container.
        bankCardInputView = new BankCardInputView(getContext());

        viewIndex++;
        container.addView(bankCardInputView, viewIndex);

        String label = ResourceLoader.getString("bankCradNO");
        String hint = ResourceLoader.getString("bankCradNOInputTip");
        bankCardInputView.setLabel(label, hint);

        setVisibility(View.INVISIBLE);

        // Logged as OpenCardIDPage, e.g. oid=<id>&amt=<amt>&new=y for a first card.
        logOpenCardIdPage(PayManager.getInstance().getOrderId(), PayManager.getInstance()
                .getAmount(), isNew);
    }

    /**
     * 展示收银台结果页
     */
    private void showResultView() {
        // Removes the sub view if it is shown, removes this list, and appends a new PayView at the
        // end of the container. Exceptions from these view changes are swallowed, leaving whatever
        // state was reached.
        resultView = new PayView(
                getContext(), null);
        if (container != null) {
            try {
                if (subView != null && subView.isShown()) container.removeView(subView);
                container.removeView(PayTypeListView.this);
                container.addView(resultView);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 显示支付结果
     *
     * @param status 支付结果
     */
    private void showPayResult(final int status) {

        try {
            // The work is posted to SdkConfig.mainHandler, so it runs on that handler's thread
            // rather than on the thread of the caller.
            SdkConfig.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Status 1 means failure and 0 means success. Any other status shows no
                        // toast but still dismisses the dialog and finishes the activity.
                        if (status == 1) {
                            Toast.makeText(
                                    getContext(),
                                    ResourceLoader.getString(
                                            "PayProResultView.payFail"),
                                    Toast.LENGTH_LONG).show();
                        } else if (status == 0) {
                            Toast.makeText(
                                    getContext(),
                                    ResourceLoader.getString(
                                            "PayProResultView.paySuccess"),
                                    Toast.LENGTH_LONG).show();
                        }

                        LoadingDialog.INSTANCE.dismiss();
                        if (getContext() instanceof Activity) {
                            Activity activity = (Activity) getContext();
                            // Finishing is skipped when the activity is already finishing, for
                            // example after onPause has closed it.
                            if (activity != null && !activity.isFinishing()) {
                                activity.finish();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onResume() {
        Logs.d(TAG, "PayTypeListView onResume");
    }

    @Override
    public void onPause() {
        // A disabled list means choosePayType started a flow that has not re-enabled it. The pay
        // type is read from PayManager, not from this view.
        if (listView != null && !listView.isEnabled()) {
            String payType = PayManager.getInstance().getPayType();
            // These three codes close the activity on pause, and NOW_WECHAT_SDK only hides it; any
            // other type just dismisses the dialog and clears hasSubView.
            if (payType.equals(PayType.ALIPAY_207.getCode())
                    || payType.equals(PayType.ALIPAY_BANK.getCode())
                    || payType.equals(PayType.WECHAT.getCode())) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            } else if (payType.equals(PayType.NOW_WECHAT_SDK.getCode())) {

                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).setVisible(false);
                }
            }
            LoadingDialog.INSTANCE.dismiss();

            PayFlags.hasSubView = false;
        }
    }

    @Override
    public void onBackPressed() {

        // An open bank card input page handles back itself before any page is popped.
        if (BankCardFlags.inputShowing && bankCardInputView != null) {
            bankCardInputView.goBack();
            return;
        }

        // Pops the top page. Example: with viewIndex 3, child 3 is removed, viewIndex becomes 2,
        // child 2 is made visible, and hasSubView then becomes false.
        if (PayFlags.hasSubView) {
            container.removeViewAt(viewIndex);
            viewIndex--;
            // While subView is still shown, the page beneath it stays hidden.
            if (subView != null && subView.isShown()) {
                // 子窗口显示，不做任何操作
            } else {
                View tagView = container.getChildAt(viewIndex);
                tagView.setVisibility(View.VISIBLE);
            }
            updateViewIndex();
        }
    }

    /**
     * 刷新支付方式列表
     */
    public void refreshList() {
        // Rebinds the rows, which also re-reads ReduceManager for the discount badges.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 统计进入银行卡号输入页
     */
    private void logOpenCardIdPage(String orderId, String orderAmount,
                                   boolean isFirst) {
        // Builds oid=..&amt=..&new=y or n; the values are appended as-is, without any encoding.
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("oid=");
        logMsg.append(orderId);
        logMsg.append("&amt=");
        logMsg.append(orderAmount);
        logMsg.append("&new=");
        logMsg.append(isFirst ? "y" : "n");
        Logs.event(TAG, "OpenCardIDPage", logMsg.toString());
    }

    /**
     * 统计用户点击支付方式
     */
    private void logClickPayType(String orderId, String orderAmount,
                                 String payType) {
        // Uses the same key=value format with payMethod, e.g. oid=<id>&amt=<amt>&payMethod=<code>.
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("oid=");
        logMsg.append(orderId);
        logMsg.append("&amt=");
        logMsg.append(orderAmount);
        logMsg.append("&payMethod=");
        logMsg.append(payType);
        Logs.event(TAG, "ClickPayTypeList", logMsg.toString());
    }

    // ---------------------------------------------------------

    /**
     * 支付方式列表数据适配器
     */
    class PayTypeAdapter extends BaseAdapter {

        /**
         * Returns at most MAX_VISIBLE_ITEMS rows until expanded; for example four labels give 2
         * rows collapsed and 4 expanded, while two labels give 2 either way.
         */
        @Override
        public int getCount() {
            int count = payTypeLabels.size();
            if (count > MAX_VISIBLE_ITEMS && !expanded) {
                count = MAX_VISIBLE_ITEMS;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return payTypeLabels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works from the row position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            FrameLayout frameLayout;
            // Rows are built once and then recycled. Children are found again by the tags "text"
            // and "reduceTip", so those tags must stay unique within a row.
            if (convertView == null) {
                frameLayout = new FrameLayout(context);
                frameLayout.setLayoutParams(new AbsListView.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));

                // 支付方式文字
                TextView label = new TextView(context);
                label.setTag("text");
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.dp2px(30));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_VERTICAL | Gravity.LEFT);
                params.leftMargin = MARGIN;
                frameLayout.addView(label, params);
                label.setTextColor(0xFF666666);

                // 右侧箭头
                ImageView arrow = new ImageView(context);
                FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(
                        ViewUtils.dp2px(16), ViewUtils.dp2px(28),
                        Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                arrowParams.rightMargin = params.leftMargin;
                arrow.setImageDrawable(DrawableLoader.load(
                        getContext(), "cn.uc.paysdk.right_arrow.png", 0.0F));
                frameLayout.addView(arrow, arrowParams);

                // 优惠信息
                TextView reduceTip = new TextView(context);
                reduceTip.setTag("reduceTip");
                FrameLayout.LayoutParams tipParams = new FrameLayout.LayoutParams(
                        ViewUtils.dp2px(69), ViewUtils.dp2px(37),
                        Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                // The right margin is twice the arrow margin plus the arrow's width at this
                // moment, which places the badge to the left of the arrow.
                tipParams.rightMargin = arrowParams.rightMargin * 2
                        + arrow.getWidth();
                frameLayout.addView(reduceTip, tipParams);
            } else {
                frameLayout = (FrameLayout) convertView;
            }

            // 支付方式文字
            TextView label = (TextView) frameLayout.findViewWithTag("text");
            label.setText(payTypeLabels.get(position));

            // Only the "pp" platform value, compared ignoring case, recolors the label; a recycled
            // row keeps whatever color it was last given.
            if (AppContext.platform.equalsIgnoreCase("pp")) {
                label.setTextColor(0xFF22C485);
            }

            // 优惠折扣信息
            boolean hasReduce = ReduceManager.hasReduce(payTypes[position]
                    .trim());

            // The discount badge uses the image when it loads, and red text otherwise; a row
            // without a reduction clears the badge that a recycled row may still show.
            TextView reduceTip = (TextView) frameLayout.findViewWithTag("reduceTip");
            // payTypes[position] is looked up by row position, which relies on labels and codes
            // sharing the same order.
            if (hasReduce) {
                Drawable drawable = DrawableLoader.load(getContext(),
                        "cn.uc.paysdk.discount.png", 0.0F);
                if (drawable != null) {
                    drawable.setBounds(0, 0, ViewUtils.dp2px(69), ViewUtils.dp2px(37));
                    reduceTip.setBackgroundDrawable(drawable);
                } else {
                    reduceTip.setText(ResourceLoader.getString("discountText"));
                    reduceTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.dp2px(30));
                    reduceTip.setTextColor(Color.RED);
                }
            } else {
                reduceTip.setBackgroundDrawable(null);
                reduceTip.setText("");
            }

            return frameLayout;
        }
    }

}
