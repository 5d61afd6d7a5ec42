/*
 * Holds one product listing: name, price range, marketplace offer, image and click-out strings,
 * seller tags, reviews, rating and a transient specs array. Prices and rating are Double fields
 * that start at 0.0. Every price and rating setter skips a NaN argument, so the previous value, or
 * 0.0, stays. The long constructor applies the same rule to the three price-range values and to
 * rating. The copy constructor copies every field by reference, so a copy shares its lists, tags
 * and specs array with the source. getPriceSuggestion derives a whole-number suggested price from
 * lowestPrice using a tiered discount.
 */
package de.evlavik.android.models;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;

public class Product implements Serializable {

    private String name;
    /**
     * Starts at 0.0 and is replaced only by non-NaN values; getPriceSuggestion reads it.
     */
    private Double lowestPrice = 0.0;
    private Double highestPrice = 0.0;
    /**
     * Kept beside highestPrice as a separate value under the same NaN rule; nothing in this class
     * derives one from the other.
     */
    private Double normalizedHighestPrice = 0.0;

    /**
     * Starts at 0.0; setMarketPlacePrice replaces it only with a non-NaN value.
     */
    private Double marketPlacePrice = 0.0;

    private String savings;
    private String productId;
    private String marketPlaceClickOut;
    private String marketPlaceSellerLogo;
    private String imageSource;
    private String imageTitle;
    private String imageClickOut;
    private String imageText;
    private List pricePoints;
    private List<Tag> tags;
    /**
     * WatchList finds a watched entry by comparing this id with Long.equals.
     */
    private Long ptitleId;
    private Integer numSellers;
    private Double rating = 0.0;
    private String descriptionText;
    private List reviews;
    /**
     * Stored count that is set independently of the reviews list, so it need not equal the list's
     * size.
     */
    private int numReviews;
    /**
     * Transient, so Java serialization skips it; a Product restored from a serialized stream has
     * specs null until setSpecs is called.
     */
    private transient JSONArray specs;
    private Tag sponsoredTag;
    private boolean isNew = false;
    private boolean isOfferOnly = false;

    /**
     * Not a parameter of the long constructor, so it stays 0 there unless setNumVariantReviews
     * runs; the copy constructor does carry it over.
     */
    private int numVariantReviews;
    private int numTags;

    public Product() {
    }

    /**
     * Shallow copy: the lists, the specs array and the Tag references are shared with p, so a
     * change to a list made through one Product shows through the other. p must not be null.
     */
    public Product(Product p) {
        this.name = p.name;
        this.lowestPrice = p.lowestPrice;
        this.highestPrice = p.highestPrice;
        this.normalizedHighestPrice = p.normalizedHighestPrice;
        this.savings = p.savings;
        this.imageSource = p.imageSource;
        this.ptitleId = p.ptitleId;
        this.descriptionText = p.descriptionText;
        this.productId = p.productId;
        this.rating = p.rating;
        this.numSellers = p.numSellers;
        this.reviews = p.reviews;
        this.numReviews = p.numReviews;
        this.pricePoints = p.pricePoints;
        this.specs = p.specs;
        this.tags = p.tags;
        this.sponsoredTag = p.sponsoredTag;
        this.numTags = p.numTags;
        this.numVariantReviews = p.numVariantReviews;
        this.isNew = p.isNew;
        this.imageClickOut = p.imageClickOut;
        this.imageTitle = p.imageTitle;
        this.imageText = p.imageText;
        this.marketPlaceClickOut = p.marketPlaceClickOut;
        this.marketPlacePrice = p.marketPlacePrice;
        this.marketPlaceSellerLogo = p.marketPlaceSellerLogo;
        this.isOfferOnly = p.isOfferOnly;
    }

    /**
     * Parameter order differs from field order, so callers must match it by position. numReviews
     * is an Integer that is unboxed into the int field.
     */
    public Product(String name, Double lowestPrice, Double highestPrice, Double normalizedHighestPrice, String savings, String imageSource, Long ptitleId, String descriptionText, JSONArray specs, List tags, Tag sponsoredTag, String productId, Double rating, Integer numSellers, List reviews, Integer numReviews, List pricePoints, int numTags, String imageClickOut, String imageTitle, String imageText, String marketPlaceClickOut, Double marketPlacePrice, String marketPlaceSellerLogo, boolean isNew, boolean isOfferOnly) {
        this.name = name;
        // A NaN price leaves the field at its 0.0 default; for example, lowestPrice NaN makes
        // getLowestPrice() return 0.0.
        if (!Double.isNaN(lowestPrice)) {
            this.lowestPrice = lowestPrice;
        }

        if (!Double.isNaN(highestPrice)) {
            this.highestPrice = highestPrice;
        }

        if (!Double.isNaN(normalizedHighestPrice)) {
            this.normalizedHighestPrice = normalizedHighestPrice;
        }

        this.savings = savings;
        this.imageSource = imageSource;
        this.ptitleId = ptitleId;
        this.descriptionText = descriptionText;
        this.specs = specs;
        this.tags = tags;
        this.sponsoredTag = sponsoredTag;
        this.productId = productId;

        if (!Double.isNaN(rating)) {
            this.rating = rating;
        }

        this.numSellers = numSellers;
        this.reviews = reviews;
        this.numReviews = numReviews;
        this.pricePoints = pricePoints;
        this.numTags = numTags;
        this.isNew = isNew;
        this.imageClickOut = imageClickOut;
        this.imageTitle = imageTitle;
        this.imageText = imageText;
        this.marketPlaceClickOut = marketPlaceClickOut;
        this.marketPlacePrice = marketPlacePrice;
        this.marketPlaceSellerLogo = marketPlaceSellerLogo;
        this.isOfferOnly = isOfferOnly;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean getIsOfferOnly() {
        return isOfferOnly;
    }

    public void setIsOfferOnly(boolean isOfferOnly) {
        this.isOfferOnly = isOfferOnly;
    }

    public Double getLowestPrice() {
        return lowestPrice;
    }

    /**
     * NaN is ignored and the earlier value is kept; any other value, including a negative one, is
     * stored.
     */
    public void setLowestPrice(Double lowestPrice) {
        if (!Double.isNaN(lowestPrice))
            this.lowestPrice = lowestPrice;
    }

    public Double getHighestPrice() {
        return highestPrice;
    }

    public void setHighestPrice(Double highestPrice) {
        if (!Double.isNaN(highestPrice))
            this.highestPrice = highestPrice;
    }

    public Double getNormalizedHighestPrice() {
        return normalizedHighestPrice;
    }

    public void setNormalizedHighestPrice(Double normalizedHighestPrice) {
        if (!Double.isNaN(normalizedHighestPrice))
            this.normalizedHighestPrice = normalizedHighestPrice;
    }

    public String getSavings() {
        return savings;
    }

    public void setSavings(String savings) {
        this.savings = savings;
    }

    public String getImageSource() {
        return imageSource;
    }

    public void setImageSource(String imageSource) {
        this.imageSource = imageSource;
    }

    public Long getPtitleId() {
        return ptitleId;
    }

    public void setPtitleId(Long ptitleId) {
        this.ptitleId = ptitleId;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List tags) {
        this.tags = tags;
    }

    public Tag getSponsoredTag() {
        return sponsoredTag;
    }

    public void setSponsoredTag(Tag sponsoredTag) {
        this.sponsoredTag = sponsoredTag;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Double getRating() {
        return rating;
    }

    public void setRating(Double rating) {
        if (!Double.isNaN(rating))
            this.rating = rating;
    }

    public Integer getNumSellers() {
        return numSellers;
    }

    public void setNumSellers(Integer numSellers) {
        this.numSellers = numSellers;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    public void setReviews(List reviews) {
        this.reviews = reviews;
    }

    public int getNumReviews() {
        return numReviews;
    }

    public void setNumVariantReviews(int numVariantReviews) {
        this.numVariantReviews = numVariantReviews;
    }

    public int getNumVariantReviews() {
        return numVariantReviews;
    }

    public void setNumReviews(int numReviews) {
        this.numReviews = numReviews;
    }

    public List getPricePoints() {
        return pricePoints;
    }

    public void setPricePoints(List pricePoints) {
        this.pricePoints = pricePoints;
    }

    public JSONArray getSpecs() {
        return specs;
    }

    public void setSpecs(JSONArray specs) {
        this.specs = specs;
    }

    public int getNumTags() {
        return numTags;
    }

    public void setNumTags(int numTags) {
        this.numTags = numTags;
    }

    public String getImageClickOut() {
        return imageClickOut;
    }

    public void setImageClickOut(String imageClickOut) {
        this.imageClickOut = imageClickOut;
    }

    public String getImageTitle() {
        return imageTitle;
    }

    public void setImageTitle(String imageTitle) {
        this.imageTitle = imageTitle;
    }

    public String getImageText() {
        return imageText;
    }

    public void setImageText(String imageText) {
        this.imageText = imageText;
    }

    public String getMarketPlaceClickOut() {
        return marketPlaceClickOut;
    }

    public void setMarketPlaceClickOut(String marketPlaceClickOut) {
        this.marketPlaceClickOut = marketPlaceClickOut;
    }

    public Double getMarketPlacePrice() {
        return marketPlacePrice;
    }

    public void setMarketPlacePrice(Double marketPlacePrice) {
        if (!Double.isNaN(marketPlacePrice)) {
            this.marketPlacePrice = marketPlacePrice;
        }
    }

    public String getMarketPlaceSellerLogo() {
        return marketPlaceSellerLogo;
    }

    public void setMarketPlaceSellerLogo(String marketPlaceSellerLogo) {
        this.marketPlaceSellerLogo = marketPlaceSellerLogo;
    }

    /**
     * Picks a discount factor by the band lowestPrice falls in, and the int cast truncates toward
     * zero. It returns 0 when lowestPrice is null.
     */
    public int getPriceSuggestion() {
        if (lowestPrice == null) {
            return 0;
        }
        // Bands use strict <, so exactly 750 falls into the 0.95 band: 750 * 0.95 = 712.5, which
        // becomes 712. Below it, 500 * 0.93 = 465.0, which becomes 465.
        if (lowestPrice < 750) {
            return (int) (lowestPrice * 0.93);
        }
        if (lowestPrice < 1750) {
            return (int) (lowestPrice * 0.95);
        }
        // A price of 1750 up to just under 2750 uses 0.96, e.g. 2000 * 0.96 = 1920.
        if (lowestPrice < 2750) {
            return (int) (lowestPrice * 0.96);
        }
        // From 2750 up the factor is 0.98, e.g. 3000 * 0.98 = 2940.
        return (int) (lowestPrice * 0.98);
    }
}
