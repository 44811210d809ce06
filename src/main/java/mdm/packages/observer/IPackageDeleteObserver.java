/*
 * Defines a Binder callback with one call, packageDeleted, that carries a package name and a
 * result code. Stub is the receiving side: it checks the interface token, reads the two values in
 * the order Proxy writes them and passes them to the subclass. Proxy is the sending side for a
 * binder in another process and sends the call one-way, with no reply.
 */
package mdm.packages.observer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback the policy service calls once a package has been deleted. One-way: the service
 * does not wait for the callback to return.
 */
public interface IPackageDeleteObserver extends IInterface {

    void packageDeleted(String packageName, int returnCode) throws RemoteException;

    abstract class Stub extends Binder implements IPackageDeleteObserver {
        /**
         * Must match on both sides; Proxy writes it as the interface token and onTransact checks
         * it.
         */
        private static final String DESCRIPTOR = "mdm.packages.observer.IPackageDeleteObserver";
        /**
         * The only transaction code of this interface; Proxy sends it and onTransact dispatches on
         * it.
         */
        static final int TRANSACTION_packageDeleted = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under the descriptor, so asInterface in the same process
            // returns it directly instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a binder from this process gives the local object, and any other binder
         * is wrapped in a Proxy.
         */
        public static IPackageDeleteObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPackageDeleteObserver) {
                return (IPackageDeleteObserver) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's query for the interface descriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_packageDeleted) {
                // enforceInterface throws SecurityException when the token differs; the reads must
                // stay in the order Proxy writes, string then int.
                data.enforceInterface(DESCRIPTOR);
                String packageName = data.readString();
                int returnCode = data.readInt();
                packageDeleted(packageName, returnCode);
                return true;
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPackageDeleteObserver {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void packageDeleted(String packageName, int returnCode) throws RemoteException {
                // The parcel is recycled in finally, even when transact throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(returnCode);
                    // With FLAG_ONEWAY and no reply parcel, transact returns without waiting for
                    // the receiver to run.
                    mRemote.transact(TRANSACTION_packageDeleted, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
