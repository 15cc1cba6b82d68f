package com.tormevel.ringtones.for_android;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.IconPageIndicator;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends AppTestBase {

	@Test
	public void homePageShowsPagerIndicatorAndTitle() {
		MainActivity activity = startMain();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		IconPageIndicator indicator = (IconPageIndicator) activity.findViewById(R.id.iconIndicator);
		assertEquals(3, ((ViewGroup) indicator.getChildAt(0)).getChildCount());
		assertEquals(View.VISIBLE, title(activity).getVisibility());
		assertEquals(activity.getString(R.string.app_name), title(activity).getText().toString());
		System.out.println(homeNames(activity));
	}
}
