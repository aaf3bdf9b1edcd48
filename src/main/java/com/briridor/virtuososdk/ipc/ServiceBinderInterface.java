/*
 * Binder interface of the download service, with a RemoteStub that the service subclasses and a
 * Proxy for clients in other processes. A client call goes through Proxy.call, which writes the
 * interface token and any arguments, transacts synchronously and checks the reply for an
 * exception. RemoteStub.onTransact checks the token, runs the matching method and writes a
 * no-exception marker before any result. The two calls that take a callback pass a ReportCallback
 * binder, so the service can report back later through that callback's oneway calls. For each
 * call, the order in which the proxy writes its fields must match the order in which the stub
 * reads them.
 */
package com.briridor.virtuososdk.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The remote interface of the download service, which its binder implements: the engine status
 * and throughput, pause and resume, and the start and cancel of a background download whose
 * outcome goes to a ReportCallback.
 */
public interface ServiceBinderInterface extends IInterface
{
    int getStatus() throws RemoteException;

    void pauseDownloads() throws RemoteException;

    void resumeDownloads() throws RemoteException;

    double getOverallThroughput() throws RemoteException;

    double getWindowedThroughput() throws RemoteException;

    double getCurrentThroughput() throws RemoteException;

    void startBackgroundDownload(ReportCallback callback, int mode) throws RemoteException;

    void cancelBackgroundDownload(ReportCallback callback) throws RemoteException;

    /**
     * The service side; asInterface gives the local object in the service's own process and a
     * proxy in any other.
     */
    abstract class RemoteStub extends Binder implements ServiceBinderInterface
    {
        static final String DESCRIPTOR = "com.briridor.virtuososdk.ipc.ServiceBinderInterface";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION in declaration order. The range
         * check in onTransact depends on getStatus being the lowest code and
         * cancelBackgroundDownload the highest, so a new call must keep the codes contiguous or
         * the check must change with it.
         */
        static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_pauseDownloads = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_resumeDownloads = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getOverallThroughput = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getWindowedThroughput = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getCurrentThroughput = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_startBackgroundDownload = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_cancelBackgroundDownload = IBinder.FIRST_CALL_TRANSACTION + 7;

        public RemoteStub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static ServiceBinderInterface asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // In the service's own process the binder is the stub itself, so calls skip parceling
            // and run directly on the caller's thread.
            if (local instanceof ServiceBinderInterface)
            {
                return (ServiceBinderInterface) local;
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
            if (code == INTERFACE_TRANSACTION)
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any code outside this block goes to Binder's default handling, so the switch below
            // only sees codes of this interface; that is why its default branch can stand for
            // cancelBackgroundDownload.
            if (code < TRANSACTION_getStatus || code > TRANSACTION_cancelBackgroundDownload)
            {
                return super.onTransact(code, data, reply, flags);
            }
            // Checked once for every call of this interface, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code)
            {
                case TRANSACTION_getStatus:
                {
                    int status = getStatus();
                    // The no-exception marker goes before the result because the proxy calls
                    // readException first and only then reads the value.
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                }
                case TRANSACTION_pauseDownloads:
                    pauseDownloads();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_resumeDownloads:
                    resumeDownloads();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getOverallThroughput:
                {
                    double value = getOverallThroughput();
                    reply.writeNoException();
                    reply.writeDouble(value);
                    return true;
                }
                case TRANSACTION_getWindowedThroughput:
                {
                    double value = getWindowedThroughput();
                    reply.writeNoException();
                    reply.writeDouble(value);
                    return true;
                }
                case TRANSACTION_getCurrentThroughput:
                {
                    double value = getCurrentThroughput();
                    reply.writeNoException();
                    reply.writeDouble(value);
                    return true;
                }
                case TRANSACTION_startBackgroundDownload:
                {
                    // The callback binder is read before the mode, the order Proxy.call writes
                    // them; a null binder gives a null callback through asInterface.
                    ReportCallback callback = ReportCallback.Stub.asInterface(data.readStrongBinder());
                    startBackgroundDownload(callback, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    // Given the range check, only TRANSACTION_cancelBackgroundDownload reaches
                    // here; it carries a callback binder and no int.
                    ReportCallback callback = ReportCallback.Stub.asInterface(data.readStrongBinder());
                    cancelBackgroundDownload(callback);
                    reply.writeNoException();
                    return true;
                }
            }
        }

        private static class Proxy implements ServiceBinderInterface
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

            /**
             * Sends one call with an optional callback and int argument and returns the reply,
             * which the caller recycles after reading it.
             */
            private Parcel call(int code, ReportCallback callback, Integer arg) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the two callback calls carry a binder, and the stub reads one for
                    // exactly those codes; writing a binder for any other call would shift every
                    // later field.
                    if (code == TRANSACTION_startBackgroundDownload || code == TRANSACTION_cancelBackgroundDownload)
                    {
                        data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    }
                    // A null arg writes nothing. For example, startBackgroundDownload(cb, 2)
                    // writes the token, then cb's binder, then 2.
                    if (arg != null)
                    {
                        data.writeInt(arg);
                    }
                    // Flags 0 makes the transaction synchronous, so reply is filled before
                    // transact returns.
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the service side wrote into the reply, so a normal
                    // return means any result fields follow.
                    reply.readException();
                    return reply;
                }
                catch (RemoteException | RuntimeException e)
                {
                    // On failure the reply is recycled here because the caller never receives it;
                    // on success it is returned unrecycled and the caller must recycle it.
                    reply.recycle();
                    throw e;
                }
                finally
                {
                    // The request parcel is recycled whether or not the call succeeded.
                    data.recycle();
                }
            }

            private double readDouble(int code) throws RemoteException
            {
                // Shared by the three throughput getters: no callback, no argument, and one double
                // in the reply.
                Parcel reply = call(code, null, null);
                try
                {
                    return reply.readDouble();
                }
                finally
                {
                    reply.recycle();
                }
            }

            @Override
            public int getStatus() throws RemoteException
            {
                Parcel reply = call(TRANSACTION_getStatus, null, null);
                try
                {
                    return reply.readInt();
                }
                finally
                {
                    reply.recycle();
                }
            }

            @Override
            public void pauseDownloads() throws RemoteException
            {
                // Void calls still wait for the reply so that a service-side exception surfaces
                // here; the reply is then recycled at once.
                call(TRANSACTION_pauseDownloads, null, null).recycle();
            }

            @Override
            public void resumeDownloads() throws RemoteException
            {
                call(TRANSACTION_resumeDownloads, null, null).recycle();
            }

            @Override
            public double getOverallThroughput() throws RemoteException
            {
                return readDouble(TRANSACTION_getOverallThroughput);
            }

            @Override
            public double getWindowedThroughput() throws RemoteException
            {
                return readDouble(TRANSACTION_getWindowedThroughput);
            }

            @Override
            public double getCurrentThroughput() throws RemoteException
            {
                return readDouble(TRANSACTION_getCurrentThroughput);
            }

            @Override
            public void startBackgroundDownload(ReportCallback callback, int mode) throws RemoteException
            {
                // mode is boxed to the Integer that call writes after the callback binder.
                call(TRANSACTION_startBackgroundDownload, callback, mode).recycle();
            }

            @Override
            public void cancelBackgroundDownload(ReportCallback callback) throws RemoteException
            {
                // A null arg keeps the int out, matching the stub, which reads only the binder for
                // cancel.
                call(TRANSACTION_cancelBackgroundDownload, callback, null).recycle();
            }
        }
    }
}
