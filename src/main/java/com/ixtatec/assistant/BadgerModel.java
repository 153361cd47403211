/*
 * Mutable holder for one badge: package, class and count. Parsers and handlers fill it, and it is
 * read when the count is stored. The count is 0 when never set, and toString labels it
 * badgerCount.
 */
package com.ixtatec.assistant;

public class BadgerModel {

    private String packageName;
    private String className;
    private int badgeCount;

    public String getPackageName() {
        return packageName;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        return "BadgerModel{" +
                "packageName='" + packageName + '\'' +
                ", badgerCount=" + badgeCount +
                ", className='" + className + '\'' +
                '}';
    }
}
