/*
 * Data holder for one option within an Nla: a display name, a query string, a selected flag, an
 * average fair price in text and numeric form, and a result count.
 */
package de.evlavik.android.models;

public class NlaItem {

    /**
     * Fields are package-private, so classes in this package can read them without the getters.
     */
    String name;
    String query;
    /**
     * Boxed, and null after the no-arg constructor; Nla.getSelectedItem unboxes it, so it must be
     * set before that call.
     */
    Boolean selected;
    /**
     * The text and numeric forms of the average fair price are stored independently; setting one
     * does not update the other.
     */
    String averageFairPrice;
    Double averageFairPriceRaw;
    Long numResults;

    public NlaItem() {
    }

    public NlaItem(String name, String query, Boolean selected, String averageFairPrice, Double averageFairPriceRaw, Long numResults) {
        this.name = name;
        this.query = query;
        this.selected = selected;
        this.averageFairPrice = averageFairPrice;
        this.averageFairPriceRaw = averageFairPriceRaw;
        this.numResults = numResults;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public String getAverageFairPrice() {
        return averageFairPrice;
    }

    public void setAverageFairPrice(String averageFairPrice) {
        this.averageFairPrice = averageFairPrice;
    }

    public Double getAverageFairPriceRaw() {
        return averageFairPriceRaw;
    }

    public void setAverageFairPriceRaw(Double averageFairPriceRaw) {
        this.averageFairPriceRaw = averageFairPriceRaw;
    }

    public Long getNumResults() {
        return numResults;
    }

    public void setNumResults(Long numResults) {
        this.numResults = numResults;
    }
}
