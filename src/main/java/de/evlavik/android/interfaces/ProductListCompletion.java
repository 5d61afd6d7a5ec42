package de.evlavik.android.interfaces;

import de.evlavik.android.models.Nla;
import de.evlavik.android.models.Product;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.util.List;

public interface ProductListCompletion {

    /**
     * isOfferOnly and showSearchDisclaimer describe the results; they arrive alongside paging and
     * Nla data.
     */
    void complete(List<Product> aProductList, long totalResults, List<Nla> aNlaList, Nla currentNla, int currentPageNumber, boolean isOfferOnly, boolean showSearchDisclaimer);

    void error(ERROR_CODES errorCode);
}
