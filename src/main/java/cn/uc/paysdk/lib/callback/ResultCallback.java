/*
 * Single-method callback that receives one result value of type T.
 */
package cn.uc.paysdk.lib.callback;

public interface ResultCallback<T> {
    void onResult(T data);
}
