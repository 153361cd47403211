package com.mock;

import android.app.Activity;

/**
 * Stands in for a sandboxed activity whose class cannot be loaded when its package is in mock
 * mode (ContextHolder swaps the activity name to this class).
 */
public class MockActivity extends Activity {
}
