/*
 * Callback returning a version string on success, or an error code.
 */
package de.evlavik.android.interfaces;

import de.evlavik.android.utilities.enums.ERROR_CODES;

public interface AppVersionCompletion {

    void complete(String version);

    void error(ERROR_CODES errorCode);
}
