package com.ralvalor.uniteauth.net;

import com.ralvalor.uniteauth.ApplicationContext;

import retrofit.client.OkClient;

public enum RetrofitOkClient {
    INSTANCE;

    private final OkClient okClient;

    RetrofitOkClient(){
        OkHttpsClient_UAC client = new OkHttpsClient_UAC(
                ApplicationContext.getContext());
        okClient =  new OkClient(client);
    }

    public OkClient getOkClient(){
        return okClient;
    }

}
