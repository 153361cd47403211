/*
 * Supplies, for each ad slot, its loader and request parameters, plus an overall show gate.
 */
package com.ixtatec.assistant;

import android.os.Bundle;

/**
 * 提供AdLoader
 */
public interface AdSourceProvider {
    AdFormatLoader getAdLoader(AdPageConfig.AdSlotConfig slot);
    boolean shouldShow();
    Bundle buildParams(AdPageConfig.AdSlotConfig slot);
}
