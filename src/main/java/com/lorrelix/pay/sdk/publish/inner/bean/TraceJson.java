/*
 * Holds one trace record: a stage label, a message, result, error and third codes, and an order
 * id. The fields are public and also reachable through getters and setters, so callers may use
 * either; toString renders all six on one line.
 */
package com.lorrelix.pay.sdk.publish.inner.bean;

public class TraceJson {
    public String mStage;
    public int mResultCode;
    public int mErrorCode;
    public int mThirdCode;
    public String mOrderId;
    public String mMsg;

    /**
     * Argument order differs from field order: msg comes second and the codes follow as result,
     * error, third, so swapping two int arguments still compiles.
     */
    public TraceJson(String stage, String msg, int resultCode, int errorCode, int thirdCode, String orderId) {
        this.mStage = stage;
        this.mResultCode = resultCode;
        this.mErrorCode = errorCode;
        this.mOrderId = orderId;
        this.mThirdCode = thirdCode;
        this.mMsg = msg;
    }

    /**
     * Leaves every code at 0 and every string null until setters or direct field writes fill them.
     */
    public TraceJson() {
    }

    public int getThirdCode() {
        return mThirdCode;
    }

    public void setThirdCode(int thirdCode) {
        this.mThirdCode = thirdCode;
    }

    public String getMsg() {
        return mMsg;
    }

    public void setMsg(String msg) {
        this.mMsg = msg;
    }

    public String getStage() {
        return mStage;
    }

    public void setStage(String stage) {
        this.mStage = stage;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public void setResultCode(int resultCode) {
        this.mResultCode = resultCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public void setOrderId(String orderId) {
        this.mOrderId = orderId;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and a null one prints as 'null'; e.g. new
        // TraceJson() renders mStage='null', mResultCode=0, and so on.
        return "TraceJson{" +
                "mStage='" + mStage + '\'' +
                ", mResultCode=" + mResultCode +
                ", mErrorCode=" + mErrorCode +
                ", mThirdCode=" + mThirdCode +
                ", mOrderId='" + mOrderId + '\'' +
                ", mMsg='" + mMsg + '\'' +
                '}';
    }
}
