/*
 * Builds HtmlWebViewActivity three times: with a url and a title, with a url only, and with no
 * extras. It checks the title text, the URL that was loaded, and whether the activity finished.
 */
package com.lanravex.android.asdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notice page. */
@RunWith(RobolectricTestRunner.class)
public class HtmlWebViewActivityTest {

    @Test
    public void opensThePageWithItsTitleAndClosesWithoutUrl() throws Exception {
        String url = "http://notice.example:8080/android/asdoctor/noticeview.jsp?lang=en&id=7";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlWebViewActivity.class)
                .putExtra("url", url).putExtra("title", "Notice");
        HtmlWebViewActivity activity = Robolectric.buildActivity(HtmlWebViewActivity.class, intent).setup().get();
        assertEquals("Notice", ((TextView) activity.findViewById(R.id.topText)).getText().toString());
        // The WebView shadow records the last URL passed to it for loading.
        assertEquals(url, shadowOf(activity.webView).getLastLoadedUrl());

        // The same intent without the title still loads the same page.
        intent.removeExtra("title");
        HtmlWebViewActivity untitled = Robolectric.buildActivity(HtmlWebViewActivity.class, intent).setup().get();
        assertEquals(url, shadowOf(untitled.webView).getLastLoadedUrl());

        // An intent with no url extra: the activity finishes during setup instead of loading
        // anything.
        HtmlWebViewActivity none = Robolectric.buildActivity(HtmlWebViewActivity.class).setup().get();
        assertTrue(none.isFinishing());
    }
}
