package com.lorrelix.pay.sdk.publish.api.model;

import java.util.List;

public class PayWayInfoRspMsg {
    public int mType;
    /** In percent of the price; a value strictly between 0 and 100 is a discount. */
    public int mDiscount;
    /** A format for the discount in tenths, e.g. "%.1f折". */
    public String mDiscountMsg;
    public List<Integer> mSdks;
}
