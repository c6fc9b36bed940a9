/*
 * The app config reply, holding a settings entry for each channel it lists.
 */
package com.lorrelix.pay.sdk.publish.api.model;

import java.util.List;

public class AppConfigRspMsg {
    public List<AppSdkConfig> sdkConfigs;
}
