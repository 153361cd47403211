/*
 * Identifies an app-side notification by user, package, id and tag, and serves as the key of
 * NotificationService's record map; equality compares all four fields, with null-safe string
 * checks.
 */
package com.melvabex.sandbox.service;

import android.text.TextUtils;

/* package */class NotificationKey {
    public int userId;
    public String packageName;
    public int id;
    public String tag;
    
    public NotificationKey(int userId, String pkg, int id, String tag) {
        this.userId = userId;
        this.packageName = pkg;
        this.id = id;
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof NotificationKey) {
            NotificationKey k = (NotificationKey) o;
            return userId == k.userId &&
                   id == k.id &&
                       TextUtils.equals(packageName, k.packageName) &&
                       TextUtils.equals(tag, k.tag);
        }
        
        return false;
    }

    @Override
    public int hashCode() {
        // Summing the fields keeps the hashes of equal keys equal, and a null string adds nothing.
        // The fields are public and mutable, so a key must not change after it is put in a map.
        int code = this.userId + this.id;
        if (packageName != null) {
            code += packageName.hashCode();
        }
        if (tag != null) {
            code += tag.hashCode();
        }
        return code;
    }
}
