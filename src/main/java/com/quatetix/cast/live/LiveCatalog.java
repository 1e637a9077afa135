/*
 * Holds a parsed live catalog: its categories in order, a flat list of every channel, and an id
 * lookup, all built once in the constructor, with first() giving the default channel to play.
 */
package com.quatetix.cast.live;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LiveCatalog {
    public final String updated;
    public final String source;
    public final String note;
    public final List<LiveCategory> categories;
    public final List<LiveChannel> allChannels = new ArrayList<>();
    private final Map<String, LiveChannel> byId = new LinkedHashMap<>();

    public LiveCatalog(String updated, String source, String note, List<LiveCategory> categories) {
        this.updated = updated;
        this.source = source;
        this.note = note;
        this.categories = new ArrayList<>(categories);
        for (LiveCategory category : categories) {
            for (LiveChannel channel : category.channels) {
                allChannels.add(channel);
                // A repeated id overwrites the earlier map entry, so findById returns the last
                // channel with that id while allChannels keeps both.
                byId.put(channel.id, channel);
            }
        }
    }

    public LiveChannel findById(String id) {
        return id == null ? null : byId.get(id);
    }

    public LiveChannel first() {
        return allChannels.isEmpty() ? null : allChannels.get(0);
    }
}
