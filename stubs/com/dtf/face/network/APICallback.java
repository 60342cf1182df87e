/*
 * Stand-in for the face SDK's network callback, which cannot be had here.
 */
package com.dtf.face.network;

public interface APICallback<T> {

    void onSuccess(T obj);

    void onError(String errorCode, String message, String detail);
}
