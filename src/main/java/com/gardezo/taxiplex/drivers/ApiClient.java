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

    private static ApiClient sInstance;

    public static synchronized ApiClient getInstance() {
        if (sInstance == null) {
            sInstance = new ApiClient();
        }
        return sInstance;
    }

    /**
     * The API has no rate endpoint: the dispatcher gets the rate from the GPS update that
     * setSelectedRate triggers. This keeps it as the order's rate, which a restart restores.
     */
    public void updateOrderRate(com.gardezo.taxiplex.drivers.containers.Rate rate, String orderId) {
        com.gardezo.taxiplex.drivers.records.helpers.RateStore.getInstance().saveRate(rate, orderId);
    }
}
