/*
 * Defines the binder callback through which the download service reports a request's outcome, in
 * two halves. Stub is subclassed by the receiving process and unpacks incoming transactions into
 * onResult or onError. Proxy packs those same calls into a parcel for a remote binder. Both halves
 * share the descriptor and the two transaction codes, so the field order written in send must
 * match the order read in onTransact.
 */
package com.briridor.virtuososdk.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback through which the download service reports the outcome of a binder request: a result,
 * or an error, each with a status code and a message. Oneway across processes.
 */
public interface ReportCallback extends IInterface
{
    void onResult(int resultCode, String resultText) throws RemoteException;

    void onError(int resultCode, String resultText) throws RemoteException;

    /**
     * The receiving side of the callback; asInterface gives the local object in its own process
     * and a proxy in any other.
     */
    abstract class Stub extends Binder implements ReportCallback
    {
        static final String DESCRIPTOR = "com.briridor.virtuososdk.ipc.ReportCallback";
        /**
         * Codes start at FIRST_CALL_TRANSACTION and must be the same on both sides; onResult takes
         * the first code and onError the next.
         */
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub()
        {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // when caller and callback share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ReportCallback asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            // A binder from the same process yields the object itself, so calls run directly with
            // no parceling; any other binder is wrapped in a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ReportCallback)
            {
                return (ReportCallback) local;
            }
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onResult:
                    // enforceInterface rejects a parcel whose token does not match before any
                    // field is read; the int and then the string are read in the order send writes
                    // them, and nothing goes into reply because calls arrive oneway.
                    data.enforceInterface(DESCRIPTOR);
                    onResult(data.readInt(), data.readString());
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readInt(), data.readString());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ReportCallback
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
            public void onResult(int resultCode, String resultText) throws RemoteException
            {
                send(TRANSACTION_onResult, resultCode, resultText);
            }

            @Override
            public void onError(int resultCode, String resultText) throws RemoteException
            {
                send(TRANSACTION_onError, resultCode, resultText);
            }

            private void send(int code, int resultCode, String resultText) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(resultCode);
                    data.writeString(resultText);
                    // FLAG_ONEWAY with a null reply lets transact return without waiting for the
                    // receiver, so an exception thrown by the receiving method never reaches this
                    // caller.
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    // The parcel is recycled even when transact throws.
                    data.recycle();
                }
            }
        }
    }
}
