package de.evlavik.android.interfaces;

import de.evlavik.android.models.Product;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.util.List;

public interface PopularProductListCompletion {

    /**
     * The result count is a long, while the current page is an int.
     */
    public void complete(List<Product> productList, long totalResults, int currentPage);

    public void error(ERROR_CODES errorCode);
}
