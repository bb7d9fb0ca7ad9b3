package com.lanravex.android.asdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: the notice page. */
@RunWith(RobolectricTestRunner.class)
public class HtmlWebViewActivityTest {

    @Test
    public void opensThePageWithItsTitleAndClosesWithoutUrl() throws Exception {
        Stubs.web();
        String url = "http://notice.example:8080/android/asdoctor/noticeview.jsp?lang=en&id=7";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlWebViewActivity.class)
                .putExtra("url", url).putExtra("title", "Notice");
        HtmlWebViewActivity activity = Robolectric.buildActivity(HtmlWebViewActivity.class, intent).setup().get();
        assertEquals("Notice", ((TextView) activity.findViewById(R.id.topText)).getText().toString());
        assertEquals(url, shadowOf(activity.webView).getLastLoadedUrl());
        try (InputStream page = new URL(url).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("<p>Server maintenance on <b>Saturday</b> 02:00-04:00</p>"));
            assertTrue(html, !html.contains("red pen"));
        }

        HtmlWebViewActivity none = Robolectric.buildActivity(HtmlWebViewActivity.class).setup().get();
        assertTrue(none.isFinishing());
    }
}
