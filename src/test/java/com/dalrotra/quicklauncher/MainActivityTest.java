/*
 * Drives MainActivity along a user's paths: first-run setup, search, launching apps, both menus,
 * the how-to screen, edit mode, dragging favourites and the home list. Each test starts from the
 * three launchable apps installed in installApps, and most sync after launching so the app table
 * has rows. Favourites set with Host.favourite appear only after a new launch. Typing starts
 * background work, so type waits for those tasks and drains the main looper before the grid is
 * read. Analytics and ad calls are checked through the log lines written by the Tracker and AdView
 * classes.
 */
package com.dalrotra.quicklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void installApps() {
        Host.install("com.example.calculator", "Calculator", true);
        Host.install("com.example.camera", "Camera", true);
        Host.install("com.example.podcast", "Podcast", true);
    }

    private static MainActivity launchSynced() {
        MainActivity activity = Host.launch();
        Host.sync();
        return activity;
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String message(MainActivity activity) {
        // noApps holds whichever message the screen currently shows: no apps, no favourites or the
        // search prompt.
        return ((TextView) activity.findViewById(R.id.noApps)).getText().toString();
    }

    private static void type(MainActivity activity, String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.editTextBox)).setText(text);
        Host.finishTasks();
    }

    private static boolean logged(String tag, String text) {
        // Logs are matched by substring, so the checked text may be only part of a logged line.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void firstRunShowsSetupDialogUntilTheSyncBroadcast() {
        MainActivity activity = Host.launch();
        Dialog setup = ShadowDialog.getLatestDialog();
        assertTrue(setup.isShowing());
        assertEquals("Favourite apps", ((TextView) activity.findViewById(R.id.displayAppType)).getText().toString());
        assertEquals(View.VISIBLE, visibility(activity, R.id.installed_app_grid));
        assertTrue(activity.findViewById(R.id.editTextBox).isFocused());

        // The setup dialog closes on the sync's broadcast. A second launch opens no new dialog,
        // since the latest dialog is still the first one.
        Host.sync();
        assertFalse(setup.isShowing());
        Host.launch();
        assertSame(setup, ShadowDialog.getLatestDialog());
    }

    @Test
    public void searchShowsPrefixMatchesFirstInAnyCase() throws InterruptedException {
        MainActivity activity = launchSynced();
        type(activity, "CA");
        List<String> titles = Host.gridTitles(activity);
        // Calculator and Camera start with ca in another case and come first, in either order.
        // Podcast holds ca only inside its name and comes after them.
        assertEquals(new HashSet<>(Arrays.asList("Calculator", "Camera")), new HashSet<>(titles.subList(0, 2)));
        assertEquals(Arrays.asList("Podcast"), titles.subList(2, titles.size()));
        // The favourites heading is hidden while search results are shown.
        assertEquals(View.GONE, visibility(activity, R.id.displayAppType));

        type(activity, "zzz");
        assertEquals(Collections.emptyList(), Host.gridTitles(activity));
        assertEquals(activity.getString(R.string.no_apps), message(activity));

        // Clearing the box returns to the home list, which has no favourites yet and says so.
        type(activity, "");
        assertEquals(View.VISIBLE, visibility(activity, R.id.displayAppType));
        assertEquals(activity.getString(R.string.no_fav_apps), message(activity));
    }

    @Test
    public void tapLaunchesTheAppOrSaysItCannot() {
        launchSynced();
        // Favourites are written after the first sync, when the rows exist, and the next launch
        // loads them.
        Host.favourite("com.example.camera", "com.example.calculator");
        MainActivity activity = Host.launch();
        Host.tap(activity, "Camera");
        assertEquals("com.example.camera", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // Tracker logs each hit as a map in insertion order, so category, action and label appear
        // in the order they were set.
        assertTrue(logged("Tracker", "category=App Open, action=Camera, label=com.example.camera"));

        // Calculator stays in the grid but no longer has a launcher activity.
        Host.dropLaunchIntent("com.example.calculator");
        Host.tap(activity, "Calculator");
        assertEquals("Cannot launch", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(logged("Tracker", "category=App Not Launchable, action=Calculator"));
    }

    @Test
    public void menuIconAndOptionsMenuBothOpenEditMode() {
        MainActivity activity = Host.launch();
        // Both the menu icon's popup and the options menu hold the fav_apps item, and either one
        // opens edit mode; the visible close icon shows that.
        activity.findViewById(R.id.menuIcon).performClick();
        Menu popup = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals("How to add", popup.findItem(R.id.how_to_add).getTitle().toString());
        popup.performIdentifierAction(R.id.fav_apps, 0);
        assertEquals(View.VISIBLE, visibility(activity, R.id.closeIcon));

        activity.findViewById(R.id.closeIcon).performClick();
        assertEquals(View.GONE, visibility(activity, R.id.closeIcon));
        RoboMenu options = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(options));
        assertEquals("Favourite apps", options.findItem(R.id.fav_apps).getTitle().toString());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.fav_apps));
        assertEquals(View.VISIBLE, visibility(activity, R.id.closeIcon));
    }

    @Test
    public void howToAddShowsInstructionsUntilTheNextList() throws InterruptedException {
        MainActivity activity = launchSynced();
        shadowOf(activity).clickMenuItem(R.id.how_to_add);
        assertEquals(View.VISIBLE, visibility(activity, R.id.instructions));
        assertEquals(View.GONE, visibility(activity, R.id.displayAppType));
        assertEquals(View.GONE, visibility(activity, R.id.installed_app_grid));

        type(activity, "cam");
        assertEquals(View.GONE, visibility(activity, R.id.instructions));
        assertEquals(View.VISIBLE, visibility(activity, R.id.installed_app_grid));
        assertEquals(Arrays.asList("Camera"), Host.gridTitles(activity));
    }

    @Test
    public void editModeAddsSearchResultsRemovesFavouritesAndCloses() throws InterruptedException {
        MainActivity activity = launchSynced();
        shadowOf(activity).clickMenuItem(R.id.fav_apps);
        assertEquals(View.VISIBLE, visibility(activity, R.id.edit_mode));
        assertEquals(View.VISIBLE, visibility(activity, R.id.edit_line));
        // Edit mode starts with no favourites and shows the search prompt as its message.
        assertEquals(activity.getString(R.string.search_apps), message(activity));

        type(activity, "cam");
        // In edit mode, tapping a search result adds it to the end of the favourites, and the grid
        // then shows the favourites again.
        Host.tap(activity, "Camera");
        type(activity, "pod");
        Host.tap(activity, "Podcast");
        assertEquals(Arrays.asList("Camera", "Podcast"), Host.gridTitles(activity));

        // Tapping a cell in the favourites list removes that favourite.
        Host.tap(activity, "Camera");
        assertEquals(Arrays.asList("Podcast"), Host.gridTitles(activity));
        type(activity, "calc");
        Host.tap(activity, "Calculator");
        assertEquals(Arrays.asList("Podcast", "Calculator"), Host.gridTitles(activity));

        type(activity, "cam");
        // The launcher entry goes after the search, so Camera is still listed but cannot be added.
        Host.dropLaunchIntent("com.example.camera");
        Host.tap(activity, "Camera");
        assertEquals("App not Launchable. Can't be added", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Podcast", "Calculator"), Host.gridTitles(activity));

        activity.findViewById(R.id.closeIcon).performClick();
        assertEquals(View.GONE, visibility(activity, R.id.edit_mode));
        assertEquals(View.GONE, visibility(activity, R.id.edit_line));
        // The favourites and their order survive closing edit mode and a new launch.
        assertEquals(Arrays.asList("Podcast", "Calculator"), Host.gridTitles(Host.launch()));
    }

    @Test
    public void dragInEditModeMovesAFavouriteAndSavesTheOrder() throws InterruptedException {
        launchSynced();
        Host.favourite("com.example.calculator", "com.example.camera", "com.example.podcast");
        MainActivity activity = Host.launch();
        shadowOf(activity).clickMenuItem(R.id.fav_apps);
        // Layout must run first so the grid has child views to touch.
        Host.idle();
        DynamicGridView grid = (DynamicGridView) activity.findViewById(R.id.installed_app_grid);
        View first = grid.getChildAt(0);
        View third = grid.getChildAt(2);
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                first.getLeft() + 2, first.getTop() + 2, 0));
        // Holding for twice the long-press timeout lets the long press fire; the reorder checked
        // below shows a drag began on the first cell.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2L * ViewConfiguration.getLongPressTimeout()));
        // Each point sits 2 pixels inside a cell so pointToPosition lands on that cell.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                third.getLeft() + 2, third.getTop() + 2, 0));
        // Moving item 0 onto position 2 turns Calculator, Camera, Podcast into Camera, Podcast,
        // Calculator.
        assertEquals(Arrays.asList("Camera", "Podcast", "Calculator"), Host.gridTitles(activity));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                third.getLeft() + 2, third.getTop() + 2, 0));
        // Lifting the finger ends the drag. The test then waits for background tasks started by
        // the drop before relaunching and reading the stored order.
        Host.finishTasks();

        assertEquals(Arrays.asList("Camera", "Podcast", "Calculator"), Host.gridTitles(Host.launch()));
    }

    @Test
    public void homeShowsFavouritesInTheirOrderOrSaysThereAreNone() {
        MainActivity activity = launchSynced();
        // After a sync but before any favourite is set, home is empty and shows the no-favourites
        // message.
        assertEquals(Collections.emptyList(), Host.gridTitles(activity));
        assertEquals(activity.getString(R.string.no_fav_apps), message(activity));

        Host.favourite("com.example.podcast", "com.example.calculator");
        activity = Host.launch();
        // Favourites appear in their stored order, not by name: Podcast comes before Calculator.
        assertEquals(Arrays.asList("Podcast", "Calculator"), Host.gridTitles(activity));
        assertEquals(View.GONE, visibility(activity, R.id.noApps));
    }

    @Test
    public void resumeSendsAScreenViewAndTheBannerLoadsAnAd() {
        Host.launch();
        // The Tracker class logs the screen name with each hit, and AdView logs each ad it is
        // asked to load.
        assertTrue(logged("Tracker", "screen=main-activity {type=screenview}"));
        assertTrue(logged("AdView", "ad request"));
    }
}
