/*
 * Describes one live channel with its display labels, the category it came from and an ordered
 * list of source URLs that the controller tries in turn.
 */
package com.quatetix.cast.live;

import java.util.ArrayList;
import java.util.List;

public final class LiveChannel {
    public final String id;
    public final String name;
    public final String shortName;
    public final String badge;
    public final String subtitle;
    public final String categoryId;
    public final String categoryName;
    public final List<String> urls;

    public LiveChannel(String id, String name, String shortName, String badge, String subtitle,
                       String categoryId, String categoryName, List<String> urls) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.badge = badge;
        this.subtitle = subtitle;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.urls = new ArrayList<>(urls);
    }

    public boolean isCctv() {
        // A substring match on the category id, so any id containing it qualifies; a channel with
        // a null category id never counts.
        return categoryId != null && categoryId.contains("cctv");
    }
}
