// Stand-in for app indexing's Action (play-services-appindexing), which no registry serves: a viewed item.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
    private final String description;

    private Action(String description) {
        this.description = description;
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(type + " '" + name + "' web=" + webUrl + " app=" + appUri);
    }

    @Override
    public String toString() {
        return description;
    }
}
