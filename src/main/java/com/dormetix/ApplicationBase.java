/*
 * Callback interface letting a module run its own setup with the Application.
 */
package com.dormetix;

import android.app.Application;

public interface ApplicationBase {
    void init(final Application application);
}
