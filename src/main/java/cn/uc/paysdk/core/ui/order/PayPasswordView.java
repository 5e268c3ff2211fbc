/*
 * Numeric password entry with a confirm button. save rejects an empty entry with a toast.
 * Otherwise it stores a Base64 SHA-256 digest of the user id, a colon and the text in
 * UserDataStore, under CQB_PASSWORD_KEY plus the user id. It then finds a PayTypeListView among
 * the parent's children and calls its onBackPressed to leave this page.
 */
package cn.uc.paysdk.core.ui.order;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.core.storage.UserDataStore;
import cn.uc.paysdk.core.view.PayFlags;
import cn.uc.paysdk.lib.graphics.drawable.GradientFactory;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.utils.ViewBackgrounds;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 钱包支付密码设置页：保存当前用户的密码（只存摘要），然后回到支付方式列表。
 */
public class PayPasswordView extends LinearLayout {
    private final EditText password;

    public PayPasswordView(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ViewBackgrounds.setBackground(this, GradientFactory.create(Color.WHITE, PayDimens.RADIUS));
        setOrientation(VERTICAL);

        TextView title = new TextView(context);
        title.setText(ResourceLoader.getString("PayPasswordView.title"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, PayDimens.TEXT_SIZE);
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, PayTypeListView.TITLE_HEIGHT));

        password = new EditText(context);
        password.setHint(ResourceLoader.getString("PayPasswordView.hint"));
        // The number class with the password variation brings up a numeric keyboard and masks the
        // digits.
        password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        addView(password);

        Button confirm = new Button(context);
        confirm.setText(ResourceLoader.getString("PayPasswordView.confirm"));
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        addView(confirm);
    }

    private void save() {
        String text = password.getText().toString();
        // Only emptiness is checked; there is no length or format rule.
        if (text.isEmpty()) {
            Toast.makeText(getContext(), ResourceLoader.getString("PayPasswordView.empty"), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The user id is prefixed so one password gives different digests for different users.
            // For example, user "u1" with "1234" hashes "u1:1234".
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((AppContext.userId + ":" + text).getBytes(StandardCharsets.UTF_8));
            // The key includes the user id, so each user on the device has a separate entry.
            UserDataStore.putUserData(getContext(), PayFlags.CQB_PASSWORD_KEY + AppContext.userId,
                    Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
        // 由列表出栈本页，使其页面位置保持正确
        ViewGroup parent = (ViewGroup) getParent();
        // The first PayTypeListView found is used. With no parent or no such sibling, the page
        // stays shown after saving.
        for (int i = 0; parent != null && i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof PayTypeListView) {
                ((PayTypeListView) parent.getChildAt(i)).onBackPressed();
                return;
            }
        }
    }
}
