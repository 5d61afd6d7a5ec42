/*
 * Plain holder for one price-alert entry. It keeps buyer, product and alert ids, the original
 * price, the target price in both text and numeric form, and the product title id. It also keeps
 * the last modification time, the linked Product and whether the target price was reached. All
 * values arrive through the single constructor and are read or replaced by getters and setters
 * with no checks or conversions. The string and Double forms of an id or price are therefore only
 * as consistent as the caller makes them.
 */
package de.evlavik.android.models;

import java.util.Date;

/**
 * Fields are package-private, so other classes in this package can read and change them directly,
 * bypassing the setters.
 */
public class ProductRadar {
    Double buyerId;
    /**
     * Ids are held as Double, each with a String twin (productIdStr, productTitleIdStr), and the
     * two forms are set independently.
     */
    Double productId;
    String productIdStr;
    Double priceAlertId;
    Double originalPrice;
    /**
     * targetPrice is text and targetPriceRaw is the number; neither is derived from the other in
     * this class.
     */
    String targetPrice;
    Double targetPriceRaw;
    Double productTitleId;
    String productTitleIdStr;
    Date lastModificationTime;
    Product product;
    /**
     * Boxed Boolean, so it can be null as well as true or false; getIsTargetPriceMet returns it
     * unchanged.
     */
    Boolean isTargetPriceMet;

    /**
     * Stores each argument as given, and accepts null for every parameter.
     */
    public ProductRadar(Double buyerId, Double productId, String productIdStr, Double priceAlertId, Double originalPrice, String targetPrice, Double targetPriceRaw, Double productTitleId, String productTitleIdStr, Date lastModificationTime, Product product, Boolean isTargetPriceMet) {
        this.buyerId = buyerId;
        this.productId = productId;
        this.productIdStr = productIdStr;
        this.priceAlertId = priceAlertId;
        this.originalPrice = originalPrice;
        this.targetPrice = targetPrice;
        this.targetPriceRaw = targetPriceRaw;
        this.productTitleId = productTitleId;
        this.productTitleIdStr = productTitleIdStr;
        this.lastModificationTime = lastModificationTime;
        this.product = product;
        this.isTargetPriceMet = isTargetPriceMet;
    }

    public Double getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(Double buyerId) {
        this.buyerId = buyerId;
    }

    public Double getProductId() {
        return productId;
    }

    public void setProductId(Double productId) {
        this.productId = productId;
    }

    public String getProductIdStr() {
        return productIdStr;
    }

    public void setProductIdStr(String productIdStr) {
        this.productIdStr = productIdStr;
    }

    public Double getPriceAlertId() {
        return priceAlertId;
    }

    public void setPriceAlertId(Double priceAlertId) {
        this.priceAlertId = priceAlertId;
    }

    public Double getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(Double originalPrice) {
        this.originalPrice = originalPrice;
    }

    public String getTargetPrice() {
        return targetPrice;
    }

    public void setTargetPrice(String targetPrice) {
        this.targetPrice = targetPrice;
    }

    public Double getTargetPriceRaw() {
        return targetPriceRaw;
    }

    public void setTargetPriceRaw(Double targetPriceRaw) {
        this.targetPriceRaw = targetPriceRaw;
    }

    public Double getProductTitleId() {
        return productTitleId;
    }

    public void setProductTitleId(Double productTitleId) {
        this.productTitleId = productTitleId;
    }

    public String getProductTitleIdStr() {
        return productTitleIdStr;
    }

    public void setProductTitleIdStr(String productTitleIdStr) {
        this.productTitleIdStr = productTitleIdStr;
    }

    public Date getLastModificationTime() {
        return lastModificationTime;
    }

    public void setLastModificationTime(Date lastModificationTime) {
        this.lastModificationTime = lastModificationTime;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Boolean getIsTargetPriceMet() {
        return isTargetPriceMet;
    }

    public void setIsTargetPriceMet(Boolean isTargetPriceMet) {
        this.isTargetPriceMet = isTargetPriceMet;
    }
}
