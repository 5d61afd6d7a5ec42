/*
 * Describes one seller offer for a product: price, shipping cost and text, base price, energy
 * class, availability, stock status, rating, and image and click paths. Price and shipping read
 * back as 0.0 when unset, so getPriceWithShippingCost returns a non-null sum. getImagePath turns
 * the stored relative path into a full address using the base URL from DataFetchUtility.URLMap.
 */
package de.evlavik.android.models;

import de.evlavik.android.utilities.DataFetchUtility;

import java.io.Serializable;

public class Tag implements Serializable {
    private String shippingText;
    private Long tagId;
    private Double price;
    /**
     * Starts at 0.0; setShipping replaces it only with a non-NaN value.
     */
    private Double shipping = 0.0;
    private String basePrice;

    /**
     * Stored without a base; getImagePath prepends the base URL on each read, while toString
     * prints the raw stored value.
     */
    private String imagePath;
    private String name;
    private String clickPath;
    private String condition;
    private String tagName;
    private Boolean isAvailable;
    private String availableNorm;
    private int stockStatusId;
    private Boolean isFreeShipping;

    private String energyEfficiencyClass;

    private Double rating;

    public Tag() {
    }

    /**
     * Shipping goes through setShipping rather than direct assignment, so a NaN shipping leaves
     * the 0.0 default. Price is stored as given.
     */
    public Tag(Long tagId, Double price, Double shipping, String shippingText, String imagePath, String name, String clickPath, String condition, String tagName, Boolean isAvailable, String availableNorm, int stockStatusId, Boolean isFreeShipping, Double rating, String basePrice, String energyEfficiencyClass) {
        this.tagId = tagId;
        this.price = price;
        this.shippingText = shippingText;
        this.energyEfficiencyClass = energyEfficiencyClass;
        this.basePrice = basePrice;
        setShipping(shipping);
        this.imagePath = imagePath;
        this.name = name;
        this.clickPath = clickPath;
        this.condition = condition;
        this.tagName = tagName;
        this.isAvailable = isAvailable;
        this.availableNorm = availableNorm;
        this.stockStatusId = stockStatusId;
        this.isFreeShipping = isFreeShipping;
        this.rating = rating;
    }

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

    public Double getPrice() {
        // A null price reads as 0.0, which lets getPriceWithShippingCost add without a null check.
        return price != null ? price : 0.0;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getShipping() {
        // A null shipping reads as 0.0, which matches the field's initial value.
        return shipping != null ? shipping: 0.0;
    }

    public void setShipping(Double shipping) {
        if (!Double.isNaN(shipping))
            this.shipping = shipping;
    }

    public String getShippingText() {
        return shippingText;
    }

    public void setShippingText(String shippingText) {
        this.shippingText = shippingText;
    }

    public String getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(String basePrice) {
        this.basePrice = basePrice;
    }

    public String getEnergyEfficiencyClass() {
        return energyEfficiencyClass;
    }

    public void setEnergyEfficiencyClass(String energyEfficiencyClass) {
        this.energyEfficiencyClass = energyEfficiencyClass;
    }

    public String getImagePath() {
        // Concatenates at call time, so a change of base URL in URLMap shows in later calls
        // without touching the stored path.
        return DataFetchUtility.URLMap.getBaseUrl()+imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClickPath() {
        return clickPath;
    }

    public void setClickPath(String clickPath) {
        this.clickPath = clickPath;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public Boolean getIsAvailable() {
        return isAvailable;
    }

    public void setIsAvailable(Boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public String getAvailableNorm() {
        return availableNorm;
    }

    public void setAvailableNorm(String availableNorm) {
        this.availableNorm = availableNorm;
    }

    public int getStockStatusId() {
        return stockStatusId;
    }

    public void setStockStatusId(int stockStatusId) {
        this.stockStatusId = stockStatusId;
    }

    public Boolean getIsFreeShipping() {
        return isFreeShipping;
    }

    public void setIsFreeShipping(Boolean isFreeShipping) {
        this.isFreeShipping = isFreeShipping;
    }

    public Double getRating() {
        return rating;
    }

    public void setRating(Double rating) {
        this.rating = rating;
    }

    /**
     * Sums the defaulted getters: price 19.99 with shipping 4.95 gives about 24.94, in unrounded
     * double arithmetic. Price null with shipping 3.0 gives 3.0.
     */
    public Double getPriceWithShippingCost() {
        return getPrice() + getShipping();
    }

    /**
     * Prints the raw fields, so a null price shows as null here even though getPrice returns 0.0.
     */
    @Override
    public String toString() {
        return "Tag{" +
                "tagId=" + tagId +
                ", price=" + price +
                ", shipping=" + shipping +
                ", basePrice='" + basePrice + '\'' +
                ", energyEfficiencyClass='" + energyEfficiencyClass + '\'' +
                ", shippingText='" + shippingText + '\'' +
                ", imagePath='" + imagePath + '\'' +
                ", name='" + name + '\'' +
                ", clickPath='" + clickPath + '\'' +
                ", condition='" + condition + '\'' +
                ", tagName='" + tagName + '\'' +
                ", isAvailable=" + isAvailable +
                ", isFreeShipping=" + isFreeShipping +
                ", availableNorm='" + availableNorm + '\'' +
                ", stockStatusId=" + stockStatusId +
                ", rating=" + rating +
                '}';
    }
}
