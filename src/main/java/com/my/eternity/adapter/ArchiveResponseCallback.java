/*
 * Receives a fetched archive and passes its data to the profile page fragment, which shows it as
 * one post.
 */
package com.my.eternity.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.my.eternity.ProfilePage;
import com.my.eternity.fetcher.MEFetcherCallback;
import com.my.eternity.pojo.Archive;
import com.my.eternity.pojo.ArchiveResponse;

/**
 * Fetcher Callback for Archive.
 */
class ArchiveResponseCallback implements MEFetcherCallback<ArchiveResponse> {
    final EventClickListener listener;
    private final Context ctx;

    ArchiveResponseCallback(EventClickListener listener, Context ctx) {
        this.listener = listener;
        this.ctx = ctx;
    }

    @Override
    public void OnResponse(ArchiveResponse response) {
        Archive row = response.getData();
        // Like the event callback, this needs a FragmentActivity context with the ProfilePage
        // added under this exact tag.
        ProfilePage fragment = (ProfilePage) ((FragmentActivity) ctx).getSupportFragmentManager()
                .findFragmentByTag("com.my.eternity.ProfilePage");
        fragment.showOnePostForArchive(row);
    }
}
