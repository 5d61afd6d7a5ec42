/*
 * Callback that receives a list of Product objects on success, or an error code.
 */
package de.evlavik.android.interfaces;

import de.evlavik.android.models.Product;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.util.List;

public interface HeroProductListCompletion {

    void complete(List<Product> products);

    void error(ERROR_CODES errorCode);
}
