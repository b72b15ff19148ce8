/*
 * Shows and edits the signed-in account: email, an optional new password, the interface language
 * and a push-notification toggle, plus a list of the user's profiles that can be deleted. Every
 * confirmation goes through Utils.showPopup with this fragment as the IDialogDataPass listener and
 * a request code, and onPostiveAnswer switches on that code to log out, restart Home after an
 * update, or delete the profile whose index deleteProfileAtIndex stored. Account state lives in
 * MyApplication.sp under EMAIL, USERTOKEN and USERLANG; a successful update rewrites those keys
 * and logout clears every key before restarting MainActivity.
 */
package com.my.eternity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.my.eternity.adapter.MESpinnerAdapter;
import com.my.eternity.adapter.ProfileDeleteAdapter;
import com.my.eternity.fetcher.MEFetcher;
import com.my.eternity.fetcher.MEFetcherCallback;
import com.my.eternity.fetcher.ProfileFetcher;
import com.my.eternity.pojo.Account;
import com.my.eternity.pojo.AccountResponse;
import com.my.eternity.pojo.Info;
import com.my.eternity.pojo.Profile;
import com.my.eternity.pojo.Response;
import com.my.eternity.util.PopupFragment;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEButton;
import com.my.eternity.view.MEEditText;
import com.my.eternity.view.MEFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Settings extends MEFragment implements PopupFragment.IDialogDataPass {

    public static final String TAG = "MESettings";

    private MEEditText etEmail, etPassword;
    private MEButton btnUpdateAccount, btnLogout;
    private ToggleButton chkPushNotification;
    private Spinner spLanguage;
    private MESpinnerAdapter languageSpinnerAdapter;
    protected ListView lvProfile;
    /**
     * Backing list shared with aProfileDelete; onPostiveAnswer indexes it with profileToDelete, so
     * its order has to match the list view's row positions.
     */
    private ArrayList<Profile> profiles;

    /**
     * Request codes are sent both as the popup's pickerId and as the code handed back to
     * onPostiveAnswer; POPUP_DIALOG_CONFIRMATION has no case there, so confirming that popup does
     * nothing.
     */
    private static final int POPUP_DIALOG_LOGOUT = 1;
    private static final int POPUP_DIALOG_SETTING = 2;
    private static final int POPUP_DIALOG_DELETE_PROFILE = 3;
    private static final int POPUP_DIALOG_CONFIRMATION = 4;

    private ProfileDeleteAdapter aProfileDelete;

    public static Settings newInstance(Bundle args) {
        Settings result = new Settings();
        result.setArguments(args);
        return result;
    }

    public Settings() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.settings, container, false);
        etEmail = (MEEditText) v.findViewById(R.id.etEmail);
        etPassword = (MEEditText) v.findViewById(R.id.etPassword);
        btnUpdateAccount = (MEButton) v.findViewById(R.id.btnUpdateAccount);
        chkPushNotification = (ToggleButton) v.findViewById(R.id.chkPushNotification);
        btnLogout = (MEButton) v.findViewById(R.id.btnLogout);
        spLanguage = (Spinner) v.findViewById(R.id.spLanguage);
        lvProfile = (ListView) v.findViewById(R.id.lvProfiles);

        Home.setActionbarTitle(getText(R.string.settings).toString(), "", 0);

        // Prefills the stored email, or an empty field when none is saved.
        etEmail.setText(MyApplication.sp.getString("EMAIL", ""));
        Home.btnCancel.setVisibility(View.INVISIBLE);

        // Load language combo
        languageSpinnerAdapter = new MESpinnerAdapter(getActivity(), R.layout.spinner_item_text, Utils.getLanguages(getActivity()));
        spLanguage.setAdapter(languageSpinnerAdapter);

        // Checks every entry and keeps the last one whose value equals the saved USERLANG (default
        // "en"); with no match, index 0 stays selected. E.g. entries en, de, fr with USERLANG "fr"
        // select index 2.
        int count = languageSpinnerAdapter.getCount();
        int langPosition = 0;
        for (int i = 0; i < count; i++) {
            // Select the entry matching the saved user language
            if (languageSpinnerAdapter.getItem(i).getValue().equals(MyApplication.sp.getString("USERLANG", "en"))) {
                langPosition = i;
            }
        }
        spLanguage.setSelection(langPosition);

        btnUpdateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAccount();
            }
        });

        // The toggle only shows a toast for its new state; nothing is stored or sent here.
        chkPushNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkPushNotification.isChecked()) {
                    Toast.makeText(getActivity(), R.string.switch_on, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), R.string.switch_off, Toast.LENGTH_LONG).show();
                }
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is only asked for here; it runs when the positive answer reaches
                // onPostiveAnswer with POPUP_DIALOG_LOGOUT.
                Bundle b = new Bundle();
                b.putString("text", getActivity().getString(R.string.are_you_sure));
                b.putString("ok", getActivity().getString(R.string.ok));
                b.putString("cancel", getActivity().getString(R.string.cancel));
                b.putInt("pickerId", POPUP_DIALOG_LOGOUT);
                Utils.showPopup(getActivity(), b, Settings.this, POPUP_DIALOG_LOGOUT);
            }
        });

        // A new empty list and adapter are built on every view creation, and the adapter receives
        // this fragment as well as the list.
        profiles =  new ArrayList<Profile>();
        aProfileDelete = new ProfileDeleteAdapter(getActivity(), profiles, false, this);
        getProfiles();
        return v;
    }

    /**
     * Loads the user's profiles asynchronously; the adapter is attached to the list view only once
     * data arrives, and results are appended to whatever profiles already holds rather than
     * replacing it.
     */
    private void getProfiles() {
        ProfileFetcher.getMyProfiles(getActivity(), new MEFetcherCallback<List<Profile>>() {
            @Override
            public void OnResponse(List<Profile> dataProfiles) {
                profiles.addAll(dataProfiles);
                lvProfile.setAdapter(aProfileDelete);
                aProfileDelete.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setParameters(Bundle bundle) {        
    }

    /**
     * Sends an analytics screen view named after this class each time the screen resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
        t.setScreenName(this.getClass().getSimpleName());
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Collects every validation error into one newline-separated message instead of stopping at
     * the first. The email must be non-empty and match Android's email pattern; the password may
     * be left empty, but if given needs at least 4 characters, so "abc" fails and "abcd" passes.
     */
    private void updateAccount() {
        String crashText = "";
        if (etEmail.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(etEmail.getText()).matches()) {
            crashText += getString(R.string.error_email) + "\n";
        }
        if (!(etPassword.getText().length() == 0)) {
            if (etPassword.getText().length() < 4) {
                crashText += getString(R.string.error_password) + "\n";
            }
        }

        // Any error shows a plain popup with no listener, and nothing is sent to the server.
        if (crashText.length() > 0) {
            Bundle b = new Bundle();
            b.putString("text", crashText);
            b.putString("ok", getString(R.string.ok));
            Utils.showPopup(getActivity(), b);
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("AccountEmail", etEmail.getText().toString());
            // An empty password field is still sent, as an empty string.
            params.put("AccountPassword", etPassword.getText().toString());

            MEFetcher.fetchData(getActivity(), "https://api.remembrance-app.example/v1/account/update/", params, AccountResponse.class, new MEFetcherCallback<AccountResponse>() {
                @Override
                public void OnResponse(AccountResponse response) {
                    // Stores the email and token the server returns, which can differ from what
                    // was typed, and the selected language; the locale is applied to this
                    // fragment's resources before the preferences are committed.
                    Account account = response.getData();
                    SharedPreferences.Editor et = MyApplication.sp.edit();
                    et.putString("EMAIL", account.getAccountEmail());
                    et.putString("USERTOKEN", account.getAuthToken());
                    et.putString("USERLANG", ((Info) spLanguage.getSelectedItem()).getValue());
                    setLocale(((Info) spLanguage.getSelectedItem()).getValue());
                    et.commit();

                    Bundle b = new Bundle();
                    b.putString("text", getString(R.string.account_successfully_updated));
                    b.putString("ok", getString(R.string.ok));
                    // POPUP_DIALOG_SETTING makes the positive answer restart Home as a new task
                    // with the back stack cleared.
                    b.putInt("pickerId", POPUP_DIALOG_SETTING);
                    Utils.showPopup(getActivity(), b, Settings.this, POPUP_DIALOG_SETTING);
                }
            });
        }
    }

    /**
     * Calls the logout endpoint with no parameters; only when it responds are all preferences
     * cleared, including USERTOKEN, which TimeLine checks to tell signed-in from offline, and
     * MainActivity started as a new task on an emptied back stack.
     */
    private void logOut() {
        MEFetcher.fetchData(getActivity(), "https://api.remembrance-app.example/v1/account/logout/", AccountResponse.class, new MEFetcherCallback<AccountResponse>() {
            @Override
            public void OnResponse(AccountResponse data) {
                SharedPreferences.Editor et = MyApplication.sp.edit();
                et.clear();
                et.commit();

                Intent i = new Intent();
                i.setClass(getActivity(), MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });
    }

    @Override
    public void onPostiveAnswer(int requestCode) {
        switch (requestCode) {
            case POPUP_DIALOG_LOGOUT:
                logOut();
                break;
            case POPUP_DIALOG_SETTING:
                Intent i = new Intent();
                i.setClass(getActivity(), Home.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                break;
            // Uses the index saved by deleteProfileAtIndex before its popup was shown.
            case POPUP_DIALOG_DELETE_PROFILE:
                deleteProfile(profiles.get(profileToDelete));
                break;
        }
    }

    /**
     * Cancelling any popup does nothing, and profileToDelete keeps its last value.
     */
    @Override
    public void onNegativeAnswer(int requestCode) {
    }

    /**
     * Builds a Locale from the language code alone, e.g. "de", and pushes it into the app's
     * Resources configuration so later resource lookups use that language.
     */
    private void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Sends only the ProfileID; on a response it shows the confirmation-email popup and leaves the
     * local profiles list as it is.
     */
    public void deleteProfile(Profile p) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ProfileID", p.getProfileID());

        MEFetcher.fetchData(getActivity(), "https://api.remembrance-app.example/v1/profile/delete/", params, null, new MEFetcherCallback<Response>() {
            @Override
            public void OnResponse(Response data) {
                Bundle b = new Bundle();
                b.putString("text", getString(R.string.confirmation_email_sent));
                b.putString("ok", getString(R.string.ok));
                b.putInt("pickerId", POPUP_DIALOG_CONFIRMATION);
                Utils.showPopup(getActivity(), b, Settings.this, POPUP_DIALOG_CONFIRMATION);
            }
        });
    }

    /**
     * Holds -1 until a row is picked; it is set before the popup opens so the positive answer can
     * find the profile.
     */
    private int profileToDelete = -1;
    /**
     * position is an index into profiles; the actual delete waits for the user to confirm in the
     * popup.
     */
    public void deleteProfileAtIndex(final int position) {
        Bundle b = new Bundle();
        b.putString("text", getActivity().getString(R.string.are_you_sure));
        b.putString("ok", getActivity().getString(R.string.ok));
        b.putString("cancel", getActivity().getString(R.string.cancel));
        b.putInt("pickerId", POPUP_DIALOG_DELETE_PROFILE);
        profileToDelete = position;
        Utils.showPopup(getActivity(), b, Settings.this, POPUP_DIALOG_DELETE_PROFILE);
    }
}
