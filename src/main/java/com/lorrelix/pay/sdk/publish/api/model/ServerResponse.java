package com.lorrelix.pay.sdk.publish.api.model;

/** A pay server reply: result 0 means success, data holds the answer. */
public class ServerResponse<T> {
    public int result;
    public String message;
    public T data;
}
