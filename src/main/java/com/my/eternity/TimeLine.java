/*
 * Shows a profile's timeline as one ViewPager page per year, with arrow images stepping one page
 * back or forward and a TitlePageIndicator bound to the pager. The profile, event, requested year
 * and refresh flag come from the fragment arguments in onCreate, or from setParameters when the
 * fragment is reused, and both paths lead to getEventYears. That method posts the auth token and
 * profile id through Volley, fills a new YearPagerAdapter with the returned years and moves to the
 * requested one. Only the first onCreateView starts a fetch; later view recreations reattach the
 * existing adapter, tracked by showedFirst, which onPause sets to false.
 */
package com.my.eternity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.my.eternity.adapter.YearPagerAdapter;
import com.my.eternity.pojo.Event;
import com.my.eternity.pojo.Profile;
import com.my.eternity.pojo.Year;
import com.my.eternity.pojo.YearsResponse;
import com.my.eternity.util.Utils;
import com.my.eternity.view.MEFragment;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TimeLine extends MEFragment {

    public static final String TAG = "TimeLine";

    private Profile profile;
    private String mProfileID = "";
    /**
     * True only until the first onCreateView has created the adapter and started the year fetch.
     */
    private boolean showedFirst = true;
    private ProgressDialog progressDialog;
    private ViewPager vpTimeLine;
    private ImageView ivPrev, ivNext;
    private YearsResponse yearsResponse;
    private YearPagerAdapter yearsViewPagerAdapter;

    private boolean refreshTimeLine = false;

    public static TimeLine newInstance(Bundle args) {
        TimeLine result = new TimeLine();
        result.setArguments(args);
        return result;
    }

    /**
     * Year to open, as text; null or empty means open on the last page.
     */
    private String mCurrentYear;
    private Event mEvent;

    public TimeLine() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; the profile read here feeds the action bar title and the
        // ProfileID sent by getEventYears.
        if (getArguments() != null) {
            profile = (Profile) getArguments().getSerializable("Profile");
            mEvent = (Event) getArguments().getSerializable("Event");
            mCurrentYear = getArguments().getString("CurrentYear");
            refreshTimeLine = getArguments().getBoolean("RefreshTimeLine");
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.timeline, container, false);

        // A non-empty USERTOKEN counts as signed in, so the title comes from the profile through
        // Home; otherwise the Offline title is used.
        if (!MyApplication.sp.getString("USERTOKEN", "").equals("")) {
            Home.setActionbarTitle(profile.getProfileFullName(), profile.getLinkID(), profile.getProfileSponsor());
        } else {
            Offline.setActionbarTitle(getText(R.string.timeline).toString());
        }
        
        ProfilePage.setTimeLineButtonActive();

        vpTimeLine = (ViewPager) v.findViewById(R.id.vpTimeLine);

        ivPrev = (ImageView) v.findViewById(R.id.ivPrev);
        ivNext = (ImageView) v.findViewById(R.id.ivNext);
        // Arrows move one page either way; ViewPager clamps the index, so pressing previous on the
        // first page stays there.
        ivPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vpTimeLine.setCurrentItem(vpTimeLine.getCurrentItem()-1);
            }
        });
        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vpTimeLine.setCurrentItem(vpTimeLine.getCurrentItem()+1);
            }
        });

        // On a recreated view the adapter filled earlier is reattached, so the years are not
        // requested again.
        if (!showedFirst) {
            vpTimeLine.setAdapter(yearsViewPagerAdapter);
        } else {
            yearsViewPagerAdapter = new YearPagerAdapter(getChildFragmentManager());
            vpTimeLine.setAdapter(yearsViewPagerAdapter);
            getEventYears();
            showedFirst = false;
        }

        TitlePageIndicator mIndicator = (TitlePageIndicator) v.findViewById(R.id.indicator);
        // The indicator is bound after the pager has its adapter so it can read the page titles.
        mIndicator.setViewPager(vpTimeLine);
        mIndicator.setFooterColor(getActivity().getResources().getColor(R.color.tabstrip));
        mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
        mIndicator.setFooterLineHeight(0.0f);
        mIndicator.setTextColor(getActivity().getResources().getColor(R.color.white));
        mIndicator.setSelectedColor(getActivity().getResources().getColor(R.color.white));
        mIndicator.setSelectedBold(true);

        return v;
    }

    @Override
    public void setParameters(Bundle bundle) {
        // A null bundle leaves everything unchanged.
        if (bundle != null) {
            // Records the previous profile's id before the new profile replaces it.
            mProfileID = profile.getProfileID();

            profile = (Profile) bundle.getSerializable("Profile");
            mEvent = (Event) bundle.getSerializable("Event");
            mCurrentYear = bundle.getString("CurrentYear");
            refreshTimeLine = bundle.getBoolean("RefreshTimeLine");

            if (!MyApplication.sp.getString("USERTOKEN", "").equals("")) {
                Home.setActionbarTitle(profile.getProfileFullName(), profile.getLinkID(), profile.getProfileSponsor());
            } else {
                Offline.setActionbarTitle(getText(R.string.timeline).toString());
            }

            // A fresh empty adapter clears the old profile's years from view until the new request
            // returns.
            yearsViewPagerAdapter = new YearPagerAdapter(getChildFragmentManager());
            vpTimeLine.setAdapter(yearsViewPagerAdapter);

            getEventYears();
        }
    }

    private void getEventYears() {
        String url = "https://api.remembrance-app.example/v1/event/years/";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response can arrive after the fragment has left its activity; in
                        // that case it is ignored.
                        if (getActivity() == null) // the screen is gone
                            return;

                        Gson gson = new Gson();
                        try {
                            yearsResponse = gson.fromJson(response, YearsResponse.class);
                            // A success value other than 1 is shown as an API error instead of
                            // building pages.
                            if (yearsResponse.getSuccess() == 1) {
                                int pos = 0;
                                List<Year> years = yearsResponse.getData().getYears();
                                // A new adapter is made on every successful response, replacing
                                // any adapter set before.
                                yearsViewPagerAdapter = new YearPagerAdapter(getChildFragmentManager());
                                vpTimeLine.setAdapter(yearsViewPagerAdapter);
                                if (yearsResponse.getFound() != 0) {
                                    // Each year is given the profile before being added, and pos
                                    // ends equal to the number of years.
                                    for (Year year : years) {
                                        year.setProfile(profile);
                                        yearsViewPagerAdapter.add(year);
                                        pos++;
                                    }
                                    Log.d(TAG, "pos: " + pos);
                                    Log.d(TAG, "mCurrentYear: " + mCurrentYear);

                                    if (mCurrentYear == null || mCurrentYear.equals("")) {
                                        // pos is one past the last index; ViewPager clamps it to
                                        // the last page, so 3 years give pos 3 and open page 2.
                                        vpTimeLine.setCurrentItem(pos, false);
                                    } else {
                                        // The last year matching mCurrentYear wins, and no match
                                        // leaves page 0. E.g. years 1950, 1960, 1970 with "1960"
                                        // open page 1. A non-numeric mCurrentYear makes
                                        // Integer.valueOf throw NumberFormatException, caught
                                        // below.
                                        int position = 0;
                                        for (Year year : years) {
                                            if (year.getYear() == Integer.valueOf(mCurrentYear)){
                                                position = years.indexOf(year);
                                            }
                                        }
                                        Log.d(TAG, "position: " + position);
                                        vpTimeLine.setCurrentItem(position, false);
                                    }
                                } else { // No years found: start with the birth year
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                    Calendar c = Calendar.getInstance();

                                    try {
                                        Date date = sdf.parse(profile.getProfileBirthDate());
                                        c.setTime(date);
                                        int year = c.get(Calendar.YEAR);
                                        Year initYear = new Year();
                                        initYear.setYear(year);
                                        initYear.setProfile(profile);
                                        yearsViewPagerAdapter.add(initYear);
                                    } catch (ParseException e1) {
                                    }
                                }
                                yearsViewPagerAdapter.notifyDataSetChanged();
                            } else {
                                Utils.showApiError(getActivity(), yearsResponse.getError());
                            }

                        } catch (JsonSyntaxException e) {
                            // Both malformed JSON and a non-numeric requested year end in the same
                            // API error toast.
                            Toast.makeText(getActivity(), R.string.api_error, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        } catch (NumberFormatException e) {
                            Toast.makeText(getActivity(), R.string.api_error, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures show a connection toast, unless the fragment is
                        // no longer attached.
                        if (getActivity() == null)
                            return;
                        Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String lang = MyApplication.sp.getString("USERLANG", "en");
                headers.put("X-ME-Client-Lang", lang);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("AuthToken", MyApplication.sp.getString("USERTOKEN", ""));
                params.put("ProfileID", profile.getProfileID());
                return params;
            }
        };

        // add the request object to the queue to be executed
        MyApplication.getInstance().addToRequestQueue(postRequest, "ME_CANCEL_HTTP_REQUEST");
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
        t.setScreenName("TimeLine Main Page");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
        showedFirst = false;
    }
}
