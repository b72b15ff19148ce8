/*
 * Wraps the MediaItem entries of an event or archive. Gson reads them from the JSON key items,
 * because the field has no @SerializedName. getActiveItems builds a fresh filtered list, so
 * callers can change that result without touching items.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EventMedia implements Serializable {
    /**
     * Starts as an empty list, but a JSON null or setItems(null) leaves it null, and
     * getActiveItems calls size() on it without a check.
     */
    @Expose
    private List<MediaItem> items = new ArrayList<MediaItem>();

    public List<MediaItem> getItems() {
        return items;
    }

    public void setItems(List<MediaItem> items) {
        this.items = items;
    }

    // Only photo items that aren't marked as deleted
    public List<MediaItem> getActiveItems() {
        List<MediaItem> activeItems = new ArrayList<MediaItem>();
        if (this.items.size() > 0)
            for (MediaItem item : items) {
                // The null type is skipped first, so equals below never runs on null. For example,
                // items [photo, deleted photo, video] give one result.
                if (item.isDelete() || item.getType() == null)
                    continue;

                // Exact, case-sensitive match, so a type of "Photo" is left out.
                if (item.getType().equals("photo")) {
                    activeItems.add(item);
                }

            }

        return activeItems;
    }

    @Override
    public String toString() {
        // hashCode is not overridden here, so the value printed is Object's identity hash and
        // differs between equal-looking instances.
        return "EventMedia [items=" + items + ", hashCode()=" + hashCode() + "]";
    }

}
