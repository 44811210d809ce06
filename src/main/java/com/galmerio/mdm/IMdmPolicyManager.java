/*
 * Declares the calls of a policy service and carries each one between processes over a binder. A
 * caller gets an IMdmPolicyManager from Stub.asInterface. Inside the service's own process that is
 * the Stub subclass itself, called directly. Elsewhere it is a Proxy, which writes the interface
 * token and the arguments into a Parcel, sends them under a numbered transaction code and reads
 * back a single int. On the receiving side Stub.onTransact checks the token, reads the arguments
 * back in the same order, calls the abstract method and writes the result. The descriptor string,
 * the transaction numbers and the argument order form a contract that both ends must share
 * exactly.
 */
package com.galmerio.mdm;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import mdm.packages.observer.IPackageDeleteObserver;
import mdm.packages.observer.IPackageInstallObserver;

/**
 * Binder interface of the "mdm_policy" system service, in the shape the AIDL compiler gives. Every
 * call but getVersion names the admin component and the user it applies to. A result travels as
 * one int in the reply (booleans as 0 or 1; void calls send 0).
 */
public interface IMdmPolicyManager extends IInterface {
    /**
     * Only call with no arguments: the proxy sends the interface token alone, and the service's
     * int comes back as is.
     */
    int getVersion() throws RemoteException;
    /**
     * Int-returning getters pass the service's value through untouched, with no conversion on
     * either end, so a bit mask set by the matching setter can be read back whole.
     */
    int getBluetoothRestricted(ComponentName admin, int userId) throws RemoteException;
    /**
     * The flags int crosses the binder exactly as given. The boolean result travels as an int, and
     * the proxy treats any nonzero reply as true.
     */
    boolean setBluetoothRestricted(ComponentName admin, int flags, int userId) throws RemoteException;
    /**
     * Arguments go on the wire in declaration order. The observer is sent as a binder reference
     * rather than as data, and the service side rebuilds it with
     * IPackageInstallObserver.Stub.asInterface.
     */
    boolean installPackage(ComponentName admin,
            Uri packageUri,
            IPackageInstallObserver observer,
            int installFlags,
            String name,
            int userId)
            throws RemoteException;
    /**
     * The only getter whose answer is a boolean, so it travels as 0 or 1 rather than as a raw int
     * like the other getters.
     */
    boolean getApplicationEnabledSetting(ComponentName admin, String packageName, int userId)
            throws RemoteException;
    /**
     * The boolean flag crosses as an int, 1 or 0. The observer crosses as a binder reference, as
     * in installPackage.
     */
    boolean uninstallPackage(ComponentName admin,
            String packageName,
            IPackageDeleteObserver observer,
            boolean flag,
            int userId)
            throws RemoteException;
    boolean setApplicationEnabledSetting(ComponentName admin, String packageName, boolean enabled, int userId)
            throws RemoteException;
    /**
     * Void calls still wait for the reply and its int, so an exception written by the service is
     * rethrown to the caller.
     */
    void clearAllowedIncomingNumber(ComponentName admin, int userId) throws RemoteException;
    void setAllowedIncomingNumber(ComponentName admin, String number, int userId) throws RemoteException;
    boolean setRecoveryModeRestricted(ComponentName admin, boolean restricted, int userId)
            throws RemoteException;
    int getFeatureRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setCaptureRestricted(ComponentName admin, int flags, int userId) throws RemoteException;
    boolean setLauncherApp(ComponentName admin, String packageName, int userId) throws RemoteException;
    boolean releaseLauncherApp(ComponentName admin, int userId) throws RemoteException;
    void clearAllowedOutgoingNumber(ComponentName admin, int userId) throws RemoteException;
    void setAllowedOutgoingNumber(ComponentName admin, String number, int userId) throws RemoteException;
    boolean setUnknownSourceEnabledSetting(ComponentName admin, boolean enabled, int userId)
            throws RemoteException;
    int getMdmKeyRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setCellularRestricted(ComponentName admin, int flags, int userId) throws RemoteException;
    void clearDeactivateAdminBlockedPackages(ComponentName admin, int userId) throws RemoteException;
    void setDeactivateAdminBlockedPackages(ComponentName admin, String packageName, int userId)
            throws RemoteException;
    int getMdmSetLauncherStatus(ComponentName admin, int userId) throws RemoteException;
    boolean setFeatureRestricted(ComponentName admin, int flags, int userId) throws RemoteException;
    int getMdmUsbRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setLocationRequired(ComponentName admin, int flags, int userId) throws RemoteException;
    int getMdmWifiRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setLocationRestricted(ComponentName admin, int flags, int userId) throws RemoteException;
    int getPhoneCallRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setMdmKeyRestricted(ComponentName admin, int flags, int userId) throws RemoteException;
    int getSdcardRestricted(ComponentName admin, int userId) throws RemoteException;
    boolean setMdmUsbRestricted(ComponentName admin, int flags, int userId) throws RemoteException;
    boolean setMdmWifiRestricted(ComponentName admin, int flags, int userId) throws RemoteException;
    boolean setNativeAppRestricted(ComponentName admin, int flags, int userId) throws RemoteException;
    boolean setPhoneCallRestricted(ComponentName admin, int flags, int userId) throws RemoteException;
    boolean setSdcardRestricted(ComponentName admin, int flags, int userId) throws RemoteException;

    /**
     * Base class for the service implementation: a subclass supplies the interface methods, and
     * Binder delivers incoming transactions to onTransact, which unpacks them into those methods.
     */
    abstract class Stub extends Binder implements IMdmPolicyManager {
        /**
         * Written first into every request by Proxy.request and checked by enforceInterface before
         * any argument is read. Both ends must use the same string, or every call is refused.
         */
        private static final String DESCRIPTOR = "com.galmerio.mdm.IMdmPolicyManager";
        /**
         * IBinder.FIRST_CALL_TRANSACTION is 1, so these codes run from 1 to 35 without gaps, and
         * the order is part of the wire contract. Renumbering or inserting a code in the middle
         * changes which method a peer built with the old numbers reaches.
         */
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getBluetoothRestricted = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setBluetoothRestricted = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_installPackage = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getApplicationEnabledSetting = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_uninstallPackage = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setApplicationEnabledSetting = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_clearAllowedIncomingNumber = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setAllowedIncomingNumber = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setRecoveryModeRestricted = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getFeatureRestricted = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_setCaptureRestricted = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setLauncherApp = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_releaseLauncherApp = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_clearAllowedOutgoingNumber = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_setAllowedOutgoingNumber = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_setUnknownSourceEnabledSetting = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_getMdmKeyRestricted = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_setCellularRestricted = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_clearDeactivateAdminBlockedPackages = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_setDeactivateAdminBlockedPackages = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_getMdmSetLauncherStatus = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_setFeatureRestricted = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_getMdmUsbRestricted = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_setLocationRequired = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_getMdmWifiRestricted = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_setLocationRestricted = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_getPhoneCallRestricted = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_setMdmKeyRestricted = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_getSdcardRestricted = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_setMdmUsbRestricted = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_setMdmWifiRestricted = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_setNativeAppRestricted = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_setPhoneCallRestricted = IBinder.FIRST_CALL_TRANSACTION + 33;
        /**
         * Highest code, used as the upper bound of the range check in onTransact. A new method
         * needs the next number, a case in the switch, and that bound moved to the new constant.
         */
        static final int TRANSACTION_setSdcardRestricted = IBinder.FIRST_CALL_TRANSACTION + 34;

        public Stub() {
            // Registers this object under DESCRIPTOR, which is what lets queryLocalInterface in
            // asInterface find it and skip parceling for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service object itself when it lives in this process, otherwise a proxy that
         * transacts with the binder; null for a null binder.
         */
        public static IMdmPolicyManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns the object attached in the Stub constructor when the binder lives in this
            // process; for a remote binder it returns null.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check also turns a null lookup into the proxy branch.
            if (local instanceof IMdmPolicyManager) {
                return (IMdmPolicyManager) local;
            }
            // A new Proxy is built on each call; proxies keep no state beyond the binder, so
            // several can share one binder.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The service's own binder is what clients receive and later pass to asInterface.
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answered before the range check and without enforceInterface, since a descriptor
            // query carries no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 35 go to Binder's default handling, which covers the framework's
            // own codes and returns false for unknown ones.
            if (code < FIRST_CALL_TRANSACTION || code > TRANSACTION_setSdcardRestricted) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the token the proxy wrote does not equal DESCRIPTOR,
            // before any argument is read, so a parcel meant for another interface is never
            // misread.
            data.enforceInterface(DESCRIPTOR);
            // Stays 0 for the void cases, which gives every reply the same shape: an exception
            // header followed by one int.
            int result = 0;
            // Arguments are read in order, left to right, as the proxy wrote them.
            switch (code) {
                case TRANSACTION_getVersion:
                    // No arguments are read here, matching the proxy, which writes only the token.
                    result = getVersion();
                    break;
                case TRANSACTION_getBluetoothRestricted:
                    // readTypedObject first reads a presence int and builds a ComponentName only
                    // when it is nonzero, so a null admin sent by the proxy arrives here as null.
                    result = getBluetoothRestricted(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt());
                    break;
                case TRANSACTION_setBluetoothRestricted:
                    // Java evaluates arguments left to right, so the two readInt calls take flags
                    // and then userId. For setBluetoothRestricted(admin, 3, 0) the parcel holds
                    // the token, marker 1, the component, 3 and 0; a true result becomes 1 here.
                    result = setBluetoothRestricted(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt(),
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_installPackage:
                    // Six reads in the proxy's order: admin, URI, observer binder, installFlags,
                    // name and userId. Swapping any two in the interface requires changing both
                    // this list and the proxy's writes.
                    result = installPackage(data.readTypedObject(ComponentName.CREATOR),
                            data.readTypedObject(Uri.CREATOR),
                            IPackageInstallObserver.Stub.asInterface(data.readStrongBinder()),
                            data.readInt(),
                            data.readString(),
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_getApplicationEnabledSetting:
                    result = getApplicationEnabledSetting(data.readTypedObject(ComponentName.CREATOR),
                            data.readString(),
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_uninstallPackage:
                    // Any nonzero int for the flag becomes true, so a value written as 1 by the
                    // proxy, or any other nonzero value, maps to true.
                    result = uninstallPackage(data.readTypedObject(ComponentName.CREATOR),
                            data.readString(),
                            IPackageDeleteObserver.Stub.asInterface(data.readStrongBinder()),
                            data.readInt() != 0,
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_setApplicationEnabledSetting:
                    result = setApplicationEnabledSetting(data.readTypedObject(ComponentName.CREATOR),
                            data.readString(),
                            data.readInt() != 0,
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_clearAllowedIncomingNumber:
                    // A void call: nothing is assigned, so the reply carries the initial 0.
                    clearAllowedIncomingNumber(data.readTypedObject(ComponentName.CREATOR), data.readInt());
                    break;
                case TRANSACTION_setAllowedIncomingNumber:
                    // The number string is read between admin and userId, matching where
                    // setAllowedIncomingNumber's proxy writes it.
                    setAllowedIncomingNumber(data.readTypedObject(ComponentName.CREATOR),
                            data.readString(),
                            data.readInt());
                    break;
                case TRANSACTION_setRecoveryModeRestricted:
                    result = setRecoveryModeRestricted(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt() != 0,
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_getFeatureRestricted:
                    result = getFeatureRestricted(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt());
                    break;
                case TRANSACTION_setCaptureRestricted:
                    result = setCaptureRestricted(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt(),
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_setLauncherApp:
                    result = setLauncherApp(data.readTypedObject(ComponentName.CREATOR),
                            data.readString(),
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_releaseLauncherApp:
                    // Two reads only, admin and userId; the boolean answer becomes 1 or 0.
                    result = releaseLauncherApp(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_clearAllowedOutgoingNumber:
                    clearAllowedOutgoingNumber(data.readTypedObject(ComponentName.CREATOR), data.readInt());
                    break;
                case TRANSACTION_setAllowedOutgoingNumber:
                    setAllowedOutgoingNumber(data.readTypedObject(ComponentName.CREATOR),
                            data.readString(),
                            data.readInt());
                    break;
                case TRANSACTION_setUnknownSourceEnabledSetting:
                    result = setUnknownSourceEnabledSetting(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt() != 0,
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_getMdmKeyRestricted:
                    result = getMdmKeyRestricted(data.readTypedObject(ComponentName.CREATOR), data.readInt());
                    break;
                case TRANSACTION_setCellularRestricted:
                    result = setCellularRestricted(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt(),
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_clearDeactivateAdminBlockedPackages:
                    // Void like the other clear calls, so result is left at 0.
                    clearDeactivateAdminBlockedPackages(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt());
                    break;
                case TRANSACTION_setDeactivateAdminBlockedPackages:
                    setDeactivateAdminBlockedPackages(data.readTypedObject(ComponentName.CREATOR),
                            data.readString(),
                            data.readInt());
                    break;
                case TRANSACTION_getMdmSetLauncherStatus:
                    // An int result, passed back without conversion.
                    result = getMdmSetLauncherStatus(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt());
                    break;
                case TRANSACTION_setFeatureRestricted:
                    result = setFeatureRestricted(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt(),
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_getMdmUsbRestricted:
                    result = getMdmUsbRestricted(data.readTypedObject(ComponentName.CREATOR), data.readInt());
                    break;
                case TRANSACTION_setLocationRequired:
                    result = setLocationRequired(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt(),
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_getMdmWifiRestricted:
                    result = getMdmWifiRestricted(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt());
                    break;
                case TRANSACTION_setLocationRestricted:
                    result = setLocationRestricted(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt(),
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_getPhoneCallRestricted:
                    result = getPhoneCallRestricted(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt());
                    break;
                case TRANSACTION_setMdmKeyRestricted:
                    result = setMdmKeyRestricted(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt(),
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_getSdcardRestricted:
                    result = getSdcardRestricted(data.readTypedObject(ComponentName.CREATOR), data.readInt());
                    break;
                case TRANSACTION_setMdmUsbRestricted:
                    result = setMdmUsbRestricted(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt(),
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_setMdmWifiRestricted:
                    result = setMdmWifiRestricted(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt(),
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_setNativeAppRestricted:
                    result = setNativeAppRestricted(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt(),
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_setPhoneCallRestricted:
                    result = setPhoneCallRestricted(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt(),
                            data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_setSdcardRestricted:
                    // The last case matches the upper bound in the range check above; a code
                    // inside that range with no case here would still reply with 0.
                    result = setSdcardRestricted(data.readTypedObject(ComponentName.CREATOR),
                            data.readInt(),
                            data.readInt()) ? 1 : 0;
                    break;
            }
            // The exception header must come before the result, because Proxy.call reads the
            // header with readException before it reads the int.
            reply.writeNoException();
            reply.writeInt(result);
            // Returning true marks the transaction as handled, so Binder sends this reply back to
            // the caller.
            return true;
        }

        /**
         * Client side, used when the service lives in another process: each method packs its
         * arguments, sends them with the matching code and converts the int reply.
         */
        private static class Proxy implements IMdmPolicyManager {
            /**
             * The remote service's binder, used for every transaction and returned from asBinder.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private static Parcel request() {
                // A fresh pooled parcel per call; call() recycles it once the transaction
                // finishes.
                Parcel data = Parcel.obtain();
                // Must be the first thing written, because onTransact calls enforceInterface
                // before reading any argument.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends the request, rethrows an exception the service wrote back, and returns the
             * int result.
             */
            private int call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make the call synchronous: the thread blocks until the service has
                    // written its reply.
                    mRemote.transact(code, data, reply, 0);
                    // Reads the header written by writeNoException, or rethrows what the service
                    // wrote, so no int is read when the call failed.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels are recycled even when transact or readException throws. The
                    // caller's data parcel is therefore no longer usable once call returns.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel data = request();
                return call(TRANSACTION_getVersion, data);
            }

            @Override
            public int getBluetoothRestricted(ComponentName admin, int userId) throws RemoteException {
                Parcel data = request();
                // Flag 0 means no special write options; a null admin is written as the 0 presence
                // marker alone, without a body.
                data.writeTypedObject(admin, 0);
                data.writeInt(userId);
                return call(TRANSACTION_getBluetoothRestricted, data);
            }

            @Override
            public boolean setBluetoothRestricted(ComponentName admin, int flags, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(flags);
                data.writeInt(userId);
                // Converts the reply int back to a boolean: the service side's 1 or 0 gives true
                // or false, and any other nonzero value also counts as true.
                return call(TRANSACTION_setBluetoothRestricted, data) != 0;
            }

            @Override
            public boolean installPackage(ComponentName admin,
                    Uri packageUri,
                    IPackageInstallObserver observer,
                    int installFlags,
                    String name,
                    int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeTypedObject(packageUri, 0);
                // Writes the observer's binder, or a null binder when observer is null, so the
                // service receives a reference it can use rather than a copy.
                data.writeStrongInterface(observer);
                data.writeInt(installFlags);
                // The name string sits between installFlags and userId; onTransact reads it with
                // readString in that same slot.
                data.writeString(name);
                data.writeInt(userId);
                return call(TRANSACTION_installPackage, data) != 0;
            }

            @Override
            public boolean getApplicationEnabledSetting(ComponentName admin, String packageName, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeString(packageName);
                data.writeInt(userId);
                return call(TRANSACTION_getApplicationEnabledSetting, data) != 0;
            }

            @Override
            public boolean uninstallPackage(ComponentName admin,
                    String packageName,
                    IPackageDeleteObserver observer,
                    boolean flag,
                    int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeString(packageName);
                data.writeStrongInterface(observer);
                // Booleans go as ints because onTransact reads them with readInt() != 0.
                data.writeInt(flag ? 1 : 0);
                data.writeInt(userId);
                return call(TRANSACTION_uninstallPackage, data) != 0;
            }

            @Override
            public boolean setApplicationEnabledSetting(ComponentName admin,
                    String packageName,
                    boolean enabled,
                    int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeString(packageName);
                data.writeInt(enabled ? 1 : 0);
                data.writeInt(userId);
                return call(TRANSACTION_setApplicationEnabledSetting, data) != 0;
            }

            @Override
            public void clearAllowedIncomingNumber(ComponentName admin, int userId) throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(userId);
                // The int returned by call is discarded, but waiting for it still surfaces any
                // exception the service wrote.
                call(TRANSACTION_clearAllowedIncomingNumber, data);
            }

            @Override
            public void setAllowedIncomingNumber(ComponentName admin, String number, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                // The number string comes right after the admin, in the slot onTransact reads with
                // readString.
                data.writeString(number);
                data.writeInt(userId);
                call(TRANSACTION_setAllowedIncomingNumber, data);
            }

            @Override
            public boolean setRecoveryModeRestricted(ComponentName admin, boolean restricted, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(restricted ? 1 : 0);
                data.writeInt(userId);
                // Same conversion as the other boolean setters; a reply of 0 means the service
                // returned false.
                return call(TRANSACTION_setRecoveryModeRestricted, data) != 0;
            }

            @Override
            public int getFeatureRestricted(ComponentName admin, int userId) throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(userId);
                // The int the service returned comes back unchanged.
                return call(TRANSACTION_getFeatureRestricted, data);
            }

            @Override
            public boolean setCaptureRestricted(ComponentName admin, int flags, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(flags);
                data.writeInt(userId);
                return call(TRANSACTION_setCaptureRestricted, data) != 0;
            }

            @Override
            public boolean setLauncherApp(ComponentName admin, String packageName, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeString(packageName);
                data.writeInt(userId);
                // A package name string replaces the flags int used by most setters; the order is
                // admin, name, userId.
                return call(TRANSACTION_setLauncherApp, data) != 0;
            }

            @Override
            public boolean releaseLauncherApp(ComponentName admin, int userId) throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(userId);
                return call(TRANSACTION_releaseLauncherApp, data) != 0;
            }

            @Override
            public void clearAllowedOutgoingNumber(ComponentName admin, int userId) throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(userId);
                // Mirrors clearAllowedIncomingNumber under its own code, 15; the int reply is
                // dropped.
                call(TRANSACTION_clearAllowedOutgoingNumber, data);
            }

            @Override
            public void setAllowedOutgoingNumber(ComponentName admin, String number, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeString(number);
                data.writeInt(userId);
                call(TRANSACTION_setAllowedOutgoingNumber, data);
            }

            @Override
            public boolean setUnknownSourceEnabledSetting(ComponentName admin, boolean enabled, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(enabled ? 1 : 0);
                data.writeInt(userId);
                return call(TRANSACTION_setUnknownSourceEnabledSetting, data) != 0;
            }

            @Override
            public int getMdmKeyRestricted(ComponentName admin, int userId) throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(userId);
                return call(TRANSACTION_getMdmKeyRestricted, data);
            }

            @Override
            public boolean setCellularRestricted(ComponentName admin, int flags, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(flags);
                data.writeInt(userId);
                return call(TRANSACTION_setCellularRestricted, data) != 0;
            }

            @Override
            public void clearDeactivateAdminBlockedPackages(ComponentName admin, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(userId);
                // Void call: the proxy still waits for the reply, so a failure on the service side
                // is rethrown here.
                call(TRANSACTION_clearDeactivateAdminBlockedPackages, data);
            }

            @Override
            public void setDeactivateAdminBlockedPackages(ComponentName admin, String packageName, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeString(packageName);
                data.writeInt(userId);
                call(TRANSACTION_setDeactivateAdminBlockedPackages, data);
            }

            @Override
            public int getMdmSetLauncherStatus(ComponentName admin, int userId) throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(userId);
                // Returns the service's int as is; no mapping to a boolean happens here.
                return call(TRANSACTION_getMdmSetLauncherStatus, data);
            }

            @Override
            public boolean setFeatureRestricted(ComponentName admin, int flags, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(flags);
                data.writeInt(userId);
                return call(TRANSACTION_setFeatureRestricted, data) != 0;
            }

            @Override
            public int getMdmUsbRestricted(ComponentName admin, int userId) throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(userId);
                return call(TRANSACTION_getMdmUsbRestricted, data);
            }

            @Override
            public boolean setLocationRequired(ComponentName admin, int flags, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(flags);
                data.writeInt(userId);
                // Same layout as every flags setter: admin, flags, userId. That shared layout lets
                // onTransact read all of them with the same three calls.
                return call(TRANSACTION_setLocationRequired, data) != 0;
            }

            @Override
            public int getMdmWifiRestricted(ComponentName admin, int userId) throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(userId);
                return call(TRANSACTION_getMdmWifiRestricted, data);
            }

            @Override
            public boolean setLocationRestricted(ComponentName admin, int flags, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(flags);
                data.writeInt(userId);
                return call(TRANSACTION_setLocationRestricted, data) != 0;
            }

            @Override
            public int getPhoneCallRestricted(ComponentName admin, int userId) throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(userId);
                return call(TRANSACTION_getPhoneCallRestricted, data);
            }

            @Override
            public boolean setMdmKeyRestricted(ComponentName admin, int flags, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(flags);
                data.writeInt(userId);
                // Code 29 under FIRST_CALL_TRANSACTION + 28; a nonzero reply is read as true.
                return call(TRANSACTION_setMdmKeyRestricted, data) != 0;
            }

            @Override
            public int getSdcardRestricted(ComponentName admin, int userId) throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(userId);
                return call(TRANSACTION_getSdcardRestricted, data);
            }

            @Override
            public boolean setMdmUsbRestricted(ComponentName admin, int flags, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(flags);
                data.writeInt(userId);
                // The flags int is passed unchanged. The service answers with 1 or 0, which
                // becomes the boolean returned here.
                return call(TRANSACTION_setMdmUsbRestricted, data) != 0;
            }

            @Override
            public boolean setMdmWifiRestricted(ComponentName admin, int flags, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(flags);
                data.writeInt(userId);
                return call(TRANSACTION_setMdmWifiRestricted, data) != 0;
            }

            @Override
            public boolean setNativeAppRestricted(ComponentName admin, int flags, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(flags);
                data.writeInt(userId);
                return call(TRANSACTION_setNativeAppRestricted, data) != 0;
            }

            @Override
            public boolean setPhoneCallRestricted(ComponentName admin, int flags, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(flags);
                data.writeInt(userId);
                return call(TRANSACTION_setPhoneCallRestricted, data) != 0;
            }

            @Override
            public boolean setSdcardRestricted(ComponentName admin, int flags, int userId)
                    throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(admin, 0);
                data.writeInt(flags);
                data.writeInt(userId);
                // Uses the highest transaction code, the bound in onTransact's range check; a
                // method added after it needs the next code.
                return call(TRANSACTION_setSdcardRestricted, data) != 0;
            }
        }
    }
}
