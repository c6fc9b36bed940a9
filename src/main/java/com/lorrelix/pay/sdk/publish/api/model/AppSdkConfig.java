package com.lorrelix.pay.sdk.publish.api.model;

public class AppSdkConfig {
    /** The channel id. */
    public int sdk;
    /** The channel's own settings, as the server keeps them. */
    public String params;
}
