/*
 * Static fields carry the lists, the preferences and the chosen addresses between the screens and
 * adapters, which read and write them directly.
 */
package lorrobex.zadk;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class Mine {

    static ArrayList<String> titles;
    static ArrayList<String> groups;
    static ArrayList<String> urls;
    static ArrayList<String> reading;
    static ArrayList<Boolean> selected;
    static SharedPreferences sharedpreferences;
    static boolean local;
    static String stream_url, stream_title, url,group;
}
