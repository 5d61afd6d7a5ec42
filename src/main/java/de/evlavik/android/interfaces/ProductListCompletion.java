package de.evlavik.android.interfaces;

import de.evlavik.android.models.Nla;
import de.evlavik.android.models.Product;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.util.List;

public interface ProductListCompletion {

    /**
     * refreshByNla and newQuery say how the request started; they arrive alongside paging and Nla
     * data.
     */
    void complete(List<Product> aProductList, long maxPageNumber, List<Nla> aNlaList, Nla currentNla, int currentPageNumber, boolean refreshByNla, boolean newQuery);

    void error(ERROR_CODES errorCode);
}
