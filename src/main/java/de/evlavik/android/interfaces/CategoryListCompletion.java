/*
 * Category lookup callback: results arrive with or without a category alongside the list, and
 * errors carry a category ID plus an error code.
 */
package de.evlavik.android.interfaces;

import de.evlavik.android.models.Category;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.util.List;

public interface CategoryListCompletion {

    void complete(Category category, List<Category> categories);

    void complete(List<Category> categories);

    void error(long categoryID, ERROR_CODES errorCode);
}
