/*
 * Receives a fetched event and passes its data to the profile page fragment, which shows it as one
 * post.
 */
package com.my.eternity.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.my.eternity.ProfilePage;
import com.my.eternity.fetcher.MEFetcherCallback;
import com.my.eternity.pojo.Event;
import com.my.eternity.pojo.EventResponse;

/**
 * Fetcher Callback for OnePost.
 */
class EventResponseCallback implements MEFetcherCallback<EventResponse> {
    final EventClickListener listener;
    private final Context ctx;

    EventResponseCallback(EventClickListener listener, Context ctx) {
        this.listener = listener;
        this.ctx = ctx;
    }

    @Override
    public void OnResponse(EventResponse response) {
        Event row = response.getData();
        // The context must be a FragmentActivity whose fragment manager holds the ProfilePage
        // under this exact tag, because both the cast and the tag lookup depend on it.
        ProfilePage fragment = (ProfilePage) ((FragmentActivity) ctx).getSupportFragmentManager()
                .findFragmentByTag("com.my.eternity.ProfilePage");
        fragment.showOnePostForEvent(row);
    }
}
