// Stand-in for cn.finalteam.okhttpfinal (not served): the members this app calls, written from its callers.
package cn.finalteam.okhttpfinal;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a request through OkHttp and hands the reply, parsed into the callback's type, to the main thread.
 */
public class HttpRequest {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();

    public void post(String url, RequestParams params, final BaseHttpRequestCallback callback) {
        final String key = params.taskKey;
        final Call call = CLIENT.newCall(new Request.Builder().url(url).post(params.toBody()).build());
        HttpTaskHandler.getInstance().addTask(key, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliver(key, call, callback, null, 0, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                String body = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful() || body.trim().isEmpty()) {
                    deliver(key, call, callback, null, response.code(), "http " + response.code());
                    return;
                }
                try {
                    Object result = GSON.fromJson(body, callback.type);
                    deliver(key, call, callback, result, 0, null);
                } catch (RuntimeException e) {
                    deliver(key, call, callback, null, response.code(), "bad reply: " + e.getMessage());
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void deliver(final String key, final Call call, final BaseHttpRequestCallback callback,
                                final Object result, final int code, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!HttpTaskHandler.getInstance().finishTask(key, call)) {
                    return;
                }
                // Only onSuccess or onFailure runs here, unlike OkHttpFinal, whose callbacks also
                // get onStart before the request and onFinish after the reply.
                if (msg == null) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(code, msg);
                }
            }
        });
    }
}
