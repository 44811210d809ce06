package com.galmerio.mdm;

import mdm.packages.observer.IPackageDeleteObserver;

/**
 * Abstract so callers supply the callbacks declared by IPackageDeleteObserver; passed to
 * uninstallPackage.
 */
public abstract class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
}
