package com.lorrelix.pay.sdk.publish.api.model;

public class OrderWaitRspMsg {
    /** 1/254 processing, 2/4/10 paid, 3 failed, 255 cancelled. */
    public int status;
}
