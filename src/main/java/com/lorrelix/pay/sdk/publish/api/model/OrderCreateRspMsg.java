/*
 * A created order: its id, the channel to pay through, and whether the order check is skipped.
 */
package com.lorrelix.pay.sdk.publish.api.model;

public class OrderCreateRspMsg {
    public String orderId;
    public int sdk;
    public boolean noCheckOrder;
}
