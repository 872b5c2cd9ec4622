/*
 * Shows the user's favourite apps from a local SQLite table named app in a grid, and searches that
 * table as the user types into a text box. Each resume registers a receiver for the
 * "APP_LIST_UPDATED" broadcast and starts InstalledAppsService; when the broadcast arrives the
 * receiver cancels the setup dialog that the first run shows. The mode field switches the screen
 * between normal, edit and instruction states, and grid click handlers read it at click time.
 * Favourites are rows with recent=1 ordered by favorder: edit-mode clicks add or remove them, and
 * drag-and-drop reorders them through UpdateFavouriteOrder. Opening apps and changing favourites
 * send analytics events.
 */
package com.dalrotra.quicklauncher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the popup menu's listener so that both the popup from showMenuPopup and the options
 * menu go through one handler, onMenuItemClick.
 */
public class MainActivity extends Activity implements PopupMenu.OnMenuItemClickListener {
    /**
     * Created on the first resume and reused; registered in onResume and unregistered in onPause,
     * so it only listens while the activity is in the foreground.
     */
    private AppsUpdateReceiver appsUpdateReceiver;
    /**
     * Created in every onCreate but shown only on the first run; AppsUpdateReceiver cancels it.
     */
    ProgressDialog dialog;
    final Context context = this;
    /**
     * The most recent search task, kept so that the next text change can cancel it before its
     * results reach the grid.
     */
    private AsyncTask mTask;
    SharedPreferences prefs = null;
    //Indicate current activity mode - normal, edit or instruction mode.
    int mode = 0;
    /**
     * Last text the watcher acted on; a change to the same text is skipped. For example, clearing
     * "ca" sets this to "" and shows favourites, and a later setText("") does nothing further.
     */
    String previous_text = "";
    Tracker mTracker;
    /**
     * Values for mode; only NORMAL_MODE lets a grid click launch an app.
     */
    private final int NORMAL_MODE = 0;
    private final int EDIT_MODE = 1;
    private final int INSTRUCTION_MODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The flag is written false right after the dialog is shown, so only the first launch
        // shows the setup dialog.
        prefs = getSharedPreferences("com.example.quicklauncher", MODE_PRIVATE);
        dialog = new ProgressDialog(context);
        if (prefs.getBoolean("firstrun", true)) {
            dialog.setMessage("Performing Initial Setup");
            dialog.setCancelable(false);
            dialog.setInverseBackgroundForced(false);
            dialog.show();
            prefs.edit().putBoolean("firstrun", false).commit();
        }
        // Must run after setContentView, because it looks up the text box in the inflated layout.
        setTextInputListeners();
        mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X"); //google analytics ID associated with app
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Bring on focus to the text box.
        focusTextInput();
        //Register to get notified when app list is refreshed after intent service
        //finishes getting all the installed apps from the phone and updating the db.
        if (appsUpdateReceiver == null) {
            appsUpdateReceiver = new AppsUpdateReceiver();
        }
        // Registering on every resume is balanced by the unregister in onPause, so the receiver is
        // never registered twice.
        IntentFilter intentFilter = new IntentFilter("APP_LIST_UPDATED");
        registerReceiver(appsUpdateReceiver, intentFilter);

        // The service is started on each resume, so the app list is refreshed whenever the user
        // returns to this screen.
        Intent intent = new Intent(this, InstalledAppsService.class);
        startService(intent);
        mTracker.setScreenName("main-activity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Returning to the screen always leaves edit or instruction mode before the favourites are
        // redrawn.
        if (mode != NORMAL_MODE)
            resetActivity();
        showPopularApps();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appsUpdateReceiver != null) {
            unregisterReceiver(appsUpdateReceiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shares the popup handler; items it does not handle fall through to the default
        // behaviour.
        return onMenuItemClick(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Runs before the switch, so any menu item, even one that returns false, leaves edit or
        // instruction mode and clears the text box.
        resetActivity();
        switch (item.getItemId()) {
            case R.id.fav_apps:
                openEditMode();
                return true;
            case R.id.how_to_add:
                openInstructionMode();
                return true;
            default:
                return false;
        }
    }

    /**
     * The close helpers run while mode still holds the old value; closeEditMode gets null, so it
     * skips its own redraw.
     */
    public void resetActivity() {
        if (mode == EDIT_MODE)
            closeEditMode(null);
        if (mode == INSTRUCTION_MODE)
            closeInstructionMode();
        mode = NORMAL_MODE;
        //Clear input text box.
        clearInput();
    }

    /**
     * The instructions replace the title and the grid, so the soft keyboard is hidden to keep them
     * in view.
     */
    public void openInstructionMode() {
        mode = INSTRUCTION_MODE;
        TextView instr = (TextView) findViewById(R.id.instructions);
        instr.setVisibility(View.VISIBLE);
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        TextView displayAppType = (TextView) findViewById(R.id.displayAppType);
        displayAppType.setVisibility(View.GONE);
        GridView grid = (GridView) findViewById(R.id.installed_app_grid);
        grid.setVisibility(View.GONE);
    }

    public void closeInstructionMode() {
        TextView instr = (TextView) findViewById(R.id.instructions);
        instr.setVisibility(View.GONE);
        TextView displayAppType = (TextView) findViewById(R.id.displayAppType);
        displayAppType.setVisibility(View.VISIBLE);
        GridView grid = (GridView) findViewById(R.id.installed_app_grid);
        grid.setVisibility(View.VISIBLE);
        // Also set here because this method is called from showApps and resetActivity, not only
        // through the menu.
        mode = NORMAL_MODE;
    }

    /*
    * Hide all the ui elements related to edit mode.
    */
    public void closeEditMode(View v) {
        //Remove the cross mark and the text.
        ImageButton closeIcon = (ImageButton) findViewById(R.id.closeIcon);
        // A null view, as resetActivity passes, skips the final redraw; any other view redraws the
        // favourites.
        closeIcon.setVisibility(View.GONE);
        TextView editLabel = (TextView) findViewById(R.id.edit_mode);
        editLabel.setVisibility(View.GONE);
        View editLine = findViewById(R.id.edit_line);
        editLine.setVisibility(View.GONE);
        //Reset grid margins.
        GridView grid = (GridView) findViewById(R.id.installed_app_grid);
        // Puts the grid margins back to zero, the same values openEditMode sets.
        RelativeLayout.LayoutParams gridParams = (RelativeLayout.LayoutParams) grid.getLayoutParams();
        gridParams.setMargins(0, 0, 0, 0);
        grid.setLayoutParams(gridParams);
        //Clear input text box.
        clearInput();
        mode = NORMAL_MODE;
        //Redraw apps.
        if (v != null)
            showPopularApps();
    }

    /* Open edit mode which allows modification of favourite apps*/
    public void openEditMode() {
        // Set first so that the showPopularApps call below, and every later click, sees edit mode.
        mode = EDIT_MODE;
        ImageButton closeIcon = (ImageButton) findViewById(R.id.closeIcon);
        closeIcon.setVisibility(View.VISIBLE);
        TextView editLabel = (TextView) findViewById(R.id.edit_mode);
        editLabel.setVisibility(View.VISIBLE);
        View editLine = findViewById(R.id.edit_line);
        editLine.setVisibility(View.VISIBLE);
        GridView grid = (GridView) findViewById(R.id.installed_app_grid);
        RelativeLayout.LayoutParams gridParams = (RelativeLayout.LayoutParams) grid.getLayoutParams();
        gridParams.setMargins(0, 0, 0, 0);
        grid.setLayoutParams(gridParams);
        // Clearing the text means an edit session starts from the favourites list, not from
        // earlier search results.
        clearInput();
        showPopularApps();
    }

    /**
     * Inflates the same menu resource as the options menu and routes clicks to onMenuItemClick.
     */
    public void showMenuPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.main, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /*
     * Listen for changes to input text box, and search for matching apps to show.
     */
    private void setTextInputListeners() {
        EditText textBox = (EditText) findViewById(R.id.editTextBox);
        textBox.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                //Cancel a previously running task to avoid user seeing results of older tasks.
                if (mTask != null) {
                    // The running search is cancelled on every change, even one whose text is then
                    // skipped as unchanged.
                    mTask.cancel(true);
                }
                final String searchText = s.toString();
                //Skip the search if the text is the same as before.
                if (!searchText.equals(previous_text)) {
                    previous_text = searchText;
                    // Empty text shows the favourites at once instead of starting a search task.
                    if (searchText.length() == 0) {
                        showPopularApps();
                    } else {
                        //Find all matching apps in db and update the grid.
                        mTask = new FindMatchingApps(context).execute(searchText);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }

    /*
     * Calculate the number of grid columns that fit the screen width.
     */
    public int getColumnNumber() {
        // Each column is 80 density-independent pixels. For example, at density 2.0 a column is
        // 160 px, so a 1080 px wide screen fits 1080 / 160 = 6.75, truncated to 6 columns.
        float columnWidth = 80 * getResources().getDisplayMetrics().density;
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        return (int) (screenWidth / columnWidth);
    }

    /*
     * Focus on text box once activity is ready to allow user to start typing.
     */
    private void focusTextInput() {
        EditText textBox = (EditText) findViewById(R.id.editTextBox);
        // Setting empty text fires the watcher, so a non-empty box also switches the grid back to
        // the favourites.
        textBox.setText("");
        if (textBox.requestFocus()) {
            // The keyboard is forced visible only if the box actually gained focus.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void clearInput() {
        EditText textBox = (EditText) findViewById(R.id.editTextBox);
        textBox.setText("");
    }


    /**
     * Builds one App from the cursor's current row and adds it at the front or the back of match.
     * A null title and an openCount of -1 mean "read from the row"; other values override the
     * columns. For example, showPopularApps passes null and -1, so the title, open count, package
     * name and icon all come from the row. The cursor must be on a row with name and icon columns.
     */
    public void addApp(List<App> match, Cursor cursor, boolean addToStart, String title, int openCount) {
        int titleIndex;
        int nameIndex;
        int iconIndex;
        if (title == null) {
            titleIndex = cursor
                    .getColumnIndex("title");
            title = cursor.getString(titleIndex);
        }
        if (openCount == -1) {
            openCount = cursor.getInt(cursor.getColumnIndex("opencount"));
        }
        nameIndex = cursor
                .getColumnIndex("name");
        iconIndex = cursor
                .getColumnIndex("icon");
        Bitmap bitMapImage;
        String packageName;
        byte[] icon;
        packageName = cursor.getString(nameIndex);
        icon = cursor.getBlob(iconIndex);
        // The stored icon blob is decoded into a Bitmap; decodeByteArray gives null if the bytes
        // are not an image.
        bitMapImage = BitmapFactory.decodeByteArray(icon, 0, icon.length);
        // The first constructor argument is always 0 here.
        App app = new App(0, openCount, packageName,
                title, bitMapImage);
        if (addToStart)
            match.add(0, app);
        else
            match.add(app);
    }

    /*
        Show popular apps according to order in db.
     */
    public void showPopularApps() {
        // Reads every row with recent=1 in ascending favorder and adds them in that order, so the
        // grid matches the saved favourite order.
        List<App> popular = new ArrayList<App>();
        AppDbHelper mDbHelper = new AppDbHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db
                    .rawQuery(
                            "SELECT * FROM app where recent=1 ORDER BY favorder",
                            null);
            if (cursor.moveToFirst()) {
                do {
                   addApp(popular, cursor, false, null, -1);
                } while (cursor.moveToNext());
            }
            db.close();
        } finally {
            // The finally block closes the cursor and the database even when reading a row throws,
            // and ignores any error from closing.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ignore) {
            }
            try {
                db.close();
            } catch (Exception ignore) {
            }
        }
        // true marks the list as favourites, which decides the empty message and what a click does
        // in edit mode.
        showApps(popular, true);
    }
    /*
     * Draw the given apps in the grid.
     */

    public void showApps(final List<App> apps, final boolean popular) {
        // Draws apps in the grid and wires its click, long-click and drop handlers for this list.
        TextView noApps = (TextView) findViewById(R.id.noApps);
        TextView displayAppType = (TextView) findViewById(R.id.displayAppType);
        final DynamicGridView grid = (DynamicGridView) findViewById(R.id.installed_app_grid);
        // Any redraw, including search results, leaves instruction mode so the grid is visible
        // again.
        if (mode == INSTRUCTION_MODE)
            closeInstructionMode();
        // The empty message depends on the list: no favourites in edit mode gets the search_apps
        // string, no favourites otherwise gets no_fav_apps, and no search match gets no_apps.
        if (apps.size() == 0) {
            if (popular) {
                if (mode == EDIT_MODE)
                    noApps.setText(getResources().getString(R.string.search_apps));
                else
                    noApps.setText(getResources().getString(R.string.no_fav_apps));
            } else
                noApps.setText(getResources().getString(R.string.no_apps));
            noApps.setVisibility(View.VISIBLE);
        } else {
            noApps.setVisibility(View.GONE);
        }
        if (popular)
            displayAppType.setVisibility(View.VISIBLE);
        else
            displayAppType.setVisibility(View.GONE);
        // A new adapter is built on each call from the given list and the current column count.
        final InstalledAppListAdapter mAdapter =
                new InstalledAppListAdapter(this, apps, getPackageManager(), getColumnNumber());
        grid.setAdapter(mAdapter);
        //Decide number of columns based on width of screen.
        grid.setNumColumns(getColumnNumber());

        grid.setClickable(true);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                //In edit mode, toggle the clicked app as favourite; otherwise open it.
                App app = apps.get(position);
                // popular tells which list the grid shows: in edit mode a click on a favourite
                // removes it, and a click on a search result adds it.
                if (mode == EDIT_MODE && popular) {
                    removeAppFromFavourites(app);
                } else if (mode == EDIT_MODE)
                    addAppToFavourites(app);
                else {
                    openApp(app);
                }
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
                // Dragging is enabled only in edit mode; returning true marks the long press as
                // handled in every mode.
                if (mode == EDIT_MODE) {
                    grid.startEditMode(pos);
                }
                return true;
            }
        });
        /*
        After an icon is moved from one location to another, re-order all the apps accordingly.
         */
        grid.setOnDropListener(new DynamicGridView.OnDropListener() {
            @Override
            public void onActionDrop() {
                // Drag mode ends first, then the adapter's items, in their new order, are saved in
                // the background by UpdateFavouriteOrder.
                grid.stopEditMode();
                List<Object> orderedApps = mAdapter.getItems();
                new UpdateFavouriteOrder(context, orderedApps).execute(0);
            }
        });
    }

    /*
     * Open the app associated with the icon that is clicked on.
     */
    public void openApp(App app) {
        String name = app.getName();
        // getLaunchIntentForPackage returns null for a package with no launcher entry; that case
        // shows a toast instead of starting anything.
        Intent intent = getPackageManager().getLaunchIntentForPackage(name);
        if (intent != null) {
            startActivity(intent);
            // Events use the app title as the action and the package name as the label.
            mTracker.send(new HitBuilders.EventBuilder().setCategory("App Open")
                    .setAction(app.getTitle()).setLabel(name).build());
        } else {
            Toast.makeText(context, "Cannot launch", Toast.LENGTH_SHORT).show();
            mTracker.send(new HitBuilders.EventBuilder().setCategory("App Not Launchable")
                    .setAction(app.getTitle()).setLabel(name).build());
        }
    }

    /*
     * Mark the clicked app as a favourite, placing it at the end of the favourites.
     */
    public void addAppToFavourites(App app) {
        String name = app.getName();
        // Only apps that have a launch intent can become favourites.
        Intent intent = getPackageManager().getLaunchIntentForPackage(name);
        if (intent != null) {
            AppDbHelper mDbHelper = new AppDbHelper(context);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            try {
                // The new favourite gets a favorder one above the highest, placing it last even
                // after a removal left gaps. For example, with favourites at 1 and 2, it gets 3.
                Cursor c = db.rawQuery(
                        "select IFNULL(MAX(favorder) + 1, 0) from app where recent =1", null);
                // With no favourites, MAX is null and IFNULL gives 0, so the first favourite gets
                // favorder 0.
                c.moveToFirst();
                int order = c.getInt(0);
                c.close();
                // Marks every row with this package name as a favourite at the computed position.
                db.execSQL("UPDATE app SET recent = 1, favorder = ? WHERE name = ?",
                        new Object[]{order, name});

            } finally {
                try {
                    db.close();
                } catch (Exception ignore) {
                }
            }
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Favourite App Added")
                    .setAction(app.getTitle()).setLabel(name).build());
        } else {
            Toast.makeText(context, "App not Launchable. Can't be added", Toast.LENGTH_SHORT).show();
            mTracker.send(new HitBuilders.EventBuilder().setCategory("App Not Launchable")
                    .setAction(app.getTitle()).setLabel(name).build());
        }
        // The explicit redraw is needed because clearing an already empty box changes nothing that
        // the text watcher would act on.
        clearInput();
        showPopularApps();
    }

    /*
     * Remove app from the list of favourite apps.
     */
    public void removeAppFromFavourites(App app) {
        // Only the recent flag is cleared; the row keeps its favorder, which leaves the gaps that
        // addAppToFavourites steps over with MAX + 1.
        AppDbHelper mDbHelper = new AppDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String name = app.getName();

        try {
            db.execSQL("UPDATE app SET recent = 0 WHERE name = ?",
                    new Object[]{name});
        } finally {
            try {
                db.close();
            } catch (Exception ignore) {
            }
        }
        // Redraws right after the update, so the removed app disappears from the favourites grid
        // at once.
        showPopularApps();
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Favourite App Removed")
                .setAction(app.getTitle()).setLabel(name).build());
    }

    private class AppsUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancels the dialog whether or not it is showing; after the first run it was never
            // shown.
            if (intent.getAction().equals("APP_LIST_UPDATED")) {
                dialog.cancel();
            }
        }
    }
}
