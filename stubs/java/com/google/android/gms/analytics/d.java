// Plain stand-in for the Google Analytics SDK (GoogleAnalytics under its obfuscated name), not the real library.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class d {
    private static d instance;
    private final Context context;

    private d(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized d a(Context context) {
        if (instance == null) {
            instance = new d(context);
        }
        return instance;
    }

    /** A new tracker configured by the XML resource: its string "ga_trackingId" names it. */
    public k a(int xmlRes) {
        String trackingId = context.getResources().getResourceEntryName(xmlRes);
        try (XmlResourceParser parser = context.getResources().getXml(xmlRes)) {
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText().trim();
                    break;
                }
            }
        } catch (Exception e) {
            android.util.Log.w("Analytics", "tracker config " + trackingId + ": " + e);
        }
        return new k(trackingId);
    }
}
