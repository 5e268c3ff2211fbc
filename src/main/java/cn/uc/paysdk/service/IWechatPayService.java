/*
 * Binder interface with a single remote call, sendRequest, written in the shape of AIDL-generated
 * code. binderAdapter is the service side: it unpacks a transaction and calls the implementing
 * class's sendRequest. Its nested Proxy is the client side, which packs the same three strings
 * into a Parcel and sends them. Both sides must write and read the interface token, then the three
 * strings in the same order, then the boolean as an int; otherwise the call fails or its arguments
 * get mixed up.
 */
package cn.uc.paysdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 微信支付安全插件提供的远程服务接口（按 AIDL 生成代码的形式手写）。
 */
public interface IWechatPayService extends IInterface {

    boolean sendRequest(String action, String roleId, String payInfo) throws RemoteException;

    abstract class binderAdapter extends Binder implements IWechatPayService {
        private static final String DESCRIPTOR = "cn.uc.paysdk.service.IWechatPayService";
        /**
         * Both Proxy and onTransact use this code, so changing it on one side alone breaks the
         * call.
         */
        static final int TRANSACTION_sendRequest = IBinder.FIRST_CALL_TRANSACTION;

        public binderAdapter() {
            // Registering under DESCRIPTOR lets queryLocalInterface on this same binder return the
            // object itself instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /** 同进程返回服务本身，跨进程返回代理 */
        public static IWechatPayService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWechatPayService) {
                return (IWechatPayService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks which interface the binder serves; answering it with the
            // descriptor lets callers check it.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_sendRequest) {
                // enforceInterface throws SecurityException when the token Proxy wrote does not
                // match DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                boolean result = sendRequest(data.readString(), data.readString(), data.readString());
                // The no-exception marker must come before the result, because Proxy calls
                // readException before reading the int.
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWechatPayService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean sendRequest(String action, String roleId, String payInfo) throws RemoteException {
                // Parcels are pooled, so the finally block returns both of them even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(action);
                    data.writeString(roleId);
                    data.writeString(payInfo);
                    remote.transact(TRANSACTION_sendRequest, data, reply, 0);
                    // Rethrows an exception that the remote side wrote in place of a result.
                    reply.readException();
                    // Any nonzero int counts as true, which matches the 1 or 0 that onTransact
                    // writes.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
