package com.ixtatec.assistant.sandbox;

import android.content.pm.PackageInfo;

/**
 * A PackageInfo that stands for no package: PackageLabels gives it no label.
 */
public class EmptyPackageInfo extends PackageInfo {
}
