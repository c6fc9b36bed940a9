package com.abc.def.ghi;

import android.app.Activity;

import java.util.List;
import java.util.Map;

/**
 * Shows the pay ways on offer and reports the player's choice. PaySdk.setPayWayProvider replaces
 * the SDK's own dialog with a caller's implementation.
 */
public interface ISelectPayWay {
    void showSelectUi(Activity activity, int amount, String productName, List<PayWay> payWays,
                      Map<PayWay, String> discountMsg, OnSelectResult result);

    interface OnSelectResult {
        void startPay(PayWay payWay);
    }

    enum PayWay {
        ALI_PAY(1), SHORT_TERM_PAY(2), WE_CHAT_PAY(3), UNION_PAY(4), QQ_PAY(5), JD_PAY(6);

        private final int type;

        PayWay(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * The pay way of a server type, or null for an unknown type.
         */
        public static PayWay get(int type) {
            for (PayWay payWay : values()) {
                if (payWay.type == type) {
                    return payWay;
                }
            }
            return null;
        }
    }
}
