package com.solvivio.wiki;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the device's launcher, with Robolectric as the host: starts MainActivity with the
 * launcher intent, or with a VIEW intent for the URL in the system property "url", and prints the
 * URL that its WebView loaded. Run: mvn -q test -Dtest=Launcher [-Durl=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println(shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
