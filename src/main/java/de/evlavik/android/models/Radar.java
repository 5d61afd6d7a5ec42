/*
 * Records a price alert request: the target price, the device token it belongs to, an alert id
 * assigned later, and the time the object was created. getPriceAlertIdAsJson renders the id as a
 * small JSON body.
 */
package de.evlavik.android.models;

import java.io.Serializable;
import java.util.Date;

public class Radar implements Serializable{

    private String priceAlertId;

    private Integer price;

    /**
     * Final: the token and the creation date are fixed at construction, and only price and
     * priceAlertId can change afterwards.
     */
    private final String deviceTokenId;

    private final Date lastModificationDate;

    public Radar(Integer price, String deviceTokenId) {
        this.price = price;
        this.deviceTokenId = deviceTokenId;
        // Stamped with the construction time; setPrice does not update it.
        this.lastModificationDate = new Date();
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public int getPrice() {
        return this.price;
    }

    public void setPriceAlertId(String priceAlertId) {
        this.priceAlertId = priceAlertId;
    }

    public String getPriceAlertId() {
        return priceAlertId;
    }

    public String getPriceAlertIdAsJson() {
        // A null or empty id yields "{}". An id such as abc yields an object whose single key
        // identKey maps to "abc".
        if (priceAlertId != null && priceAlertId.length() > 0) {
            StringBuilder s = new StringBuilder();
            s.append("{\n");
            s.append("    \"identKey\": \"");
            s.append(this.priceAlertId);
            s.append("\"\n}");
            return s.toString();
        } else {
            return "{}";
        }
    }

    public String getDeviceTokenId() {
        return deviceTokenId;
    }

    @Override
    public String toString() {
        return "Radar{" +
                "priceAlertId='" + priceAlertId + '\'' +
                ", price=" + price +
                ", deviceTokenId='" + deviceTokenId + '\'' +
                ", lastModificationDate=" + lastModificationDate +
                '}';
    }
}
