package com.lorvenia.crazysight.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Picture sizes are asked for with the suffix that the rule lists for the picture's host. */
@RunWith(RobolectricTestRunner.class)
public class ImgUrlByRuleTest {

	@Test
	public void theHostsRulePicksTheSuffix() {
		Context context = RuntimeEnvironment.getApplication();
		ProfileConstant.getInstance(context).setImgRule("{\"img.example\":[\"!70x70.jpg\",\"!160x160.jpg\"],\"other.example\":[\"@1\"]}");
		assertEquals("http://img.example:8080/a.jpg!160x160.jpg", ImgUrlByRule.getImgUrl(context, "http://img.example:8080/a.jpg", 1));
		assertEquals("http://other.example/b.jpg@1", ImgUrlByRule.getImgUrl(context, "http://other.example/b.jpg", 0));
		// Past the end of a host's list, the picture is asked for as it is.
		assertEquals("http://img.example/a.jpg", ImgUrlByRule.getImgUrl(context, "http://img.example/a.jpg", 5));
		// A host that the rule doesn't list gets its picture as it is.
		assertEquals("http://new.example/c.jpg", ImgUrlByRule.getImgUrl(context, "http://new.example/c.jpg", 0));
		// A path that is no URL gives nothing to load.
		assertEquals("", ImgUrlByRule.getImgUrl(context, "a.jpg", 0));
	}
}
