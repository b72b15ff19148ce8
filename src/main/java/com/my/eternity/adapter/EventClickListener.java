/*
 * Handles a tap on an event row by asking the server for the row's origin and passing the reply to
 * one of two callbacks. The origin type decides the endpoint, the ID parameter name and the
 * response class. The callbacks then show the fetched item as a single post.
 */
package com.my.eternity.adapter;

import android.content.Context;
import android.view.View;

import com.my.eternity.fetcher.MEFetcher;
import com.my.eternity.pojo.ArchiveResponse;
import com.my.eternity.pojo.Event;
import com.my.eternity.pojo.EventResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Event OnClickListener that fetches the origin Event or Archive and shows it as a single post.
 */
class EventClickListener implements View.OnClickListener {
    private final Event row;
    private final Context ctx;

    EventClickListener(Event row, Context ctx) {
        this.row = row;
        this.ctx = ctx;
    }

    @Override
    public void onClick(View v) {
        // Only these two exact type strings start a fetch. Any other origin type, null included,
        // makes the tap do nothing.
        if ("Event".equals(row.getEventOrigin().getOriginType())) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("EventID", row.getEventOrigin().getOriginID());
            MEFetcher.fetchData(ctx, "https://api.service.example/v1/event/", params, EventResponse.class,
                    new EventResponseCallback(this, ctx));
        }
        if ("Archive".equals(row.getEventOrigin().getOriginType())) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("ArchiveID", row.getEventOrigin().getOriginID());
            MEFetcher.fetchData(ctx, "https://api.service.example/v1/archive/", params, ArchiveResponse.class,
                    new ArchiveResponseCallback(this, ctx));
        }
    }
}
