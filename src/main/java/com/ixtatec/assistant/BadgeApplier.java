/*
 * Contract for turning a badge row held in ContentValues into a stored badge count.
 */
package com.ixtatec.assistant;

import android.content.ContentValues;

public interface BadgeApplier {

    void applyBadge(ContentValues contentValues);
}
