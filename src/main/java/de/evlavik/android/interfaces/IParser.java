/*
 * Receives a JSON string to parse, or an error code instead.
 */
package de.evlavik.android.interfaces;

import de.evlavik.android.utilities.enums.ERROR_CODES;

public interface IParser {
    void parse(String jsonString);

    void error(ERROR_CODES errorCode);
}
