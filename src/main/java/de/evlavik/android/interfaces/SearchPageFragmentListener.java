package de.evlavik.android.interfaces;

import de.evlavik.android.models.Nla;

import java.util.List;

public interface SearchPageFragmentListener {

    public void showFilterAndSortView(boolean show);

    /**
     * Hands over the Nla list together with the sort Nla for filtering and sorting.
     */
    public void setFilterAndSortData(List<Nla> aNlaList, Nla aSortNla);
}
