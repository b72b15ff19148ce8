/*
 * Holds one event record that Gson reads from and writes to JSON, binding each field to a
 * capitalised key such as EventID through @SerializedName. The date stays the raw string from the
 * JSON, priority and type stay plain ints with no checks, and media and origin are nested objects
 * mapped the same way. Gson fills the fields directly, so the setters are used only by app code.
 * The class implements Serializable, so an instance can be handed on as a serialized object.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Event implements Serializable {
    @Expose
    @SerializedName("EventID")
    private String eventID;

    /**
     * Kept exactly as the JSON string; nothing in this class parses or checks its format.
     */
    @Expose
    @SerializedName("EventDate")
    private String eventDate;

    @Expose
    @SerializedName("EventLocationName")
    private String eventLocationName;

    @Expose
    @SerializedName("EventMessage")
    private String eventMessage;

    /**
     * Plain int with no range check. It stays 0 when the EventPriority key is missing, which is
     * the same for eventType below.
     */
    @Expose
    @SerializedName("EventPriority")
    private int eventPriority;

    @Expose
    @SerializedName("EventType")
    private int eventType;

    /**
     * Null when the JSON has no EventMedia key or holds null there, so callers must check it
     * before calling getActiveItems.
     */
    @Expose
    @SerializedName("EventMedia")
    private EventMedia eventMedia;

    @Expose
    @SerializedName("EventPrivate")
    private boolean eventPrivate;

    /**
     * Int with no bound check, and 0 when the key is missing. Nothing here ties it to
     * eventPrivate.
     */
    @Expose
    @SerializedName("EventPrivateDays")
    private int eventPrivateDays;

    @Expose
    @SerializedName("EventTitle")
    private String eventTitle;

    @Expose
    @SerializedName("EventOrigin")
    private EventOrigin eventOrigin;

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public String getEventDate() {
        return eventDate;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public String getEventLocationName() {
        return eventLocationName;
    }

    public void setEventLocationName(String eventLocationName) {
        this.eventLocationName = eventLocationName;
    }

    public String getEventMessage() {
        return eventMessage;
    }

    public void setEventMessage(String eventMessage) {
        this.eventMessage = eventMessage;
    }

    public int getEventPriority() {
        return eventPriority;
    }

    public void setEventPriority(int eventPriority) {
        this.eventPriority = eventPriority;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public EventMedia getEventMedia() {
        return eventMedia;
    }

    public void setEventMedia(EventMedia eventMedia) {
        this.eventMedia = eventMedia;
    }

    @Override
    public String toString() {
        // Lists only ID, date, location, media, message, priority and type. Private flag, private
        // days, title and origin do not appear in the output.
        return "Event [eventID=" + eventID + ", eventDate=" + eventDate + ", eventLocationName=" + eventLocationName + ", eventMedia="
                + eventMedia + ", eventMessage=" + eventMessage + ", eventPriority=" + eventPriority + ", eventType=" + eventType + "]";
    }

    public boolean isEventPrivate() {
        return eventPrivate;
    }

    public void setEventPrivate(boolean eventPrivate) {
        this.eventPrivate = eventPrivate;
    }

    public int getEventPrivateDays() {
        return eventPrivateDays;
    }

    public void setEventPrivateDays(int eventPrivateDays) {
        this.eventPrivateDays = eventPrivateDays;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public EventOrigin getEventOrigin() {
        return eventOrigin;
    }

    public void setEventOrigin(EventOrigin eventOrigin) {
        this.eventOrigin = eventOrigin;
    }
}
