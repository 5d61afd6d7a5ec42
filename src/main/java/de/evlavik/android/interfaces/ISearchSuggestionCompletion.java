/*
 * Callback for search suggestions: success passes the suggestion list along with its query, and
 * failure passes an error code.
 */
package de.evlavik.android.interfaces;

import de.evlavik.android.utilities.enums.ERROR_CODES;

import java.util.List;

public interface ISearchSuggestionCompletion {

    void searchSuggestionFail(ERROR_CODES errorCode);

    void searchSuggestionComplete(List<String> aSuggestionList, String aQuery);
}
