/*
 * Serializable price snapshot for one date, holding minimum, median and maximum prices. Prices
 * default to 0.0, and the constructor and setters ignore NaN, keeping the previous value.
 */
package de.evlavik.android.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PricePoint implements Serializable {

    Date date;

    Double minPrice = 0.0;
    Double medianPrice = 0.0;
    Double maxPrice = 0.0;

    public PricePoint() {
    }

    /**
     * Arguments must be non-null, since isNaN is called on each; a NaN price leaves that field at
     * 0.0.
     */
    public PricePoint(Date date, Double minPrice, Double medianPrice, Double maxPrice) {
        this.date = date;
        if (!minPrice.isNaN()) this.minPrice = minPrice;
        if (!medianPrice.isNaN()) this.medianPrice = medianPrice;
        if (!maxPrice.isNaN()) this.maxPrice = maxPrice;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Double getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(Double minPrice) {
        if (!minPrice.isNaN()) this.minPrice = minPrice;
    }

    public Double getMedianPrice() {
        return medianPrice;
    }

    public void setMedianPrice(Double medianPrice) {
        if (!medianPrice.isNaN()) this.medianPrice = medianPrice;
    }

    public Double getMaxPrice() {
        return maxPrice;
    }

    public void setMaxPrice(Double maxPrice) {
        if (!maxPrice.isNaN()) this.maxPrice = maxPrice;
    }

    /**
     * Builds a two-element array literal: the date as a quoted day-month string in the default
     * locale, then only the minimum price, so a minimum of 19.5 gives ["<day-month>",19.5]. The
     * date must be non-null.
     */
    public String getArrayRepresentation() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM");
        String dateString = simpleDateFormat.format(getDate());
        return "[\"" + dateString + "\"," + getMinPrice() + "]";
    }
}
