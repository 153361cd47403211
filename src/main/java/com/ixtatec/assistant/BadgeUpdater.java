/*
 * Turns badge updates given as ContentValues into a badge count stored for the guest's virtual
 * user through ContextHolder.updateTask. Each handler copies its keys into a BadgerModel and calls
 * saveBadge, which first fixes the package and class names with normalizeComponent.
 */
package com.ixtatec.assistant;

import android.content.ContentValues;

import com.melvabex.sandbox.alt.client.AltClientProcess;

public class BadgeUpdater {

    /**
     * Fixes the component in place. A class starting with '.' is appended to the package:
     * "com.foo" and ".Main" give "com.foo.Main". With no package, a class of the form "pkg/cls" is
     * split: "com.foo/.Main" gives package "com.foo" and class "com.foo.Main". A class with no
     * slash, or ending in one such as "com.foo/", is left unchanged.
     */
    public static void normalizeComponent(BadgerModel model) {
        String pkgName = model.getPackageName();
        String clsName = model.getClassName();
        if (pkgName != null && clsName != null && clsName.charAt(0) == '.') {

            model.setClassName(pkgName + clsName);
        } else if ((pkgName == null || pkgName.length() <= 0) && clsName != null) {

            int slashIndex = clsName.indexOf('/');
            if (slashIndex >= 0 && slashIndex + 1 < clsName.length()) {
                String subPackageName = clsName.substring(0, slashIndex);
                String subClassName = clsName.substring(slashIndex + 1);

                // a class name starting with '.' is relative to the package
                if (subClassName.length() > 0 && subClassName.charAt(0) == '.') {
                    subClassName = subPackageName + subClassName;
                }

                model.setPackageName(subPackageName);
                model.setClassName(subClassName);
            }
        }
    }

    /**
     * A null model is ignored. Otherwise the normalized names and the count go to updateTask under
     * the current virtual user id.
     */
    static void saveBadge(BadgerModel model) {
        if (model != null) {
            normalizeComponent(model);
            ContextHolder.getInstance().updateTask(AltClientProcess.getVuid(),
                    model.getPackageName(),
                    model.getClassName(), model.getBadgeCount());
        }
    }

    public static class TagBadgeHandler implements BadgeApplier {

        @Override
        public void applyBadge(ContentValues values) {

            if (values != null) {

                BadgerModel badgerModel = new BadgerModel();
                // Only the class is filled, from "tag". The package comes from splitting a
                // "pkg/cls" tag in normalizeComponent, or stays null.
                badgerModel.setClassName(values.getAsString("tag"));
                // "count" must hold an integer value. getAsInteger returns null for a missing key,
                // and unboxing null into the int setter throws NullPointerException.
                badgerModel.setBadgeCount(values.getAsInteger("count"));
                BadgeUpdater.saveBadge(badgerModel);
            }
        }
    }

    public static class PackageBadgeHandler implements BadgeApplier {

        @Override
        public void applyBadge(ContentValues values) {

            if (values != null) {

                BadgerModel badgerModel = new BadgerModel();
                badgerModel.setPackageName(values.getAsString("package"));
                badgerModel.setClassName(values.getAsString("class"));
                // The same unboxing rule applies to "badgecount".
                badgerModel.setBadgeCount(values.getAsInteger("badgecount"));
                BadgeUpdater.saveBadge(badgerModel);
            }

        }
    }

    public static class LegacyPackageBadgeHandler implements BadgeApplier {

        @Override
        public void applyBadge(ContentValues values) {

            if (values != null) {

                BadgerModel badgerModel = new BadgerModel();
                // Reads the same three keys as PackageBadgeHandler and stores them the same way.
                badgerModel.setPackageName(values.getAsString("package"));
                badgerModel.setClassName(values.getAsString("class"));
                badgerModel.setBadgeCount(values.getAsInteger("badgecount"));
                BadgeUpdater.saveBadge(badgerModel);
            }

        }
    }
}
