/*
 * Builds the Retrofit proxy for UnitAuthApi on the first call, from the server URL in
 * UniteAuthConfig, the shared OkHttp client and a Gson converter; later calls return the same
 * proxy.
 */
package com.ralvalor.uniteauth.data;

import com.ralvalor.uniteauth.ApplicationContext;
import com.ralvalor.uniteauth.UniteAuthConfig;
import com.ralvalor.uniteauth.net.RetrofitOkClient;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

import com.google.gson.Gson;

/**
 * 认证服务器接口的生成，服务器地址读自 uniteauth.properties
 */
public class ApiGen {

    private static UnitAuthApi unitAuthApi;

    public static synchronized UnitAuthApi getUnitAuthApi() {
        if (unitAuthApi == null) {
            // The proxy is cached, so the endpoint is read only once per process; a changed
            // server_url needs a new process.
            unitAuthApi = new RestAdapter.Builder()
                    .setEndpoint(UniteAuthConfig.getInstance(ApplicationContext.getContext()).getServerUrl())
                    .setClient(RetrofitOkClient.INSTANCE.getOkClient())
                    .setConverter(new GsonConverter(new Gson()))
                    .build()
                    .create(UnitAuthApi.class);
        }
        return unitAuthApi;
    }
}
