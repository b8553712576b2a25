/*
 * Stand-in for the outside monitoring library's application base class, which no registry here
 * serves: a plain Application.
 */
package com.safedk.android;

import android.app.Application;

public class SafeDKApplication extends Application {
}
