package com.ixtatec.assistant;

import com.melvabex.sandbox.service.AltPackageManager2;

/**
 * SandboxPackageManager under the name the client side uses; it adds nothing.
 */
public class PackageInfoResolver extends SandboxPackageManager {

    PackageInfoResolver(AltPackageManager2 packageManager) {
        super(packageManager);
    }
}
