package com.my.eternity;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;

/** What the tests of profile pages, timelines and profile lists alone use: the shown fragments, the timeline's list. */
public abstract class PageTest extends AppTest {

	protected Fragment frag(String tag) {
		return a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The shown profile page's child fragment with that tag, once it shows. */
	protected Fragment tab(String tag) {
		Fragment p = frag("com.my.eternity.ProfilePage");
		Fragment f = p == null ? null : p.getChildFragmentManager().findFragmentByTag(tag);
		return f != null && f.isResumed() && f.getView() != null ? f : null;
	}

	/** The event list of the timeline's year page that shows. */
	protected ExpandableListView list() {
		View p = tab("TimeLine") == null ? null : page((ViewPager) tab("TimeLine").getView().findViewById(R.id.vpTimeLine));
		return p == null ? null : p.findViewById(R.id.lvEvents);
	}
}
