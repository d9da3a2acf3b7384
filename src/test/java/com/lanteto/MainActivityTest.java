/*
 * Tests drive MainActivity under Robolectric, with a temporary folder standing in for external
 * storage. Each test lays out dated files in the status and saved folders, starts the activity
 * with or without storage access, and then acts on the two pager grids: clicking cells, checking
 * items, tapping visible texts and pressing back. The helpers share the controller field, which
 * each start call replaces, so start must run before grid, shown, tap or started. Results are read
 * from the grid items, the folder contents, toasts, started intents and the static toolbar.
 */
package com.lanteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's jobs as a user runs them from MainActivity, on files in the emulated external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Granted by start and passed to onRequestPermissionsResult in the order the activity requests
     * them.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Gives each test a fresh root, so files from one test never reach another test's grids.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private File statuses;
    private File saved;
    private ActivityController<MainActivity> controller;

    @Before
    public void pointStorage() {
        // The rule has already created the folder by now; the two subfolders are only named here,
        // and file() creates them on demand, so a test can leave one absent.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        statuses = new File(storage.getRoot(), "WhatsApp/Media/.Statuses");
        saved = new File(storage.getRoot(), "StorySaver-TechX");
    }

    /**
     * Returns the absolute path, which is the form the grids hold their items in. The modified
     * time is in milliseconds; tests order files by it, so 2000000 sorts before 1000000 in a
     * newest-first list.
     */
    private String file(File folder, String name, long modified) throws IOException {
        File file = new File(folder, name);
        folder.mkdirs();
        file.createNewFile();
        file.setLastModified(modified);
        return file.getAbsolutePath();
    }

    private MainActivity start(boolean granted) {
        // Granting before setup lets the activity's permission check pass, so it requests nothing
        // and its fragments can fill.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs posted work, such as fragment loading and toasts, before any assertion.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private GridView grid(int page) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // page 0 is the recent one and page 1 the saved one.
        Object fragment = controller.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        return page == 0 ? ((VideoFragment) fragment).gridView : ((SavedVideoFragment) fragment).gridView;
    }

    private List<String> items(GridView grid) {
        List<String> items = new ArrayList<>();
        // Read through the grid's adapter by position, so the list keeps the adapter's order.
        for (int i = 0; i < grid.getCount(); i++) {
            items.add((String) grid.getItemAtPosition(i));
        }
        return items;
    }

    /** Taps the shown text, in a bottom sheet or an action bar. */
    private void tap(String text) {
        shown(text).performClick();
        // Lets the click's follow-up work finish, such as copies, toasts and dismissing the sheet.
        ShadowLooper.idleMainLooper();
    }

    /** The shown view whose whole text is this, or null. */
    private TextView shown(String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches any text containing the given string, ignoring case, so the
        // exact equals check below keeps "Save" from matching a longer label.
        controller.get().getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (((TextView) view).getText().toString().equals(text)) {
                return (TextView) view;
            }
        }
        return null;
    }

    private void back(MainActivity activity) {
        // A full press, down then up, as a device sends it.
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    private Intent started() {
        // Each call takes the next intent off the queue, so a Share followed by a Preview yields
        // the chooser first and the view intent second.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void recentGridListsStatusVideosNewestFirst() throws IOException {
        String older = file(statuses, "a.mp4", 1000000);
        // Newest of the three but not a video, so it is left out. The expected order is b.3gp at
        // 2000000, then a.mp4 at 1000000.
        file(statuses, "c.txt", 3000000);
        String newer = file(statuses, "b.3gp", 2000000);
        start(true);
        assertEquals(Arrays.asList(newer, older), items(grid(0)));
    }

    @Test
    public void recentGridWithoutStatusesToastsAndStaysEmpty() throws IOException {
        start(true);
        assertEquals("No Recent Videos", ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid(0).getCount());
        controller.get().finish();
        // A folder holding only a non-video file still counts as having no recent videos.
        file(statuses, "c.txt", 1000000);
        start(true);
        assertEquals("No Recent Videos", ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid(0).getCount());
    }

    @Test
    public void recentSheetSavesSharesAndPreviews() throws IOException {
        String video = file(statuses, "a.mp4", 1000000);
        start(true);
        GridView grid = grid(0);
        // The grid sits directly inside the bottom sheet layout, which shows the action menu.
        BottomSheetLayout sheet = (BottomSheetLayout) grid.getParent();

        // Clicks position 0 without a cell view, which opens the sheet for that video.
        grid.performItemClick(null, 0, 0);
        tap("Save");
        assertTrue(new File(saved, "a.mp4").exists());
        assertEquals("Video Saved", ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isSheetShowing());

        assertSharesAndPreviews(grid, video);
    }

    /** Share sends the video through a chooser, Preview opens it for viewing, and the sheet goes. */
    private void assertSharesAndPreviews(GridView grid, String video) {
        grid.performItemClick(null, 0, 0);
        tap("Share");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse("file://" + video), send.getParcelableExtra(Intent.EXTRA_STREAM));

        grid.performItemClick(null, 0, 0);
        tap("Preview");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("file://" + video), view.getData());
        assertEquals("video/*", view.getType());
        assertFalse(((BottomSheetLayout) grid.getParent()).isSheetShowing());
    }

    @Test
    public void recentMultiSelectSavesEveryCheckedVideo() throws IOException {
        file(statuses, "a.mp4", 1000000);
        file(statuses, "b.mp4", 2000000);
        // Newest first, the grid holds c.3gp at 0, b.mp4 at 1 and a.mp4 at 2, so checking 0 and 2
        // selects c.3gp and a.mp4.
        file(statuses, "c.3gp", 3000000);
        start(true);
        GridView grid = grid(0);

        // Checking an item enters multi-select, which hides the shared toolbar and shows a count
        // title.
        grid.setItemChecked(0, true);
        assertEquals(View.GONE, MainActivity.toolbar.getVisibility());
        assertNotNull(shown("1 item selected"));
        grid.setItemChecked(2, true);
        assertNotNull(shown("2 items selected"));
        tap("Save");

        // Sorted because File.list returns names in no set order.
        assertEquals(Arrays.asList("a.mp4", "c.3gp"), Arrays.asList(saved.list()).stream().sorted().toList());
        assertEquals("Video Saved", ShadowToast.getTextOfLatestToast());
        // The media scanner shadow records every path the app asked it to scan.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(saved, "c.3gp").getAbsolutePath()));
        assertEquals(View.VISIBLE, MainActivity.toolbar.getVisibility());
        assertNull(shown("2 items selected"));

        // The next selection starts empty, and a copy that fails is not told as saved.
        for (File copy : saved.listFiles()) {
            copy.delete();
        }
        grid.setItemChecked(1, true);
        tap("Save");
        assertEquals(Arrays.asList("b.mp4"), Arrays.asList(saved.list()));
        // The grid is not reloaded, so position 0 still names c.3gp, and its copy now fails.
        new File(statuses, "c.3gp").delete();
        grid.setItemChecked(0, true);
        tap("Save");
        assertEquals("Video not saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedGridListsSavedVideosNewestFirst() throws IOException {
        String avi = file(saved, "a.avi", 1000000);
        // Excluded although newest. The expected order is c.mp4 at 3000000, d.3gp at 2000000, then
        // a.avi at 1000000.
        file(saved, "b.txt", 4000000);
        String mp4 = file(saved, "c.mp4", 3000000);
        String threeGp = file(saved, "d.3gp", 2000000);
        start(true);
        assertEquals(Arrays.asList(mp4, threeGp, avi), items(grid(1)));
    }

    @Test
    public void savedGridWithoutFolderStaysEmpty() {
        start(true);
        assertEquals(0, grid(1).getCount());
    }

    @Test
    public void savedSheetSharesAndPreviews() throws IOException {
        String video = file(saved, "a.avi", 1000000);
        start(true);
        GridView grid = grid(1);

        grid.performItemClick(null, 0, 0);
        // The saved page's sheet offers no Save item.
        assertNull(shown("Save"));
        assertSharesAndPreviews(grid, video);
    }

    @Test
    public void savedMultiSelectDeletesCheckedVideosAndRestarts() throws IOException {
        file(saved, "a.mp4", 1000000);
        String kept = file(saved, "b.mp4", 2000000);
        file(saved, "c.mp4", 3000000);
        MainActivity activity = start(true);
        GridView grid = grid(1);

        // Back ends a selection, and the next one starts empty.
        grid.setItemChecked(1, true);
        back(activity);
        grid.setItemChecked(0, true);
        grid.setItemChecked(2, true);
        assertNotNull(shown("2 items selected"));
        tap("Delete");

        assertEquals(Arrays.asList(new File(kept).getName()), Arrays.asList(saved.list()));
        // After deleting, the activity finishes and starts itself again, which the matching
        // component shows.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getIntent().getComponent(), started().getComponent());
    }

    @Test
    public void startAsksForStorageAndFillsOnceGranted() throws IOException {
        file(statuses, "a.mp4", 1000000);
        file(saved, "b.mp4", 1000000);
        MainActivity activity = start(false);
        // Any request that includes both storage permissions passes, whatever its order.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(STORAGE)));
        // Without access the fragments exist but hold no grid yet.
        assertNull(grid(0));
        assertNull(grid(1));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Delivered directly, as the system would after the user allows. The activity then
        // recreates, and grid() reads the new instance through the controller.
        activity.onRequestPermissionsResult(0, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals(1, grid(0).getCount());
        assertEquals(1, grid(1).getCount());
    }
}
