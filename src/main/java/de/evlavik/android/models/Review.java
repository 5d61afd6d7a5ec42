/*
 * Serializable bean with a no-argument constructor and one that sets all six fields; every field
 * can still be changed through its setter. The date and the boxed rating are serialized with it.
 */
package de.evlavik.android.models;

import java.io.Serializable;
import java.util.Date;

/**
 * A user review of a product. An author of "SimilarProduct" marks the header entry placed before
 * the reviews of other variants; it is not a real review.
 */
public class Review implements Serializable {

    private String author;
    private String title;
    private Date date;
    private String review;
    /**
     * NaN when the server sent no numeric rating.
     */
    private Double rating;
    /**
     * Set only for reviews written for another variant of the product.
     */
    private String reviewDisclaimer;

    public Review() {
    }

    /**
     * The Date is stored as given, so later changes to that Date object show through this review.
     */
    public Review(String author, String title, Date date, String review, Double rating, String reviewDisclaimer) {
        this.author = author;
        this.title = title;
        this.date = date;
        this.review = review;
        this.rating = rating;
        this.reviewDisclaimer = reviewDisclaimer;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the stored Date itself, so changing it changes the review.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    /**
     * Can be null, as after the no-argument constructor, as well as NaN; NaN must be tested with
     * isNaN, since it never equals itself.
     */
    public Double getRating() {
        return rating;
    }

    public void setRating(Double rating) {
        this.rating = rating;
    }

    public String getReviewDisclaimer() {
        return reviewDisclaimer;
    }

    public void setReviewDisclaimer(String reviewDisclaimer) {
        this.reviewDisclaimer = reviewDisclaimer;
    }
}
