/*
 * Callback that receives one fully loaded Product, or an error code on failure.
 */
package de.evlavik.android.interfaces;

import de.evlavik.android.models.Product;
import de.evlavik.android.utilities.enums.ERROR_CODES;

public interface FullProductDetailCompletion {

    void complete(Product product);

    void error(ERROR_CODES errorCode);
}
