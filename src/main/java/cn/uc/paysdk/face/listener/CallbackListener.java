/*
 * Single-method callback taking a status code and untyped data; the method signature uses neither
 * T nor D.
 */
package cn.uc.paysdk.face.listener;

public interface CallbackListener<T, D> {
    Object callback(int statuscode, Object data);
}
