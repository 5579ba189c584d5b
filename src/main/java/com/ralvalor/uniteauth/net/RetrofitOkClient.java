/*
 * Exposes a single Retrofit OkClient that all callers share through the enum singleton.
 */
package com.ralvalor.uniteauth.net;

import com.ralvalor.uniteauth.ApplicationContext;

import retrofit.client.OkClient;

public enum RetrofitOkClient {
    INSTANCE;

    private final OkClient okClient;

    RetrofitOkClient(){
        // Runs once, when INSTANCE is first initialized.
        okClient = UacOkHttpsClient.getOkClient(ApplicationContext.getContext());
    }

    public OkClient getOkClient(){
        return okClient;
    }

}
