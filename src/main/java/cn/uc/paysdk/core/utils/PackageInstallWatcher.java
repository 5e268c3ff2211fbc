/*
 * Watches package-added broadcasts and, when the added package is the wechat pay plugin, updates
 * the plugin state and redraws the checkout. watch and stop share the context and receiver fields;
 * watch calls stop first, so an instance has at most one receiver registered.
 */
package cn.uc.paysdk.core.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import cn.uc.paysdk.core.view.SdkViewController;
import cn.uc.paysdk.lib.logger.Logs;

/**
 * 监听微信支付插件的安装：装好后更新插件状态并刷新支付方式列表。
 */
public class PackageInstallWatcher {
    private static final String TAG = "PackageInstallWatcher";

    private Context context;
    private BroadcastReceiver receiver;

    public void watch(Activity activity) {
        stop();
        // The application context keeps the registration from holding the Activity and lets it
        // outlive it until stop.
        context = activity.getApplicationContext();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // For package-added broadcasts the data URI is package:<name>, so the
                // scheme-specific part is the package name.
                String pkg = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
                if (pkg != null && pkg.equals(WeiXinPayUtil.getPluginPackage())) {
                    Logs.d(TAG, "plugin installed: " + pkg);
                    WeiXinPayUtil.updatePluginState(ctx);
                    // The state is updated first so the redrawn list sees the new install.
                    SdkViewController.getInstance().refreshUI();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a data URI, so without the package scheme the filter
        // would match none of them.
        filter.addDataScheme("package");
        // From Android 13 the flag form is used; system broadcasts such as this one still reach a
        // not-exported receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void stop() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Logs.d(TAG, "receiver already gone");
            }
            receiver = null;
        }
    }
}
