/*
 * Carries package-manager queries and commands between processes over Binder, using a hand-written
 * contract of numbered transactions. A caller holding an `AltPackageManager2` from `asInterface`
 * either calls the local stub directly or goes through `AltPackageManagerProxy`. The proxy writes
 * the interface token and the arguments into a pooled `Parcel` and sends a numeric code.
 * `onTransact` on the serving side checks the token, reads the arguments back in the same order,
 * calls the abstract method a concrete subclass implements, and writes an exception header
 * followed by the result. Both sides depend on the same codes (1 to 39), the same argument order,
 * and a shared convention of an int marker of 1 or 0 before every nullable `Parcelable`.
 */
package com.melvabex.sandbox.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.melvabex.sandbox.alt.client.AltClient;
import com.melvabex.sandbox.s.packageinstaller.PackageInstallInfo;
import com.melvabex.sandbox.parser.AltReceiverInfoCache;

import java.util.List;

/**
 * Each abstract method is one remote call with a fixed transaction code shared by the stub and the
 * proxy, so changing a parameter list means changing the matching stub case and proxy method
 * together; a mismatch is not detected and would make one side read the wrong fields.
 */
public interface AltPackageManager2 extends IInterface {
    /**
     * No user id travels with this call; the two names go over as plain strings in
     * base-then-target order, and the boolean crosses as an int of 1 or 0.
     */
    boolean checkPackageRelation(String basePkg, String targetPkg) throws RemoteException;

    /**
     * On the wire the order is userId, then permName, then pkgName; since both names are strings,
     * swapping them on one side only would pass silently and hand the implementation the package
     * name as the permission.
     */
    int checkPackagePermission(int userId, String permName, String pkgName) throws RemoteException;

    /**
     * Both observers cross as strong binder references, and either may be null; a null observer
     * arrives on the serving side as null rather than as an empty wrapper.
     */
    void deletePackage(int userId, String packageName, IPackageDeleteObserver observer, IPackageDeleteObserver2 observer2) throws RemoteException;

    /**
     * Unlike most lookups here, this one takes neither a user id nor a client, only the package
     * name, and its result may be null, which is sent as a 0 marker.
     */
    ApplicationInfo findApplicationInfo(String packageName) throws RemoteException;

    /**
     * The array may be null; `writeIntArray` encodes null as a length of -1, and `createIntArray`
     * on the proxy side turns that back into null.
     */
    int[] getGids() throws RemoteException;

    /**
     * Methods that take an `AltClient` send it as a binder reference, not by value; the serving
     * side rebuilds it with `AltClient.Stub.asInterface`, so it receives a wrapper around the
     * caller's object, or the object itself when both run in one process.
     */
    ActivityInfo getActivityInfo(int userId, AltClient client, ComponentName className, int flags) throws RemoteException;

    int getAppVersion(int userId) throws RemoteException;

    ApplicationInfo getApplicationInfo2(int userId, AltClient client, String packageName, int flags) throws RemoteException;

    List<PermissionGroupInfo> getAllPermissionGroups(int userId, AltClient client) throws RemoteException;

    /**
     * Returned as a typed array rather than a list, so a null result crosses as length -1 and
     * comes back as null.
     */
    AltDexOverride[] getDexOverrides() throws RemoteException;

    int getPackageCount() throws RemoteException;

    int getPackageEnabledState(int userId, String packageName) throws RemoteException;

    /**
     * The list crosses with `writeTypedList`/`createTypedArrayList`, so the element type must be a
     * `Parcelable` with a `CREATOR`, as the proxy uses `AltReceiverInfoCache.CREATOR`.
     */
    List<AltReceiverInfoCache> getReceiversForPackage(int userId, String packageName) throws RemoteException;

    int getPackageStatus(int userId, String packageName) throws RemoteException;

    int getPackageUid(int userId, String packageName) throws RemoteException;

    int getPackageVersion(int userId, String packageName) throws RemoteException;

    ActivityInfo getReceiverInfo(int userId, AltClient client, ComponentName className, int flags) throws RemoteException;

    ServiceInfo getServiceInfo(int userId, AltClient client, ComponentName className, int flags) throws RemoteException;

    void getPackageSizeInfo(int userId, String packageName, IPackageStatsObserver observer) throws RemoteException;

    List<ResolveInfo> queryIntentActivities(int userId, AltClient client, Intent intent, String resolvedType, int flags) throws RemoteException;

    List<ResolveInfo> queryIntentReceivers(int userId, AltClient client, Intent intent, String resolvedType, int flags) throws RemoteException;

    List<ResolveInfo> queryIntentServices(int userId, AltClient client, Intent intent, String resolvedType, int flags) throws RemoteException;

    List<ResolveInfo> queryIntentProviders(int userId, AltClient client, Intent intent, String resolvedType, int flags) throws RemoteException;

    List<PackageInfo> getInstalledPackages(int userId, AltClient client, int flags) throws RemoteException;

    /**
     * `packages` may be null; `writeStringArray` encodes null as -1, and the stub's
     * `createStringArray` restores it as null.
     */
    List<PackageInfo> getPackagesByNames(int userId, AltClient client, String[] packages, int mask) throws RemoteException;

    /**
     * `output` works as an out-parameter: the caller passes an object, and on return the proxy
     * fills it in place from the reply, while the int return value travels separately, ahead of
     * it.
     */
    int fillPackageSlice(int userId, int flags, AltParceledListSlice output) throws RemoteException;

    List<ApplicationInfo> getInstalledApplications(int userId, AltClient client, int flags) throws RemoteException;

    boolean isPackageAvailable(int userId, String packageName) throws RemoteException;

    ProviderInfo getProviderInfo(int userId, AltClient client, String providerName, int flags) throws RemoteException;

    ProviderInfo getProviderInfoForComponent(int userId, AltClient client, ComponentName className, int flags) throws RemoteException;

    List<ProviderInfo> getProvidersForPackage(int userId, AltClient client, String packageName, int flags) throws RemoteException;

    PermissionGroupInfo getPermissionGroupInfo(int userId, AltClient client, String permissionName) throws RemoteException;

    PermissionInfo getPermissionInfo(int userId, AltClient client, String permissionName) throws RemoteException;

    String[] getPackagesForUid(int uid) throws RemoteException;

    /**
     * Both the filter sent and the filter returned are optional; each is preceded by its own 1/0
     * marker.
     */
    IntentFilter getPreferredFilter(int userId, IntentFilter filter) throws RemoteException;

    List<PermissionInfo> queryPermissionsByGroup(int userId, AltClient client, String groupName) throws RemoteException;

    /**
     * The component is optional on the wire; `newState` and `flags` always follow it, whether or
     * not the component was written.
     */
    void setComponentEnabledSetting(int userId, ComponentName componentName, int newState, int flags) throws RemoteException;

    /**
     * The install request is the only argument and is optional; when it is null the implementation
     * receives null.
     */
    void installPackage(PackageInstallInfo installInfo) throws RemoteException;

    /**
     * Wire layout is userId, client binder, packageName, flags; the reply is the header, then a
     * marker, then the `PackageInfo` only when the marker is 1.
     */
    PackageInfo getPackageInfo3(int userId, AltClient client, String packageName, int flags) throws RemoteException;

    /**
     * Concrete services extend this class and implement the interface methods; incoming remote
     * calls reach them through `onTransact` on Binder threads, so an implementation may be entered
     * by several callers at once.
     */
    public static abstract class AltPackageManagerStub extends Binder implements AltPackageManager2 {
        public AltPackageManagerStub() {
            // Registering the descriptor lets `queryLocalInterface` on this binder return this
            // object within the same process, which is how `asInterface` avoids parceling for
            // local callers.
            attachInterface(this, "com.melvabex.sandbox.s.service.IAltPackageManager");
        }

        /**
         * Given a binder obtained from elsewhere, returns something callable: null stays null, an
         * in-process stub is returned as itself, and anything else is wrapped in a new proxy.
         */
        public static AltPackageManager2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Only a binder whose `attachInterface` used this exact descriptor, in this process,
            // yields a non-null local interface here.
            IInterface iin = obj.queryLocalInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
            // The `instanceof` check means a local object registered under the descriptor but not
            // implementing this interface still gets a proxy rather than a failing cast.
            if (iin == null || !(iin instanceof AltPackageManager2)) {
                return new AltPackageManagerProxy(obj);
            }
            return (AltPackageManager2) iin;
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the `Binder`, so it hands itself out for sending to other
            // processes.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Starts true and is cleared only in case 18, where it mirrors the implementation's
            // answer.
            boolean condition = true;
            // These nullable holders are shared by the cases, but only one case runs per call, so
            // each keeps null whenever the caller's marker said the object was absent.
            ComponentName componentName = null;
            IntentFilter intentFilter = null ;
            PackageInstallInfo installInfo = null ;
            Intent intent = null ;
            switch (code) {
                // interface descriptor query
                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query without reading a token, since such
                    // queries carry none.
                    reply.writeString("com.melvabex.sandbox.s.service.IAltPackageManager");
                    return true;

                case 1:
                    // `enforceInterface` consumes the token the proxy wrote first and throws
                    // `SecurityException` if the descriptor differs, which also leaves the read
                    // position on the first real argument.
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Java evaluates arguments left to right, so the nested reads take userId and
                    // then packageName, matching the proxy's write order; splitting them into
                    // locals must keep that order.
                    int packageUid = getPackageUid(data.readInt(), data.readString());
                    // The reply layout is header then result; if the implementation throws a
                    // `RuntimeException`, this write is skipped and Binder puts the exception in
                    // the reply instead, which the proxy's `readException` rethrows.
                    reply.writeNoException();
                    reply.writeInt(packageUid);
                    return true;

                case 2:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Same request layout as code 1 (userId, then packageName), differing only in
                    // the code and the method called.
                    int packageVersion = getPackageVersion(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(packageVersion);
                    return true;

                case 3:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Also userId then packageName; the int status is returned as is, with no
                    // range check here.
                    int packageStatus = getPackageStatus(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(packageStatus);
                    return true;

                case 4:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Same two-argument layout; the enabled state goes back as a raw int.
                    int enabledState = getPackageEnabledState(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(enabledState);
                    return true;

                case 5:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // No arguments follow the token, so only `enforceInterface` reads from `data`.
                    int packageCount = getPackageCount();
                    reply.writeNoException();
                    reply.writeInt(packageCount);
                    return true;

                case 6:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Only a user id follows the token.
                    int appVersion = getAppVersion(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(appVersion);
                    return true;

                case 7:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // A null array from the implementation is written as length -1 and arrives at
                    // the caller as null.
                    int[] gids = getGids();
                    reply.writeNoException();
                    reply.writeIntArray(gids);
                    return true;

                case 8:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Takes a raw uid, not a user id plus name; a null result crosses as -1 and
                    // comes back null.
                    String[] packagesForUid = getPackagesForUid(data.readInt());
                    reply.writeNoException();
                    reply.writeStringArray(packagesForUid);
                    return true;

                case 9:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // The two ints must be read here, before the call, because the out-parameter
                    // slice is created locally and not read from the request.
                    int sliceUserId = data.readInt();
                    int sliceFlags = data.readInt();
                    // The serving side creates an empty slice for the implementation to fill,
                    // since an out-parameter cannot be shared across processes; the caller's own
                    // object is filled later from the reply.
                    AltParceledListSlice slice = new AltParceledListSlice<>();
                    int sliceResult = AltPackageManagerStub.this.fillPackageSlice(sliceUserId, sliceFlags, slice);
                    reply.writeNoException();
                    // Reply layout: header, result int, marker, then the slice contents; the proxy
                    // reads them in that order, so the result must come before the slice.
                    reply.writeInt(sliceResult);
                    if (slice != null) {
                        reply.writeInt(1);
                        // Flag 1 is `Parcelable.PARCELABLE_WRITE_RETURN_VALUE`, marking the object
                        // as a return value; the proxy side writes its arguments with 0.
                        slice.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case 10:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // A null list is written as count -1 and reaches the caller as null; an empty
                    // list is written as count 0 and arrives as an empty list.
                    List<AltReceiverInfoCache> receivers = getReceiversForPackage(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeTypedList(receivers);
                    return true;

                case 11:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    int enableUserId = data.readInt();
                    // The marker decides whether a component follows; for example, a null
                    // component sends userId, 0, newState, flags, and this read then skips
                    // straight to newState.
                    if (data.readInt() != 0) {
                        componentName = ComponentName.CREATOR.createFromParcel(data);
                    }
                    // With left-to-right evaluation the third argument reads newState and the
                    // fourth reads flags, matching the proxy's write order.
                    setComponentEnabledSetting(enableUserId, componentName, data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;

                case 12:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    boolean available = isPackageAvailable(data.readInt(), data.readString());
                    reply.writeNoException();
                    // Booleans cross as ints: true is written as 1 and false as 0, and the proxy
                    // treats any nonzero value as true.
                    reply.writeInt(available ? 1 : 0);
                    return true;

                case 13:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // The observer arrives as a strong binder and is wrapped by
                    // `IPackageStatsObserver.Stub.asInterface`, which returns null for a null
                    // binder; the reply carries only the header.
                    getPackageSizeInfo(data.readInt(), data.readString(), IPackageStatsObserver.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;

                case 14:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    int filterUserId = data.readInt();
                    // The request filter is optional; a 0 marker leaves `intentFilter` null for
                    // the implementation.
                    if (data.readInt() != 0) {
                        intentFilter = IntentFilter.CREATOR.createFromParcel(data);
                    }
                    IntentFilter preferredFilter = getPreferredFilter(filterUserId, intentFilter);
                    reply.writeNoException();
                    // The returned filter gets its own marker, so a null answer is sent as just 0
                    // after the header.
                    if (preferredFilter != null) {
                        reply.writeInt(1);
                        preferredFilter.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case 15:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    AltDexOverride[] dexOverrides = getDexOverrides();
                    reply.writeNoException();
                    // `writeTypedArray` writes the length and then each element with its own 1/0
                    // marker; a null array is sent as -1.
                    reply.writeTypedArray(dexOverrides, 1);
                    return true;

                case 16:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Reads three values in order: userId, permName, pkgName.
                    int permissionResult = AltPackageManagerStub.this.checkPackagePermission(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(permissionResult);
                    return true;

                case 17:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // A 0 marker means the caller passed null, and the implementation receives
                    // null.
                    if (data.readInt() != 0) {
                        installInfo = PackageInstallInfo.CREATOR.createFromParcel(data);
                    }
                    installPackage(installInfo);
                    reply.writeNoException();
                    return true;

                case 18:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Reads base then target as plain strings, with no user id and no client.
                    boolean related = checkPackageRelation(data.readString(), data.readString());
                    reply.writeNoException();
                    // Whatever the implementation answers, the int written below is 1 for related
                    // and 0 otherwise.
                    if (!related) {
                        condition = false;
                    }
                    reply.writeInt(condition ? 1 : 0);
                    return true;

                case 19:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // The two observers are read in the order the proxy wrote them, first
                    // `observer` then `observer2`; swapping them on one side would wrap each
                    // binder in the wrong interface type.
                    deletePackage(data.readInt(), data.readString(), IPackageDeleteObserver.Stub.asInterface(data.readStrongBinder()), IPackageDeleteObserver2.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;

                case 20:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Only a package name is read; a null result is sent as a 0 marker with no
                    // body.
                    ApplicationInfo foundInfo = AltPackageManagerStub.this.findApplicationInfo(data.readString());
                    reply.writeNoException();
                    if (foundInfo != null) {
                        reply.writeInt(1);
                        foundInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case 21:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Reads userId, client binder, packageName and flags in that order; the client
                    // binder is wrapped with `AltClient.Stub.asInterface`, which yields null for a
                    // null binder.
                    PackageInfo packageInfo = AltPackageManagerStub.this.getPackageInfo3(data.readInt(), AltClient.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readInt());
                    reply.writeNoException();
                    if (packageInfo != null) {
                        reply.writeInt(1);
                        packageInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case 22:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Same request layout as code 21, returning an `ApplicationInfo` in place of a
                    // `PackageInfo`.
                    ApplicationInfo applicationInfo = AltPackageManagerStub.this.getApplicationInfo2(data.readInt(), AltClient.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readInt());
                    reply.writeNoException();
                    if (applicationInfo != null) {
                        reply.writeInt(1);
                        applicationInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case 23:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    int activityUserId = data.readInt();
                    // The client binder sits between userId and the component marker, so it must
                    // be read before the marker.
                    AltClient activityClient = AltClient.Stub.asInterface(data.readStrongBinder());
                    // The component is optional; flags are always read after it, whether or not a
                    // component was present.
                    if (data.readInt() != 0) {
                        componentName = ComponentName.CREATOR.createFromParcel(data);
                    }
                    ActivityInfo activityInfo = AltPackageManagerStub.this.getActivityInfo(activityUserId, activityClient, componentName, data.readInt());
                    reply.writeNoException();
                    if (activityInfo != null) {
                        reply.writeInt(1);
                        activityInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case 24:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    int receiverUserId = data.readInt();
                    AltClient receiverClient = AltClient.Stub.asInterface(data.readStrongBinder());
                    if (data.readInt() != 0) {
                        componentName = ComponentName.CREATOR.createFromParcel(data);
                    }
                    // Receivers are described with `ActivityInfo`, as in the platform's own
                    // package manager, so the same `CREATOR` is used on the proxy side.
                    ActivityInfo receiverInfo = AltPackageManagerStub.this.getReceiverInfo(receiverUserId, receiverClient, componentName, data.readInt());
                    reply.writeNoException();
                    if (receiverInfo != null) {
                        reply.writeInt(1);
                        receiverInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case 25:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    int serviceUserId = data.readInt();
                    AltClient serviceClient = AltClient.Stub.asInterface(data.readStrongBinder());
                    if (data.readInt() != 0) {
                        componentName = ComponentName.CREATOR.createFromParcel(data);
                    }
                    // Same request layout as codes 23 and 24, with a `ServiceInfo` reply.
                    ServiceInfo serviceInfo = AltPackageManagerStub.this.getServiceInfo(serviceUserId, serviceClient, componentName, data.readInt());
                    reply.writeNoException();
                    if (serviceInfo != null) {
                        reply.writeInt(1);
                        serviceInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case 26:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    int providerUserId = data.readInt();
                    AltClient providerClient = AltClient.Stub.asInterface(data.readStrongBinder());
                    if (data.readInt() != 0) {
                        componentName = ComponentName.CREATOR.createFromParcel(data);
                    }
                    // Looks a provider up by component, as opposed to code 33, which looks one up
                    // by a name string.
                    ProviderInfo componentProviderInfo = AltPackageManagerStub.this.getProviderInfoForComponent(providerUserId, providerClient, componentName, data.readInt());
                    reply.writeNoException();
                    if (componentProviderInfo != null) {
                        reply.writeInt(1);
                        componentProviderInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case 27:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    int activitiesUserId = data.readInt();
                    AltClient activitiesClient = AltClient.Stub.asInterface(data.readStrongBinder());
                    if (data.readInt() != 0) {
                        // The intent is optional; for example, a null intent is sent as userId,
                        // client, 0, resolvedType, flags, so after this branch the next read is
                        // resolvedType.
                        intent = Intent.CREATOR.createFromParcel(data);
                    }
                    // `resolvedType` is read as a string, which may be null, and flags are read
                    // last.
                    List<ResolveInfo> resolvedActivities = queryIntentActivities(activitiesUserId, activitiesClient, intent, data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(resolvedActivities);
                    return true;

                case 28:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    int servicesUserId = data.readInt();
                    AltClient servicesClient = AltClient.Stub.asInterface(data.readStrongBinder());
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    }
                    // Same request layout as code 27; only the code and the implementation method
                    // differ.
                    List<ResolveInfo> resolvedServices = queryIntentServices(servicesUserId, servicesClient, intent, data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(resolvedServices);
                    return true;

                case 29:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    int receiversUserId = data.readInt();
                    AltClient receiversClient = AltClient.Stub.asInterface(data.readStrongBinder());
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    }
                    // Same request layout as code 27, for receivers.
                    List<ResolveInfo> resolvedReceivers = queryIntentReceivers(receiversUserId, receiversClient, intent, data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(resolvedReceivers);
                    return true;

                case 30:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    int providersUserId = data.readInt();
                    AltClient providersClient = AltClient.Stub.asInterface(data.readStrongBinder());
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    }
                    // Same request layout as code 27, for providers.
                    List<ResolveInfo> resolvedProviders = queryIntentProviders(providersUserId, providersClient, intent, data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(resolvedProviders);
                    return true;

                case 31:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Reads userId, client and flags; the list goes back with `writeTypedList`, so
                    // null and empty stay distinct for the caller.
                    List<PackageInfo> installedPackages = AltPackageManagerStub.this.getInstalledPackages(data.readInt(), AltClient.Stub.asInterface(data.readStrongBinder()), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(installedPackages);
                    return true;

                case 32:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Same layout as code 31, with `ApplicationInfo` elements.
                    List<ApplicationInfo> installedApplications = AltPackageManagerStub.this.getInstalledApplications(data.readInt(), AltClient.Stub.asInterface(data.readStrongBinder()), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(installedApplications);
                    return true;

                case 33:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Looks a provider up by a name string rather than by component, and answers
                    // with a marker plus an optional `ProviderInfo`.
                    ProviderInfo providerInfo = AltPackageManagerStub.this.getProviderInfo(data.readInt(), AltClient.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readInt());
                    reply.writeNoException();
                    if (providerInfo != null) {
                        reply.writeInt(1);
                        providerInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case 34:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Reads userId, client, packageName, flags; the list may be null or empty.
                    List<ProviderInfo> providers = AltPackageManagerStub.this.getProvidersForPackage(data.readInt(), AltClient.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(providers);
                    return true;

                case 35:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Code 35 is the single permission lookup and code 36 is the group lookup; the
                    // proxy must use the same pairing.
                    PermissionInfo permissionInfo = AltPackageManagerStub.this.getPermissionInfo(data.readInt(), AltClient.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    if (permissionInfo != null) {
                        reply.writeInt(1);
                        permissionInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case 36:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    PermissionGroupInfo permissionGroupInfo = AltPackageManagerStub.this.getPermissionGroupInfo(data.readInt(), AltClient.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    if (permissionGroupInfo != null) {
                        reply.writeInt(1);
                        permissionGroupInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case 37:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Reads userId, client and the group name; the matching permissions go back as
                    // a typed list.
                    List<PermissionInfo> permissions = queryPermissionsByGroup(data.readInt(), AltClient.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    reply.writeTypedList(permissions);
                    return true;

                case 38:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Takes only userId and client, and returns every group the implementation
                    // reports as a typed list.
                    List<PermissionGroupInfo> permissionGroups = getAllPermissionGroups(data.readInt(), AltClient.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeTypedList(permissionGroups);
                    return true;

                case 39:
                    data.enforceInterface("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // `createStringArray` reads the count-prefixed array the proxy wrote,
                    // returning null when the count is -1, before the mask is read.
                    List<PackageInfo> packagesByNames = AltPackageManagerStub.this.getPackagesByNames(data.readInt(), AltClient.Stub.asInterface(data.readStrongBinder()), data.createStringArray(), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(packagesByNames);
                    return true;

                default:
                    // Codes not handled here go to `Binder.onTransact`, which serves the
                    // framework's own codes and returns false for unknown ones.
                    return super.onTransact(code, data, reply, flags);
            }
        }
        /**
         * Runs in the calling process and turns each interface call into a blocking transaction on
         * `remote`. Each method obtains two pooled parcels, writes the token and the arguments,
         * calls `transact` with flags 0, reads the exception header and then the result, and
         * recycles both parcels in `finally`.
         */
        private static class AltPackageManagerProxy implements AltPackageManager2 {
            /**
             * The binder of the serving object; every proxy method sends its transaction through
             * it, and it is set once in the constructor.
             */
            private IBinder remote;

            AltPackageManagerProxy(IBinder remoteBinder) {
                this.remote = remoteBinder;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this wrapper, so passing the proxy onward
                // across Binder sends the original service reference.
                return this.remote;
            }

            @Override
            public int getPackageUid(int userId, String packageName) throws RemoteException {
                // Parcels come from a pool; the `finally` block returns both even when `transact`
                // or `readException` throws, so a failed call does not leak them.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be the first thing written, because the stub's
                    // `enforceInterface` reads it before any argument.
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeString(packageName);
                    // Flags 0 make the call synchronous: this thread blocks until the serving side
                    // has written the reply.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows an exception written by the serving side before any result is read,
                    // so an error payload is never mistaken for the int result.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public int getPackageVersion(int userId, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeString(packageName);
                    // Code 2 maps to the stub's `getPackageVersion` case; the request layout is
                    // the same as code 1.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public int getPackageStatus(int userId, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeString(packageName);
                    // Code 3, again userId then packageName, returning a raw int.
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getPackageSizeInfo(int userId, String packageName, IPackageStatsObserver observer) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeString(packageName);
                    // A null observer is sent as a null binder, which the stub turns back into a
                    // null observer.
                    data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    // The reply holds only the exception header, so nothing is read after
                    // `readException`.
                    this.remote.transact(13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void installPackage(PackageInstallInfo installInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // The marker lets the stub tell an absent request from a present one; flag 0
                    // marks this as an argument, unlike the stub's return-value writes with 1.
                    if (installInfo != null) {
                        data.writeInt(1);
                        installInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(17, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public int getPackageEnabledState(int userId, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeString(packageName);
                    // Code 4 pairs with the stub case that calls `getPackageEnabledState`.
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public int getPackageCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Only the token is sent; the stub reads nothing else for code 5.
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public int getAppVersion(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    // Code 6 carries just the user id.
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public int[] getGids() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                    // Returns null when the stub wrote a null array as length -1.
                    return reply.createIntArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public String[] getPackagesForUid(int uid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(uid);
                    this.remote.transact(8, data, reply, 0);
                    reply.readException();
                    // A null array written by the stub as -1 comes back as null, and an empty one
                    // as a zero-length array.
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public int fillPackageSlice(int userId, int flags, AltParceledListSlice output) throws RemoteException {
                int result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeInt(flags);
                    this.remote.transact(9, data, reply, 0);
                    reply.readException();
                    // The result int comes first in the reply, ahead of the slice marker, matching
                    // the stub's write order.
                    result = reply.readInt();
                    // When the marker is 1, `output` is filled in place from the reply, so the
                    // caller must pass a non-null object; when it is 0, `output` is left
                    // untouched.
                    if (reply.readInt() != 0) {
                        output.readFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public List<AltReceiverInfoCache> getReceiversForPackage(int userId, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeString(packageName);
                    this.remote.transact(10, data, reply, 0);
                    reply.readException();
                    // Rebuilds the list with `AltReceiverInfoCache.CREATOR`; a count of -1 yields
                    // null rather than an empty list.
                    return reply.createTypedArrayList(AltReceiverInfoCache.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public void setComponentEnabledSetting(int userId, ComponentName componentName, int newState, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    // The component is optional: for a null component only the 0 marker is
                    // written, and newState and flags still follow.
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(newState);
                    data.writeInt(flags);
                    this.remote.transact(11, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public boolean isPackageAvailable(int userId, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeString(packageName);
                    this.remote.transact(12, data, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as true, so the stub's 1 maps to true and 0 to false.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public IntentFilter getPreferredFilter(int userId, IntentFilter filter) throws RemoteException {
                // Stays null unless the reply's marker is nonzero, so a null answer from the
                // serving side reaches the caller as null.
                IntentFilter result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    // The request filter has its own marker, separate from the one read back in
                    // the reply.
                    if (filter != null) {
                        data.writeInt(1);
                        filter.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(14, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = IntentFilter.CREATOR.createFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int checkPackagePermission(int userId, String permName, String pkgName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeString(permName);
                    data.writeString(pkgName);
                    // Code 16; the two string arguments must stay in permName-then-pkgName order
                    // to match the stub's reads.
                    this.remote.transact(16, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public boolean checkPackageRelation(String basePkg, String targetPkg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Starts true and is cleared only when the reply int is 0; for example, a reply of
                // 1 returns true and 0 returns false.
                boolean related = true;
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    // Base is written before target, matching the stub's two `readString` calls.
                    data.writeString(basePkg);
                    data.writeString(targetPkg);
                    this.remote.transact(18, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        related = false;
                    }
                    return related;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public void deletePackage(int userId, String packageName, IPackageDeleteObserver observer, IPackageDeleteObserver2 observer2) throws RemoteException {
                IBinder observerBinder;
                IBinder observer2Binder = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeString(packageName);
                    // Each observer is converted separately, so either one, both or neither may be
                    // null.
                    if (observer != null) {
                        observerBinder = observer.asBinder();
                    } else {
                        observerBinder = null;
                    }
                    data.writeStrongBinder(observerBinder);
                    if (observer2 != null) {
                        observer2Binder = observer2.asBinder();
                    }
                    // `observer2` is written after `observer`, the order the stub reads them in.
                    data.writeStrongBinder(observer2Binder);
                    this.remote.transact(19, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public ApplicationInfo findApplicationInfo(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeString(packageName);
                    this.remote.transact(20, data, reply, 0);
                    reply.readException();
                    // The marker decides between parsing an `ApplicationInfo` and returning null;
                    // for a 0 marker nothing more is read.
                    return reply.readInt() != 0 ? ApplicationInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public PackageInfo getPackageInfo3(int userId, AltClient client, String packageName, int flags) throws RemoteException {
                PackageInfo result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    // The client crosses as a binder reference; null is sent as a null binder and
                    // arrives as a null client.
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    data.writeString(packageName);
                    data.writeInt(flags);
                    this.remote.transact(21, data, reply, 0);
                    reply.readException();
                    // The marker read here is the one the stub wrote after `writeNoException`; a 0
                    // leaves `result` null.
                    if (reply.readInt() != 0) {
                        result = PackageInfo.CREATOR.createFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public ApplicationInfo getApplicationInfo2(int userId, AltClient client, String packageName, int flags) throws RemoteException {
                ApplicationInfo result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    data.writeString(packageName);
                    data.writeInt(flags);
                    this.remote.transact(22, data, reply, 0);
                    reply.readException();
                    // Same reply layout as `getPackageInfo3`, parsed with the `ApplicationInfo`
                    // creator.
                    if (reply.readInt() != 0) {
                        result = ApplicationInfo.CREATOR.createFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public ActivityInfo getActivityInfo(int userId, AltClient client, ComponentName className, int flags) throws RemoteException {
                ActivityInfo result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    // The component marker goes between the client binder and the flags, the
                    // position where the stub's case 23 reads it.
                    if (className != null) {
                        data.writeInt(1);
                        className.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(flags);
                    this.remote.transact(23, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = ActivityInfo.CREATOR.createFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public ActivityInfo getReceiverInfo(int userId, AltClient client, ComponentName className, int flags) throws RemoteException {
                ActivityInfo _result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    if (className != null) {
                        data.writeInt(1);
                        className.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(flags);
                    this.remote.transact(24, data, reply, 0);
                    reply.readException();
                    // Parsed with `ActivityInfo.CREATOR`, matching the type the stub writes for
                    // receivers.
                    if (reply.readInt() != 0) {
                        _result = ActivityInfo.CREATOR.createFromParcel(reply);
                    }
                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public ServiceInfo getServiceInfo(int userId, AltClient client, ComponentName className, int flags) throws RemoteException {
                ServiceInfo result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    if (className != null) {
                        data.writeInt(1);
                        className.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(flags);
                    this.remote.transact(25, data, reply, 0);
                    reply.readException();
                    // Code 25 replies with a `ServiceInfo`, so its creator must be used here.
                    if (reply.readInt() != 0) {
                        result = ServiceInfo.CREATOR.createFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public ProviderInfo getProviderInfoForComponent(int userId, AltClient client, ComponentName className, int flags) throws RemoteException {
                ProviderInfo result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    if (className != null) {
                        data.writeInt(1);
                        className.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(flags);
                    this.remote.transact(26, data, reply, 0);
                    reply.readException();
                    // Code 26 looks a provider up by component; code 33 is the lookup by name.
                    if (reply.readInt() != 0) {
                        result = ProviderInfo.CREATOR.createFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public List<ResolveInfo> queryIntentActivities(int userId, AltClient client, Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    // The intent is optional; resolvedType and flags always follow its marker.
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(resolvedType);
                    data.writeInt(flags);
                    this.remote.transact(27, data, reply, 0);
                    reply.readException();
                    // A null list from the stub, written as count -1, becomes null here; a count
                    // of 0 gives an empty list.
                    return reply.createTypedArrayList(ResolveInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public List<ResolveInfo> queryIntentServices(int userId, AltClient client, Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(resolvedType);
                    data.writeInt(flags);
                    // Code 28 is services, which differs from the code order of the proxy methods;
                    // only the numbers matter for pairing.
                    this.remote.transact(28, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(ResolveInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public List<ResolveInfo> queryIntentReceivers(int userId, AltClient client, Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(resolvedType);
                    data.writeInt(flags);
                    // Code 29 is receivers, with the same request layout as the other intent
                    // queries.
                    this.remote.transact(29, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(ResolveInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public List<ResolveInfo> queryIntentProviders(int userId, AltClient client, Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(resolvedType);
                    data.writeInt(flags);
                    // Code 30 is providers resolved by intent, as distinct from the name and
                    // component lookups.
                    this.remote.transact(30, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(ResolveInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public List<PackageInfo> getInstalledPackages(int userId, AltClient client, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    _data.writeInt(userId);
                    _data.writeStrongBinder(client != null ? client.asBinder() : null);
                    _data.writeInt(flags);
                    this.remote.transact(31, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilds `PackageInfo` elements; a null list stays null.
                    return _reply.createTypedArrayList(PackageInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }


            @Override
            public List<PackageInfo> getPackagesByNames(int userId, AltClient client, String[] packages, int mask) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    _data.writeInt(userId);
                    _data.writeStrongBinder(client != null ? client.asBinder() : null);
                    // A null array is written as -1, and the stub reads it back as null.
                    _data.writeStringArray(packages);
                    _data.writeInt(mask);
                    // Code 39 is the highest handled code; its layout is userId, client, names,
                    // mask.
                    this.remote.transact(39, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(PackageInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }


            @Override
            public List<ApplicationInfo> getInstalledApplications(int userId, AltClient client, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    _data.writeInt(userId);
                    _data.writeStrongBinder(client != null ? client.asBinder() : null);
                    _data.writeInt(flags);
                    this.remote.transact(32, _data, _reply, 0);
                    _reply.readException();
                    // Code 32, with the same layout as code 31, rebuilt with the `ApplicationInfo`
                    // creator.
                    return _reply.createTypedArrayList(ApplicationInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }


            @Override
            public ProviderInfo getProviderInfo(int userId, AltClient client, String providerName, int flags) throws RemoteException {
                ProviderInfo _result = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    _data.writeInt(userId);
                    _data.writeStrongBinder(client != null ? client.asBinder() : null);
                    _data.writeString(providerName);
                    _data.writeInt(flags);
                    this.remote.transact(33, _data, _reply, 0);
                    _reply.readException();
                    // A 0 marker means the serving side found nothing, and null is returned.
                    if (_reply.readInt() != 0) {
                        _result = ProviderInfo.CREATOR.createFromParcel(_reply);
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }


            @Override
            public List<ProviderInfo> getProvidersForPackage(int userId, AltClient client, String packageName, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    _data.writeInt(userId);
                    _data.writeStrongBinder(client != null ? client.asBinder() : null);
                    _data.writeString(packageName);
                    _data.writeInt(flags);
                    this.remote.transact(34, _data, _reply, 0);
                    _reply.readException();
                    // Code 34; the provider list may come back null or empty.
                    return _reply.createTypedArrayList(ProviderInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }


            @Override
            public PermissionGroupInfo getPermissionGroupInfo(int userId, AltClient client, String permissionName) throws RemoteException {
                PermissionGroupInfo result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    data.writeString(permissionName);
                    // Group lookup uses code 36 while the single-permission lookup below uses 35,
                    // the reverse of their order in this class, as the stub expects.
                    this.remote.transact(36, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = PermissionGroupInfo.CREATOR.createFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public PermissionInfo getPermissionInfo(int userId, AltClient client, String permissionName) throws RemoteException {
                PermissionInfo result = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    data.writeString(permissionName);
                    // Code 35 pairs with the stub case that calls `getPermissionInfo`.
                    this.remote.transact(35, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = PermissionInfo.CREATOR.createFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public List<PermissionInfo> queryPermissionsByGroup(int userId, AltClient client, String groupName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    data.writeString(groupName);
                    this.remote.transact(37, data, reply, 0);
                    reply.readException();
                    // Code 37 sends userId, client and group name; the permissions come back as a
                    // typed list.
                    return reply.createTypedArrayList(PermissionInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public List<PermissionGroupInfo> getAllPermissionGroups(int userId, AltClient client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    data.writeInt(userId);
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    // Code 38 sends only userId and the client binder.
                    this.remote.transact(38, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(PermissionGroupInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public AltDexOverride[] getDexOverrides() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.melvabex.sandbox.s.service.IAltPackageManager");
                    this.remote.transact(15, data, reply, 0);
                    reply.readException();
                    // Code 15 sends only the token; `createTypedArray` returns null when the stub
                    // wrote a null array as -1.
                    return reply.createTypedArray(AltDexOverride.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }

}
