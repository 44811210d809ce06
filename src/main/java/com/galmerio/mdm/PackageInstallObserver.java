package com.galmerio.mdm;

import mdm.packages.observer.IPackageInstallObserver;

/**
 * Abstract so callers supply the callbacks declared by IPackageInstallObserver; passed to
 * installPackage.
 */
public abstract class PackageInstallObserver extends IPackageInstallObserver.Stub {
}
