package com.gardezo.taxiplex.drivers;

public class ApiClient {
    private com.loopj.android.http.AsyncHttpClient client;

    public ApiClient() {
        this.client = new com.loopj.android.http.AsyncHttpClient();
    }

    private String prefixPath(String path) {
        return ApiClient2.getBaseUrl() + path;
    }

    public void addHeader(String path, String body) {
        client.addHeader(path, body);
    }

    public void get(String path, com.loopj.android.http.RequestParams params, com.loopj.android.http.AsyncHttpResponseHandler rh) {
        client.get(prefixPath(path), params, rh);
    }
}
