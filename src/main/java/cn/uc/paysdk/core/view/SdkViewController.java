/*
 * Singleton that runs the SDK's payment activity screen. init binds an activity that implements
 * IActivityControl and registers a listener; the listener's integer status codes then drive
 * teardown, focus changes and back handling. onActivityShow either restores saved config or, for
 * work type 0, builds a translucent FrameLayout holding a PaymentListView made from PayManager's
 * order info. Back handling reads the global PayFlags to choose between showing the exit tip,
 * finishing the activity, or neither. resetViews clears the root and the exit tip but keeps
 * activity and paymentListView, so later calls still reach the last list built.
 */
package cn.uc.paysdk.core.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.core.ui.PayManager;
import cn.uc.paysdk.core.ui.order.ExitTipView;
import cn.uc.paysdk.core.ui.order.GradientColors;
import cn.uc.paysdk.core.ui.order.PayTypeListView;
import cn.uc.paysdk.core.ui.order.PaymentListView;
import cn.uc.paysdk.core.ui.util.ViewUtils;
import cn.uc.paysdk.face.IActivityControl;
import cn.uc.paysdk.face.listener.CallbackListener;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.logger.Logs;

public class SdkViewController {
    private static final String LOG_TAG = "SdkViewCtrl";
    /**
     * Created eagerly; getInstance always returns this object, which keeps a reference to the
     * bound activity.
     */
    private static SdkViewController INSTANCE = new SdkViewController();
    private Activity activity = null;
    private FrameLayout rootLayout;// 根布局
    private PaymentListView paymentListView;
    private ExitTipView exitTipView;

    private SdkViewController() {

    }

    public static SdkViewController getInstance() {
        return INSTANCE;
    }

    // 从支付列表中查找可刷新的列表
    private PayTypeListView findRefreshableView(ViewGroup parentView) {
        if (parentView != null) {
            for (int i = 0; i < parentView.getChildCount(); i++) {
                View v = parentView.getChildAt(i);
                if (v instanceof PayTypeListView) {
                    return (PayTypeListView) v;
                }
            }
        }
        return null;
    }

    // 添加退出确认视图
    private void addExitTipView(Context context) {
        // Added at most once; later calls only reuse the stored view until resetViews clears it.
        if (exitTipView == null) {
            exitTipView = new ExitTipView(context);
            rootLayout.addView(exitTipView);
        }
    }

    /**
     * The exit tip takes precedence over finishing, and neither happens while sBackLocked is set.
     * The list view is told about the back press in every case.
     */
    private void handleBackPressed() {
        Logs.d(LOG_TAG, "==onBackPressed== sShowExitTip=" + PayFlags.sShowExitTip);
        if (!PayFlags.sBackLocked) {
            if (PayFlags.sShowExitTip && isActivityAlive()) {
                if (exitTipView == null) {
                    addExitTipView(activity);
                } else {
                    exitTipView.setVisibility(View.VISIBLE);
                }
            } else if (PayFlags.sBackFinish) {
                // The views are cleared before finish so nothing stays attached after the activity
                // goes.
                resetViews();
                if (isActivityAlive()) {
                    activity.finish();
                }
            }
        }

        // resetViews does not clear paymentListView, so this reaches the last list built even
        // after a reset.
        if (paymentListView != null) {
            paymentListView.onBackPressed();
        }
    }

    private CallbackListener<Boolean, Bundle> listener = new CallbackListener<Boolean, Bundle>() {

        @Override
        public Object callback(int statuscode, Object data) {
            return handleStatus(statuscode, (Bundle) data);
        }

        public Boolean handleStatus(int statuscode, Bundle data) {
            Logs.d(LOG_TAG, "==CallbackListener== statuscode=" + statuscode);

            switch (statuscode) {
            // Code 6 destroys the list, clears the layout and marks the SDK activity as not shown.
            case 6:
                if (paymentListView != null) {
                    paymentListView.onDestroy();
                }

                resetViews();
                AppContext.SDK_ACTIVITY_IS_SHOW = false;

                Logs.d(LOG_TAG, "CommonVars.SDK_ACTIVITY_IS_SHOW=" + AppContext.SDK_ACTIVITY_IS_SHOW);
                break;
            // Code 2 clears the shown flag and unlocks back handling without touching the views.
            case 2:
                AppContext.SDK_ACTIVITY_IS_SHOW = false;
                PayFlags.sBackLocked = false;
                break;
            case 9:
                if (paymentListView != null) {
                    paymentListView.onWindowFocused();
                }
                break;
            case 10:
                if (paymentListView != null) {
                    paymentListView.onWindowUnfocused();
                }
                break;
            case 11:
                // Code 11 acts only when the Bundle has keyCode equal to KEYCODE_BACK; other keys
                // are ignored.
                if (data != null && data.getInt("keyCode") == KeyEvent.KEYCODE_BACK) {
                    handleBackPressed();
                }
                break;
            case 14:
                handleBackPressed();
                break;
            default:
                break;
            }
            // Returns false for every status code.
            return false;
        }

    };

    /**
     * Calling this again only logs and sets exitTipView to null, because rootLayout is already
     * null.
     */
    private void resetViews() {
        Logs.d(LOG_TAG, "==finish==");

        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        exitTipView = null;
    }

    /**
     * Returns INSTANCE only for an activity that implements IActivityControl. Otherwise it returns
     * null and keeps any activity bound earlier; the log says null even when the activity is just
     * of the wrong type.
     */
    public SdkViewController init(Activity activity) {
        if (activity != null && activity instanceof IActivityControl) {
            ((IActivityControl) activity).setListener(listener);
            this.activity = activity;

            Logs.d(LOG_TAG, "init, getProperties && initMetrics");
            GradientColors.init(activity);
            ViewUtils.initMetrics(activity);

            return INSTANCE;
        } else {
            Logs.e(LOG_TAG, 6017, "init actvitiy is null");
            return null;
        }
    }

    /**
     * Saved state restores the config and clears the views without building any; null data also
     * clears them. Only work type 0 builds the payment screen, and other types do nothing.
     */
    public void onActivityShow(Bundle data) {
        Logs.d(LOG_TAG, "==activity show==");

        if (activity != null) {
            // 恢复保存的状态
            if (data != null && data.containsKey("state")) {
                SdkConfig.restoreState(data.getBundle("state"));
                resetViews();
            } else if (data == null) {
                Logs.e(LOG_TAG, 6018, "data is null");
                resetViews();
            } else {
                switch (data.getInt("activity_work_type")) {
                case 0:
                    OrderInfo orderInfo = PayManager.getOrderInfo();
                    if (orderInfo != null) {
                        String payChannel = null;
                        // A non-empty channel string is split on commas, so "a,b" gives {"a","b"};
                        // an empty one leaves channels null for PaymentListView.
                        if (orderInfo.getPayChannels().length() > 0) {
                            payChannel = orderInfo.getPayChannels();// 动态指定支付渠道
                        }
                        String[] channels = null;
                        if (payChannel != null) {
                            channels = payChannel.split(",");
                        }
                        rootLayout = new FrameLayout(activity);
                        // Set so that the first back press on this screen shows the exit tip.
                        PayFlags.sShowExitTip = true;

                        paymentListView = new PaymentListView(activity, channels);
                        rootLayout.addView(paymentListView);
                        // 半透明背景
                        rootLayout.setBackgroundColor(0x44000000);
                        activity.setContentView(rootLayout);
                    } else {
                        resetViews();
                    }
                    break;
                default:

                    break;
                }
            }
        } else {
            Logs.e(LOG_TAG, 6017, "activity 为空!");
        }
    }

    public boolean isActivityAlive() {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Posts refreshList to the UI thread only when the list, the refreshable child and the
     * activity all exist; any exception is swallowed.
     */
    public void refreshUI() {
        if (paymentListView != null) {
            try {
                final PayTypeListView listView = findRefreshableView(paymentListView);
                if (listView != null) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logs.d(LOG_TAG, "refreshUI");
                                listView.refreshList();
                            }
                        });
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Checks liveness before posting; the shown flag is cleared inside the runnable, after finish.
     */
    public void finishSdkActivity() {
        if (isActivityAlive()) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activity.finish();
                    AppContext.SDK_ACTIVITY_IS_SHOW = false;
                    Logs.d(LOG_TAG, "SDKViewCtrl: finishSdkActivity");
                }
            });

        }

    }
}
