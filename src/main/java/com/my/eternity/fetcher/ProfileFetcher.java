/*
 * Requests the profile list, parses it as an AccountResponse and passes the account's profiles to
 * the caller. Failures are handled inside MEFetcher and never reach the callback.
 */
package com.my.eternity.fetcher;

import android.content.Context;

import com.my.eternity.pojo.Account;
import com.my.eternity.pojo.AccountResponse;
import com.my.eternity.pojo.Profile;

import java.util.List;

public class ProfileFetcher {

	public static void getMyProfiles(Context ctx,final MEFetcherCallback<List<Profile>> callback) {

		MEFetcher.fetchData(ctx,"https://api.app.example/v1/profile/list/",AccountResponse.class,new MEFetcherCallback<AccountResponse>() {
			
			@Override
			public void OnResponse(AccountResponse data) {
				// Runs only after a success response, since MEFetcher calls this only when success
				// is 1.
				if(callback!=null){
					Account a=data.getData();
					callback.OnResponse(a.getProfiles());
				}
				
			}
		});
	}

}
