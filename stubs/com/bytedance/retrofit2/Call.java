// Stand-in for the framework HTTP client's Call: one request, run asynchronously.
package com.bytedance.retrofit2;

public interface Call<T> {
    void enqueue(Callback<T> callback);
}
