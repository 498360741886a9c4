/*
 * Drives the app's screens under Robolectric against StubServer, with one test for each path a
 * user takes: the start screen, the group list, a group's episodes with their read marks and
 * multi-select, and the player with its save action. Each test gets a new server on the stubs
 * directory and the preferences file the app keeps marks in; close stops that server afterwards.
 * The static helpers chain together: open clicks a row in MainActivity and builds MainActivity2
 * from the intent that click starts, group then waits for the list to fill, and row, marked and
 * color read drawn rows after idling the main looper.
 */
package lorrobex.zadk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.ActionBarContextView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * These are the two storage permissions the save action asks for when it lacks write access;
     * the permission test compares the request against them and answers in this same order.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    StubServer stub;
    SharedPreferences prefs;

    @Before
    public void serve() throws Exception {
        // StubServer also points the JVM's http proxy at itself, so the app's own URLs reach it; a
        // new one is made for each test because some tests stop or replace it.
        stub = new StubServer(new File("stubs"));
        // Tests seed keys such as group0_1 here before opening a group, and read them back
        // afterwards to see what the app wrote.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    @After
    public void close() {
        // Stops the server and clears the proxy properties, so the next test starts without them.
        stub.close();
    }

    /** Idles the main looper until done holds, for 10 s at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 20 ms sleep make the 10 s limit. The sleep lets work on other threads
        // move on, and idling runs what that work posted back to the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** The next activity that a started, once it has started one. */
    static Intent next(Activity a) throws InterruptedException {
        // Peeking leaves the intent in place while waiting; getNextStartedActivity then removes
        // it, so a second call waits for a later start.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    static void offline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app takes itself to be offline; tests use this to check the
        // connection toast and that nothing is started.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Taps the view of id, such as a menu item in the bar, once the screen is drawn. */
    static void tap(Activity a, int id) {
        // Idling first lets the layout and the options menu finish, so that findViewById can find
        // items in the bar.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(id).performClick();
    }

    /** MainActivity2 opened from row n of MainActivity, as a user opens it. */
    static MainActivity2 open(int n) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(n);
        // Building from the intent that the click started gives the same screen a user would
        // reach.
        return Robolectric.buildActivity(MainActivity2.class, next(main)).setup().get();
    }

    /** MainActivity2 of row n, once its list is filled. */
    static MainActivity2 group(int n) throws InterruptedException {
        MainActivity2 a = open(n);
        // The progress bar goes GONE once the list has arrived from the server, so that visibility
        // marks the list as filled.
        waitFor(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return a;
    }

    /** Row i as the list shows it. */
    static View row(MainActivity2 a, int i) {
        // Idling first lays out the adapter's latest changes, so the child reflects current marks
        // and colours.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) a.findViewById(R.id.list_main2)).getChildAt(i);
    }

    static boolean marked(MainActivity2 a, int i) {
        // A row counts as read when its image is VISIBLE.
        return row(a, i).findViewById(R.id.list2_img).getVisibility() == View.VISIBLE;
    }

    static int color(MainActivity2 a, int i) {
        // Casts the row background to ColorDrawable; tests compare its colour to tell checked rows
        // from plain ones.
        return ((ColorDrawable) row(a, i).findViewById(R.id.myrelative).getBackground()).getColor();
    }

    @Test
    public void startGoesOnToTheGroupList() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("lorrobex.zadk");
        // The manifest's launcher intent must name MainActivity0, so the app starts there.
        assertEquals(MainActivity0.class.getName(), name(launch));
        MainActivity0 start = Robolectric.buildActivity(MainActivity0.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), name(next(start)));
        assertTrue(start.isFinishing());

        // With the server stopped, the ad request gets no answer, and the start screen must still
        // move on and finish.
        stub.server.stop(0);
        MainActivity0 unanswered = Robolectric.buildActivity(MainActivity0.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), name(next(unanswered)));
        assertTrue(unanswered.isFinishing());
    }

    @Test
    public void startShowsThePopupThenTheGroupList() throws Exception {
        File popup = new File("target/popup");
        popup.mkdirs();
        // This ads.txt holds a URL, so the ad service answers with a page to open.
        Files.writeString(new File(popup, "ads.txt").toPath(), "http://ads.example/popup.html");
        // Close the old server before making the new one: close clears the proxy properties, so
        // closing it afterwards would undo the new server's settings.
        stub.close();
        stub = new StubServer(popup);
        ActivityController<MainActivity0> start = Robolectric.buildActivity(MainActivity0.class).setup();
        Intent tab = next(start.get());
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://ads.example/popup.html", tab.getDataString());
        assertFalse(start.get().isFinishing());
        // While the ad page is open the start screen stays; pausing and resuming it, as when the
        // user comes back from the browser, moves it on to the group list.
        start.pause().resume();
        assertEquals(MainActivity.class.getName(), name(next(start.get())));
        assertTrue(start.get().isFinishing());
    }

    @Test
    public void startOfflineOpensTheGroupListAtOnce() {
        offline();
        MainActivity0 start = Robolectric.buildActivity(MainActivity0.class).setup().get();
        // No wait is needed here: when offline, the next screen has already been started by the
        // end of setup.
        assertEquals(MainActivity.class.getName(), name(shadowOf(start).getNextStartedActivity()));
        assertTrue(start.isFinishing());
    }

    @Test
    public void groupListOpensAGroupOnline() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getSupportActionBar().isShowing());
        ListView list = main.findViewById(R.id.list);
        // 13 rows of 50 episodes cover 622, so the last row spans 601 to 622.
        assertEquals(13, list.getCount());
        assertEquals("الحلقات ( 1 - 50 )", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("الحلقات ( 601 - 622 )", ((TextView) list.getAdapter().getView(12, null, list)).getText().toString());

        shadowOf(list).performItemClick(12);
        // Clicking position 12 requests p=13, one more than the position, while Mine.group keeps
        // the position itself as text.
        assertEquals("http://s2.streams.example/zadk/list.php?p=13", Mine.url);
        assertEquals("12", Mine.group);
        assertEquals(MainActivity2.class.getName(), name(next(main)));

        offline();
        shadowOf(list).performItemClick(0);
        // Offline, the click shows the connection toast and starts nothing.
        assertEquals("تأكد من إتصالك للإنترنت", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void adsItemOpensTheAdsPageOnline() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, R.id.myad);
        Intent tab = next(main);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://ads.example/e3lan.html", tab.getDataString());

        offline();
        tap(main, R.id.myad);
        assertEquals("تأكد من إتصالك للإنترنت", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void groupListsItsEpisodesWithTheReadMark() throws Exception {
        // The key group0_1 stands for row 1 of group 0, so only the second row should show the
        // mark.
        prefs.edit().putString("group0_1", "read").commit();
        MainActivity2 a = group(0);
        // For p=1 the server returns the catalogue entries with ids 1 to 50, and the stubs hold
        // three of them.
        assertEquals(3, ((ListView) a.findViewById(R.id.list_main2)).getCount());
        assertEquals("1 - بداية الطريق", ((TextView) row(a, 0).findViewById(R.id.list2_txt)).getText().toString());
        assertFalse(marked(a, 0));
        assertTrue(marked(a, 1));
        assertFalse(marked(a, 2));
    }

    @Test
    public void unreachableListServerAsksToTryAgain() throws Exception {
        // With the list server stopped the fetch fails; the screen shows the retry toast and keeps
        // its progress bar visible.
        stub.server.stop(0);
        MainActivity2 a = open(0);
        waitFor(() -> "حاول مره أخرى".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void checkedRowsAreMarkedUnread() throws Exception {
        prefs.edit().putString("group0_0", "read").putString("group0_1", "read").commit();
        MainActivity2 a = group(0);
        ListView list = a.findViewById(R.id.list_main2);
        // Checking items starts the contextual action mode: its title counts the checked rows, and
        // checked rows take the highlight colour.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        assertEquals(0xff00ddff, color(a, 1));
        ActionBarContextView mode = a.findViewById(android.support.v7.appcompat.R.id.action_context_bar);
        assertEquals("إخترت 2", mode.getTitle().toString());

        // The mode's action writes unread for each checked row, removes their marks, clears the
        // selection and puts back the plain colour.
        tap(a, R.id.myread);
        assertFalse(marked(a, 0));
        assertFalse(marked(a, 1));
        assertEquals("unread", prefs.getString("group0_0", null));
        assertEquals("unread", prefs.getString("group0_1", null));
        assertEquals(0, list.getCheckedItemCount());
        assertEquals(0xfffafafa, color(a, 1));

        list.setItemChecked(2, true);
        assertEquals(0xff00ddff, color(a, 2));
        // Closing the mode without taking the action also clears the highlight.
        tap(a, android.support.v7.appcompat.R.id.action_mode_close_button);
        assertEquals(0xfffafafa, color(a, 2));
    }

    @Test
    public void tappedRowIsMarkedReadAndPlayed() throws Exception {
        MainActivity2 a = group(0);
        // The click saves read under group0_1 and starts the player with that row's video.
        shadowOf((ListView) a.findViewById(R.id.list_main2)).performItemClick(1);
        assertTrue(marked(a, 1));
        MainActivity3 player = Robolectric.buildActivity(MainActivity3.class, next(a)).setup().get();
        assertEquals("read", prefs.getString("group0_1", null));
        VideoView video = player.findViewById(R.id.vid);
        assertEquals("http://s2.streams.example/zadk/2.mp4", shadowOf(video).getVideoPath());
        assertEquals(View.VISIBLE, player.findViewById(R.id.progressBar2).getVisibility());
        player.mediaController.setMediaPlayer(video); // as VideoView does, which Robolectric's shadow leaves out
        // The progress bar stays up until the video is prepared; calling the prepared listener
        // directly hides it.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.progressBar2).getVisibility());
    }

    @Test
    @Config(sdk = 28)
    public void saveDownloadsTheEpisodeWithPermission() throws Exception {
        MainActivity2 a = group(0);
        shadowOf((ListView) a.findViewById(R.id.list_main2)).performItemClick(2);
        MainActivity3 player = Robolectric.buildActivity(MainActivity3.class, next(a)).setup().get();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) player.getSystemService(Context.DOWNLOAD_SERVICE));

        // With the permission granted, save queues one download titled with the row's title. The
        // file name turns the slash into an underscore, so 3 - سؤال/جواب is saved as 3 -
        // سؤال_جواب.mp3 under Zadk.
        shadowOf(player.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(player, R.id.action_save);
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("3 - سؤال/جواب", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Zadk/3 - سؤال_جواب.mp3"));

        // Once the permission is denied, save asks for both storage permissions, and a denied
        // answer shows the download error toast. The request count stays at 1, so nothing more was
        // queued.
        shadowOf(player.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(player, R.id.action_save);
        assertArrayEquals(STORAGE, shadowOf(player).getLastRequestedPermission().requestedPermissions);
        player.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("خطأ في تنزيل الملف", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads.getRequestCount());
    }
}
