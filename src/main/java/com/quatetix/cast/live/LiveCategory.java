/*
 * Groups channels under one category id and display name; the channel list is copied, so later
 * changes to the caller's list do not show here.
 */
package com.quatetix.cast.live;

import java.util.ArrayList;
import java.util.List;

public final class LiveCategory {
    public final String id;
    public final String name;
    public final String subtitle;
    public final List<LiveChannel> channels;

    public LiveCategory(String id, String name, String subtitle, List<LiveChannel> channels) {
        this.id = id;
        this.name = name;
        this.subtitle = subtitle;
        this.channels = new ArrayList<>(channels);
    }
}
