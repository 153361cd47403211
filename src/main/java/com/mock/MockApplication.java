package com.mock;

import android.app.Application;

/**
 * Stands in for a sandboxed package's Application when the package is in mock mode
 * (ContextHolder sets the application class name to this class).
 */
public class MockApplication extends Application {
}
