/*
 * Defines a Binder callback with one call, packageInstalled, that carries a package name and a
 * result code. Stub receives the call: it checks the interface token, reads the two values in the
 * order Proxy writes them and hands them to the subclass. Proxy wraps a binder from another
 * process and sends the call one-way, so no reply comes back.
 */
package mdm.packages.observer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback the policy service calls once a package has been installed. One-way: the service
 * does not wait for the callback to return.
 */
public interface IPackageInstallObserver extends IInterface {

    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    abstract class Stub extends Binder implements IPackageInstallObserver {
        /**
         * Must be identical on both sides; it is written as the interface token and checked when a
         * call arrives.
         */
        private static final String DESCRIPTOR = "mdm.packages.observer.IPackageInstallObserver";
        /**
         * The only transaction code here; Proxy sends it and onTransact dispatches on it.
         */
        static final int TRANSACTION_packageInstalled = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Lets asInterface in the same process find this object and return it without a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a local binder gives the object itself, and any other binder is wrapped
         * in a Proxy.
         */
        public static IPackageInstallObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPackageInstallObserver) {
                return (IPackageInstallObserver) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Replies with the descriptor when the framework asks which interface this is.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_packageInstalled) {
                // enforceInterface throws SecurityException on a mismatched token; the reads must
                // follow the order Proxy writes, string then int.
                data.enforceInterface(DESCRIPTOR);
                String packageName = data.readString();
                int returnCode = data.readInt();
                packageInstalled(packageName, returnCode);
                return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPackageInstallObserver {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void packageInstalled(String packageName, int returnCode) throws RemoteException {
                // Recycled in finally, so the parcel goes back to the pool even when transact
                // throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(returnCode);
                    // FLAG_ONEWAY with a null reply means transact returns at once, without
                    // waiting for the receiving side.
                    mRemote.transact(TRANSACTION_packageInstalled, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
