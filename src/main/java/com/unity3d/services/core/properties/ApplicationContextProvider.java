/*
 * Gives the application context once the SDK has one, and null before that.
 */
package com.unity3d.services.core.properties;

import android.content.Context;
import androidx.annotation.Nullable;

public interface ApplicationContextProvider {
    @Nullable
    Context getApplicationContext();
}
