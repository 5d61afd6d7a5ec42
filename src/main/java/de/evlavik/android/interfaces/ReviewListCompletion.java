package de.evlavik.android.interfaces;

import de.evlavik.android.models.Review;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.util.List;

public interface ReviewListCompletion {

    /**
     * hasMoreReviews and productVarRevStarted are flags delivered together with the review list.
     */
    void complete(List<Review> reviews, boolean hasMoreReviews, boolean productVarRevStarted);

    void error(ERROR_CODES errorCode);

}
