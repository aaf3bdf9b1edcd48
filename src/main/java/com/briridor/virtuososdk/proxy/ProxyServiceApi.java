/*
 * Lets another process ask the playback proxy service for its address through one Binder call.
 * ProxyBinder is the service side, and asInterface gives callers either that object directly or a
 * Proxy that marshals the call. Proxy writes the interface token and sends the transaction.
 * onTransact checks the token, calls getProxyAddress, then writes a no-exception marker and the
 * string, and Proxy reads them back in that same order.
 */
package com.briridor.virtuososdk.proxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The remote interface of the playback proxy service: the address (base URL) on which the local
 * proxy serves, or null while it has none.
 */
public interface ProxyServiceApi extends IInterface
{
    String getProxyAddress() throws RemoteException;

    /**
     * The service side; asInterface gives the local object in the service's own process and a
     * proxy in any other.
     */
    abstract class ProxyBinder extends Binder implements ProxyServiceApi
    {
        static final String DESCRIPTOR = "com.briridor.virtuososdk.proxy.ProxyServiceApi";
        static final int TRANSACTION_getProxyAddress = IBinder.FIRST_CALL_TRANSACTION;

        public ProxyBinder()
        {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it in the same process, so such calls skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static ProxyServiceApi asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ProxyServiceApi)
            {
                return (ProxyServiceApi) local;
            }
            // Any other binder, such as one from another process, is wrapped so each call becomes
            // a transaction on it.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers a descriptor query with the interface name, so a caller can check which
                // interface the binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getProxyAddress:
                {
                    // Checks the token Proxy writes before transacting, and throws a
                    // SecurityException if the token is for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    String address = getProxyAddress();
                    reply.writeNoException();
                    reply.writeString(address);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ProxyServiceApi
        {
            private final IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

            @Override
            public String getProxyAddress() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getProxyAddress, data, reply, 0);
                    // Rethrows an exception the service side wrote in place of the no-exception
                    // marker, before the string is read.
                    reply.readException();
                    return reply.readString();
                }
                finally
                {
                    // Runs in finally, so both pooled parcels are recycled even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
