/*
 * Keeps a product as it was when first watched next to its latest version, so the drop in lowest
 * price between them can be computed, and carries the price alert (Radar) set for it. The
 * constructor sets both the original and the current product to the same object; only
 * setCurrentProduct and setRadar change state afterwards, and each stamps lastModificationDate,
 * while creationDate stays fixed. Equality and hash code use only the original product, so two
 * watches of the same product compare equal whatever their current product or radar.
 */
package de.evlavik.android.models;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * Encapsulates history of a product for later use.
 */
public class WatchedProduct implements Serializable {
    private final Product product;
    private Product currentProduct;
    private Date lastModificationDate;
    private final Date creationDate;
    private Radar radar;

    public WatchedProduct(Product aProduct) {
        this.product = aProduct;
        this.currentProduct = aProduct;
        this.lastModificationDate = new Date();
        this.creationDate = new Date();
    }

    public Product getProduct() {
        return this.product;
    }

    public Product getCurrentProduct() {
        return this.currentProduct;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Package-private, so only classes in this package can replace the current snapshot.
     */
    void setCurrentProduct(Product aProduct) {
        this.currentProduct = aProduct;
        this.lastModificationDate= new Date();
    }

    /**
     * Original lowest price minus current lowest price, so a positive result means the price fell:
     * 19.99 then 14.99 gives 5.0. Any missing product or price yields 0.0.
     */
    public Double getPriceCrumbling() {
        if (this.product == null || this.currentProduct == null || this.product.getLowestPrice() == null || this.currentProduct.getLowestPrice() == null)
            return 0.0;
        return this.product.getLowestPrice() - this.currentProduct.getLowestPrice();
    }

    public Radar getRadar() {
        return radar;
    }

    public void setRadar(Radar radar) {
        this.radar = radar;
        this.lastModificationDate= new Date();
    }

    /**
     * Builds the alert request body by string concatenation; radar and the current product's title
     * id must be non-null. Only the client token is quoted, while price and productId are written
     * as bare JSON values.
     */
    public String toJson() {
        return "{\n" +
                "  \"shippingInclude\": false,\n" +
                "  \"price\": " + this.radar.getPrice() + ",\n" +
                "  \"productId\": " + this.currentProduct.getPtitleId().toString() + ",\n" +
                "  \"clientToken\": \"" + this.radar.getDeviceTokenId() + "\"\n}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WatchedProduct that = (WatchedProduct) o;
        return Objects.equals(product, that.product);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product);
    }

    @Override
    public String toString() {
        return "WatchedProduct{" +
                "product=" + product +
                ", currentProduct=" + currentProduct +
                ", lastModificationDate=" + lastModificationDate +
                ", creationDate=" + creationDate +
                ", radar=" + radar +
                '}';
    }
}
