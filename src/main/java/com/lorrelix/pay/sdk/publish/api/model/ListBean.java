/*
 * Wraps a list reply whose JSON key is mList.
 */
package com.lorrelix.pay.sdk.publish.api.model;

import java.util.List;

public class ListBean<T> {
    public List<T> mList;
}
