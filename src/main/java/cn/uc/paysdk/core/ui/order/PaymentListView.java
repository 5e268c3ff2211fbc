/*
 * Builds the checkout's root card, a white rounded frame holding a title, a three-line order
 * summary and the pay-type list, then sizes itself to their total height and centres itself in its
 * parent. The host forwards back presses and window focus changes, which pass straight to the
 * PayTypeListView as onBackPressed, onResume and onPause. onDestroy resets the shared checkout
 * state when the page goes away.
 */
package cn.uc.paysdk.core.ui.order;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.ui.customviews.LoadingDialog;
import cn.uc.paysdk.core.ui.util.ViewUtils;
import cn.uc.paysdk.core.utils.WeiXinPayUtil;
import cn.uc.paysdk.core.view.OrderInfo;
import cn.uc.paysdk.core.view.PayFlags;
import cn.uc.paysdk.lib.graphics.drawable.GradientFactory;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.utils.ViewBackgrounds;

/**
 * 收银台主页面：标题、订单摘要、支付方式列表依次为第0、1、2个子视图，子页面压在其后。
 */
public class PaymentListView extends FrameLayout {

    /** 列表高度：标题加三项 */
    public static final int BASE_HEIGHT = PayTypeListView.TITLE_HEIGHT + PayTypeListView.ITEM_HEIGHT * 3 + 2;

    /** 超过三种支付方式时再加一项 */
    public static final int EXTRA_HEIGHT = PayTypeListView.ITEM_HEIGHT + 4;

    /**
     * The pay-type list, created once in the constructor; every back, focus and unfocus call this
     * view receives is forwarded to it.
     */
    private final PayTypeListView listView;

    public PaymentListView(Activity activity, String[] channels) {
        super(activity);
        // The frame draws the rounded background itself, so the title, summary and list all sit on
        // one card.
        ViewBackgrounds.setBackground(this, GradientFactory.create(Color.WHITE, PayDimens.RADIUS));

        // 标题
        TextView title = new TextView(activity);
        title.setText(ResourceLoader.getString("PaymentListView.title"));
        title.setTextColor(0xFF333333);
        // The size is given in pixels from dp2px, so it follows the density ViewUtils holds rather
        // than the user's font scale.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.dp2px(32));
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, PayTypeListView.TITLE_HEIGHT, Gravity.TOP));

        // 订单摘要
        OrderInfo order = PayManager.getOrderInfo();
        TextView summary = new TextView(activity);
        summary.setText(ResourceLoader.getString("SmsPayBodyView.gameName") + order.getGameName()
                + "\n" + ResourceLoader.getString("SmsPayBodyView.goodsName") + order.getGoodsName()
                + "\n" + ResourceLoader.getString("orderAmount") + ViewUtils.formatAmount(order.getAmount(), "%.2f"));
        summary.setTextColor(0xFF666666);
        summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, PayDimens.TEXT_SIZE);
        summary.setGravity(Gravity.CENTER_VERTICAL);
        // 每项一行，过长的名称截去而不换行；高度取三行所需
        summary.setHorizontallyScrolling(true);
        // measure(0, 0) passes UNSPECIFIED for both axes, so the natural height of the three lines
        // is known before layout and can fix both the summary's height and the card's total
        // height.
        summary.measure(0, 0);
        int summaryHeight = summary.getMeasuredHeight();
        LayoutParams summaryParams = new LayoutParams(LayoutParams.MATCH_PARENT, summaryHeight, Gravity.TOP);
        // The top margin puts the summary right under the title strip, and the side margins match
        // the list's inset.
        summaryParams.topMargin = PayTypeListView.TITLE_HEIGHT;
        summaryParams.leftMargin = PayTypeListView.MARGIN;
        summaryParams.rightMargin = PayTypeListView.MARGIN;
        addView(summary, summaryParams);

        // 支付方式列表自定高度，置于摘要之下；只有一种支付方式时列表在构造中即压入其页面，
        // 故先以占位视图占住列表的位置2
        addView(new FrameLayout(activity));
        listView = new PayTypeListView(activity, this, channels);
        LayoutParams listParams = (LayoutParams) listView.getLayoutParams();
        listParams.gravity = Gravity.BOTTOM;
        // The list's own layout params are read first so it keeps its chosen height. Replacing the
        // placeholder at index 2 leaves any page the list pushed during construction after it, so
        // the child order stays title, summary, list.
        removeViewAt(2);
        addView(listView, 2);
        listView.onCreate();

        // Card height is the sum of the three parts, e.g. a 60px title, a 90px summary and a 300px
        // list give 450px.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                PayTypeListView.TITLE_HEIGHT + summaryHeight + listParams.height, Gravity.CENTER);
        params.leftMargin = params.rightMargin = ViewUtils.dp2px(20);
        setLayoutParams(params);
    }

    public void onBackPressed() {
        listView.onBackPressed();
    }

    /** 页面销毁：关闭等待框，停止监听插件安装，下一个收银台从列表开始 */
    public void onDestroy() {
        LoadingDialog.INSTANCE.dismiss();
        PayFlags.hasSubView = false;
        WeiXinPayUtil.stopWatcher();
    }

    public void onWindowFocused() {
        listView.onResume();
    }

    public void onWindowUnfocused() {
        listView.onPause();
    }
}
