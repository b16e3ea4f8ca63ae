package com.gardezo.taxiplex.drivers;

public class ApiClient {
    private b.a.a.a.a_2 client;

    public ApiClient() {
        this.client = new b.a.a.a.a_2();
    }

    private String prefixPath(String path) {
        return ApiClient2.getBaseUrl() + path;
    }

    public void post(String path, String body) {
        client.b(path, body);
    }

    public void fetch(String path, b.a.a.a.l params, b.a.a.a.c_2 rh) {
        client.f(prefixPath(path), params, rh);
    }
}
