/*
 * Builds one lazily created Retrofit client for the HttpApi endpoints, and offers HandlerCallback,
 * which turns each ResponsData reply into handler messages. A caller takes the client, makes a
 * call and enqueues a callback. Retrofit runs the request off the main thread, and the executor
 * below posts the callback to the main looper. HandlerCallback sorts replies into data, expired
 * token, server message and failure; subclasses override onData to reshape the data first.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixderio.haifu.haifu.base.component.http.bean.OrderPaySum;
import com.ixderio.haifu.haifu.base.component.http.bean.PrintSearchDtoBean;
import com.ixderio.haifu.haifu.base.component.http.bean.RoleFunctionBean;
import com.ixderio.haifu.haifu.base.component.http.response.ResponsData;
import com.ixderio.haifu.haifu.base.component.http.response.ResponsToken;
import com.ixderio.haifu.haifu.base.component.http.response.ResponsePrintStatistics;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * The server's requests. After login the token goes with each of them; replies are called back on
 * the main thread.
 */
public class RetrofitUtil {

    /**
     * Created on the first createHttpApiInstance call and kept for the rest of the process.
     */
    private static HttpApi httpApi;

    public interface HttpApi {
        /**
         * The only call without a token header; the map goes out as form fields.
         */
        @FormUrlEncoded
        @POST("main/app/login")
        Call<ResponsToken> appLogin(@FieldMap Map<String, String> map);

        /** The component list and the user's details, whose callers give the whole URL. */
        @GET
        Call<ResponsData<JsonElement>> get(@Url String url, @Header("token") String token);

        /** url is the detail URL of the user's role. */
        @GET
        Call<ResponsData<JsonElement>> getOrderDetail(@Url String url, @Header("token") String token, @Query("orderNumber") String orderNumber);

        @GET("main/app/role-function")
        Call<ResponsData<ArrayList<RoleFunctionBean>>> getRoleFunction(@Header("token") String token);

        @GET("main/app/logout")
        Call<ResponsData<JsonElement>> logout(@Header("token") String token);

        @GET("main/app/store-list")
        Call<ResponsData<JsonArray>> getStoreList(@Header("token") String token);

        /**
         * Each entry of the query map becomes one URL query parameter.
         */
        @GET("order/app/list")
        Call<ResponsData<ArrayList<OrderPaySum>>> getOrderList(@Header("token") String token, @QueryMap Map<String, Object> query);

        @GET("order/app/print-statistics")
        Call<ResponsData<ResponsePrintStatistics>> getPrintStatistics(@Header("token") String token, @QueryMap Map<String, Object> query);

        @GET("order/app/print-list")
        Call<ResponsData<ArrayList<PrintSearchDtoBean>>> getPrintList(@Header("token") String token, @QueryMap Map<String, Object> query);
    }

    /**
     * synchronized, so two threads asking at the same moment still build only one client.
     */
    public static synchronized HttpApi createHttpApiInstance() {
        if (httpApi == null) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            // Retrofit resolves relative paths such as "main/app/login" against the base URL and
            // rejects a base that lacks a trailing slash, hence the "/" added here.
            httpApi = new Retrofit.Builder()
                    .baseUrl(InternetUtils.getBaseUrl() + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable runnable) {
                            // Every onResponse and onFailure runs through this post to the main
                            // looper.
                            mainHandler.post(runnable);
                        }
                    })
                    .build().create(HttpApi.class);
        }
        return httpApi;
    }

    /**
     * Hands a reply to a handler: the data as dataCode (or to onData), an expired token as 1111,
     * the server's message as 1003, and a failed request as failCode.
     */
    public static class HandlerCallback<T> implements Callback<ResponsData<T>> {
        /**
         * Protected so that subclass onData overrides can send their own messages.
         */
        protected final Handler handler;
        private final int dataCode;
        private final int failCode;

        public HandlerCallback(Handler handler, int dataCode, int failCode) {
            this.handler = handler;
            this.dataCode = dataCode;
            this.failCode = failCode;
        }

        /**
         * Default delivery; the order and store requests override it to reshape or split the data.
         */
        protected void onData(T data) {
            handler.obtainMessage(dataCode, data).sendToTarget();
        }

        @Override
        public void onResponse(Call<ResponsData<T>> call, Response<ResponsData<T>> response) {
            ResponsData<T> body = response.body();
            // A missing body, as with a non-2xx status, counts as a failure.
            if (body == null) {
                handler.sendEmptyMessage(failCode);
            } else if (body.success) {
                onData(body.data);
            } else if (body.code == ResponsData.CODE_TOKEN_EXPIRED) {
                handler.sendEmptyMessage(1111);
            } else {
                handler.obtainMessage(1003, body.err_msg).sendToTarget();
            }
        }

        @Override
        public void onFailure(Call<ResponsData<T>> call, Throwable t) {
            // Network errors, timeouts and unreadable replies land here and send the same failCode
            // as an empty body.
            handler.sendEmptyMessage(failCode);
        }
    }
}
