/*
 * Shows a full-size white rounded page with one centred button whose tap starts the wechat pay
 * plugin install through WeiXinPayUtil.launchPlugin.
 */
package cn.uc.paysdk.core.ui.order;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.uc.paysdk.core.utils.WeiXinPayUtil;
import cn.uc.paysdk.lib.graphics.drawable.GradientFactory;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.utils.ViewBackgrounds;

/**
 * 微信支付插件未安装或需更新时的提示页：点击按钮安装插件。
 */
public class WechatPluginView extends LinearLayout {

    public WechatPluginView(Context context) {
        super(context);
        // The params are FrameLayout ones, so the page fills a FrameLayout parent.
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ViewBackgrounds.setBackground(this, GradientFactory.create(Color.WHITE, PayDimens.RADIUS));
        setGravity(Gravity.CENTER);

        Button install = new Button(context);
        install.setText(ResourceLoader.getString("WechatPluginView.install"));
        install.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // launchPlugin needs an Activity; when the view was built with another kind of
                // Context, the tap does nothing.
                if (getContext() instanceof Activity) {
                    WeiXinPayUtil.launchPlugin((Activity) getContext());
                }
            }
        });
        addView(install);
    }
}
