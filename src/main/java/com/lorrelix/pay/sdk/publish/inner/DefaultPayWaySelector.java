/*
 * Builds a dialog with title, price and product rows, then inflates one row per offered pay way,
 * each with an icon, a translated name and an optional discount badge. Texts come from LocaleText
 * with built-in defaults. Icons come from drawables named after the lower-cased enum constant.
 * Tapping a row or its icon dismisses the dialog and then hands that way to the OnSelectResult.
 * The close button dismisses the dialog without calling back. An amount of 1000 shows as "10.00".
 */
package com.lorrelix.pay.sdk.publish.inner;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.abc.def.ghi.ISelectPayWay;
import com.abc.def.ghi.Res;
import com.lorrelix.pay.sdk.publish.R;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's own pay way choice dialog, used when the caller set no provider. A tapped way dismisses
 * the dialog and starts the payment; the close button only dismisses it.
 */
public class DefaultPayWaySelector implements ISelectPayWay {
    /**
     * The dialog is shown on the activity that showSelectUi gets.
     */
    public DefaultPayWaySelector(Activity activity) {
    }

    @Override
    public void showSelectUi(Activity activity, int amount, String productName, List<PayWay> payWays,
                             Map<PayWay, String> discountMsg, final OnSelectResult result) {
        final Dialog dialog = new Dialog(activity, R.style.ChoiceDialog);
        dialog.setContentView(R.layout.dialog_default_choice);
        // Back presses and outside taps do not close the dialog, so it closes only through the
        // close button or a choice.
        dialog.setCancelable(false);
        setText(dialog, R.id.pay_title, LocaleText.get("dialog_title", "支付"));
        setText(dialog, R.id.price_label, LocaleText.get("dialog_price_label", ":价格"));
        // the amount is in fen
        setText(dialog, R.id.price, String.format(Locale.CHINA, "%.2f", amount / 100f));
        setText(dialog, R.id.goods_label, LocaleText.get("dialog_goods_label", ":商品"));
        setText(dialog, R.id.goods, productName);
        dialog.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ViewGroup container = dialog.findViewById(R.id.choices_container);
        LayoutInflater inflater = LayoutInflater.from(activity);
        Res res = Res.getInstance(activity);
        // Rows follow the order of payWays. ALI_PAY looks up the drawable "ali_pay", and a way
        // with no LocaleText entry shows the constant's own name.
        for (final PayWay payWay : payWays) {
            View item = inflater.inflate(R.layout.choice_item, container, false);
            ((ImageView) item.findViewById(R.id.img_btn))
                    .setImageResource(res.getDrawable(payWay.name().toLowerCase(Locale.US)));
            ((TextView) item.findViewById(R.id.pay_way_name)).setText(LocaleText.get(payWay.name(), payWay.name()));
            // discountMsg holds entries only for discounted ways; a way without one has its badge
            // removed from the layout.
            String discount = discountMsg.get(payWay);
            if (discount == null) {
                item.findViewById(R.id.discount_bg).setVisibility(View.GONE);
            } else {
                ((TextView) item.findViewById(R.id.discount)).setText(discount);
            }
            View.OnClickListener choose = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before startPay runs, so the payment begins with the
                    // choice already closed.
                    dialog.dismiss();
                    result.startPay(payWay);
                }
            };
            item.setOnClickListener(choose);
            // The icon gets the same listener, so a tap on it makes the same choice as a tap
            // elsewhere on the row.
            item.findViewById(R.id.img_btn).setOnClickListener(choose);
            container.addView(item);
        }
        dialog.show();
    }

    private static void setText(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }
}
