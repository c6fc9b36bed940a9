/*
 * Collects trace entries in memory and uploads them in batches. add appends under the object's
 * lock. report copies the list under that lock, fetches the server time, uploads the copy signed
 * with that time, and removes exactly the uploaded entries only when the server accepts them.
 * Entries added while an upload is running stay for the next report.
 */
package com.lorrelix.pay.sdk.publish.inner;

import android.content.Context;

import com.lorrelix.pay.sdk.publish.api.PayApi;
import com.lorrelix.pay.sdk.publish.api.model.ServerResponse;
import com.lorrelix.pay.sdk.publish.inner.bean.TraceJson;
import com.lorrelix.pay.sdk.publish.util.Log2;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps the traces of pay outcomes until the pay server has taken them.
 */
public class TraceLogger {
    private final List<TraceJson> traces = new ArrayList<>();

    public synchronized void add(TraceJson trace) {
        Log2.info("trace %s", trace);
        traces.add(trace);
    }

    /**
     * Sends the kept traces when more than minCount are kept; they are dropped once the server took
     * them, and kept for the next report otherwise.
     */
    public void report(Context context, int minCount) {
        final List<TraceJson> sending;
        synchronized (this) {
            // Nothing is sent while the count is at or below minCount (with minCount 0, a single
            // kept trace is enough), or before PayApi.setup has run.
            if (traces.size() <= minCount || PayApi.getInstance() == null) {
                return;
            }
            // A copy, so adds during the upload change neither what is sent nor what is removed.
            sending = new ArrayList<>(traces);
        }
        PayApi.getInstance().getServerTime(new PayApi.InitCallback() {
            @Override
            public void onTimeResult(boolean result, int serverTime) {
                if (!result) {
                    return;
                }
                PayApi.getInstance().uploadTraces(serverTime, sending).enqueue(new Callback<ServerResponse<Object>>() {
                    @Override
                    public void onResponse(Call<ServerResponse<Object>> call, Response<ServerResponse<Object>> response) {
                        if (response.code() == 200 && response.body() != null && response.body().result == 0) {
                            synchronized (TraceLogger.this) {
                                // removeAll drops the sent entries by equality. A failed time
                                // fetch, a rejected reply or a network error leaves every entry in
                                // place.
                                traces.removeAll(sending);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerResponse<Object>> call, Throwable e) {
                        Log2.error("report traces fail: %s", e.getMessage());
                    }
                });
            }
        });
    }
}
