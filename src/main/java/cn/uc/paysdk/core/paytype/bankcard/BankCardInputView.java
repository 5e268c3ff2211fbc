/*
 * Builds a white page with a label, a digits-only card-number field and a confirm button. Confirm
 * trims the number and either shows a toast or hands a Bundle with card_no to the inherited pay.
 * goBack undoes the page: inside the cashier it lets PayTypeListView pop it, and elsewhere it
 * removes itself and reveals the sibling underneath.
 */
package cn.uc.paysdk.core.paytype.bankcard;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.uc.paysdk.core.ui.order.PayDimens;
import cn.uc.paysdk.core.ui.order.PayTypeListView;
import cn.uc.paysdk.core.view.PayFlags;
import cn.uc.paysdk.lib.graphics.drawable.GradientFactory;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.utils.ViewBackgrounds;

/**
 * 银行卡号输入页：以新卡号下单支付。显示期间 BankCardFlags.inputShowing 为 true。
 */
public class BankCardInputView extends BankCardPayLayout {
    private final TextView label;
    private final EditText cardNo;

    public BankCardInputView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ViewBackgrounds.setBackground(this, GradientFactory.create(Color.WHITE, PayDimens.RADIUS));

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(PayTypeListView.MARGIN, 0, PayTypeListView.MARGIN, 0);
        addView(box);

        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, PayDimens.TEXT_SIZE);
        box.addView(label);
        cardNo = new EditText(context);
        cardNo.setInputType(InputType.TYPE_CLASS_NUMBER);
        box.addView(cardNo);

        Button confirm = new Button(context);
        confirm.setText(ResourceLoader.getString("BankCardInputView.confirm"));
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithNumber();
            }
        });
        box.addView(confirm);

        // Set at construction, before the view is attached, so building the view alone marks the
        // input as showing.
        BankCardFlags.inputShowing = true;
    }

    public void setLabel(String text, String hint) {
        label.setText(text);
        cardNo.setHint(hint);
    }

    /** 卡号为空只提示，否则以该卡号支付 */
    private void payWithNumber() {
        // Trimming makes input of only spaces count as empty.
        String number = cardNo.getText().toString().trim();
        if (number.isEmpty()) {
            Toast.makeText(getContext(), ResourceLoader.getString("BankCardInputView.empty"), Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle extras = new Bundle();
        extras.putString("card_no", number);
        pay(extras);
    }

    /** 移除本页并显示其下一页 */
    public void goBack() {
        // Cleared first, so every return path below leaves the flag false, even when the view has
        // no parent.
        BankCardFlags.inputShowing = false;
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        // 在收银台中由列表出栈本页，使列表的页面位置保持正确
        PayTypeListView listView = PayFlags.hasSubView ? findListView() : null;
        if (listView != null) {
            listView.onBackPressed();
            return;
        }
        // The index is read before removal, since removing shifts later children down. Example:
        // with children [list, cashier, this] at 0 to 2, removing this shows child 1. At index 0
        // no sibling is shown.
        int index = parent.indexOfChild(this);
        parent.removeView(this);
        if (index > 0) {
            parent.getChildAt(index - 1).setVisibility(VISIBLE);
        }
    }
}
