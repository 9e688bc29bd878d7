/*
 * Hosts one picker fragment, chosen by the PICKERS_SELECTION intent extra, and passes the other
 * launch extras to it as arguments. setupPicker runs from onCreate and attaches the fragment. The
 * search box built in onCreateOptionsMenu then feeds query text to that fragment through
 * onQueryTextChange. The picker field is the state everything shares: the title is read from it,
 * back presses broadcast its done flag, and permission results are forwarded to it.
 */
package com.lorvivel.dashboard.activity;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.core.AnalyticsTracker;
import com.lorvivel.core.DevicePickerFragment;
import com.lorvivel.core.LoadingPickerFragment;
import com.lorvivel.core.PickerFragment;
import com.lorvivel.core.PlacesPickerFragment;

public class PickersActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, Toolbar.OnMenuItemClickListener {

    protected PickerFragment picker;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorvivel_sdk_pickers_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(this);

        setupPicker();
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().sendScreenView(this, "Pickers and Missing Data Flow");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The selection falls back to the None ordinal when the extra is absent, but getExtras()
        // itself must be non-null here.
        final int selection = getIntent().getExtras().getInt("com.lorvivel.android.PICKERS_SELECTION", Consts.PickersSelection.None.ordinal());
        getMenuInflater().inflate(R.menu.lorvivel_sdk_picker_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        // Date, Time and Name selections hide the search item. Every other selection, None
        // included, wires the SearchView to this activity's searchable configuration and to this
        // query listener.
        if (selection == Consts.PickersSelection.Date.ordinal() || selection == Consts.PickersSelection.Time.ordinal() || selection == Consts.PickersSelection.Name.ordinal()) {
            searchMenuItem.setVisible(false);
        } else {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            if (searchMenuItem != null) {
                searchView = (SearchView) searchMenuItem.getActionView();
            }
            if (searchView != null) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
            searchView.setOnQueryTextListener(this);

            // Swaps the SearchView's built-in close-button icon for the SDK's white clear icon.
            ImageView v = (ImageView) searchView.findViewById(R.id.search_close_btn);
            v.setImageResource(R.drawable.lorvivel_sdk_ic_clear_white_24px);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        // workaround for Android bug 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // One result: a press while the screen is already closing (a sign-in dialog ending with
        // it) sends none.
        if (isFinishing()) return;
        overridePendingTransition(R.anim.lorvivel_sdk_fade_in, R.anim.lorvivel_sdk_slide_down);

        // The result is broadcast on the first back press, so listeners get isDone() whether or
        // not the user finished. super.onBackPressed is not called; finish() closes the activity
        // directly.
        Intent intent = new Intent("com.lorvivel.android.ACTION_PICKERS");
        intent.putExtra("com.lorvivel.android.SDK_PICKER_RESULT", picker.isDone());
        sendBroadcast(intent);

        finish();
    }

    /**
     * Factory hooks: a subclass can override either one to supply a different fragment for the
     * same selection. selectPicker calls them each time it runs.
     */
    protected PickerFragment createPlacesPicker() {
        return new PlacesPickerFragment();
    }

    protected PickerFragment createServicesPicker() {
        return new DevicePickerFragment();
    }

    /**
     * Only Places and Services assign a picker; for any other selection the field is left as it
     * was. setupPicker uses it right after, so it depends on one of these two selections, or on a
     * subclass having set picker.
     */
    public void selectPicker() {
        final int selection = getIntent().getExtras().getInt("com.lorvivel.android.PICKERS_SELECTION", Consts.PickersSelection.None.ordinal());

        if (selection == Consts.PickersSelection.Places.ordinal()) {
            picker = createPlacesPicker();
        } else if (selection == Consts.PickersSelection.Services.ordinal()) {
            picker = createServicesPicker();
        }
    }

    private void setupPicker() {

        selectPicker();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Mode stays 2 both when the intent has no extras and when the mode extra is missing.
        int mode = 2;
        if (getIntent() != null && getIntent().getExtras()!= null){
            mode = getIntent().getExtras().getInt("com.lorvivel.android.EXTRA_MODE", 2);
        }

        // Copies the launch extras into the fragment's arguments. Missing values become null,
        // except the cookie, which becomes the None ordinal, and the show-edit flag, which becomes
        // true. Unlike the mode read above, these reads assume the extras bundle exists.
        Bundle args = new Bundle();
        args.putInt("com.lorvivel.android.EXTRA_MODE",mode);
        args.putString("com.lorvivel.android.EXTRA_DEFAULT_LABEL_VALUE", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_DEFAULT_LABEL_VALUE"));
        args.putInt("com.lorvivel.android.PICKERS_COOKIE", getIntent().getExtras().getInt("com.lorvivel.android.PICKERS_COOKIE", Consts.PickersCookie.None.ordinal()));
        args.putBoolean("com.lorvivel.android.PICKERS_SHOW_EDIT", getIntent().getExtras().getBoolean("com.lorvivel.android.PICKERS_SHOW_EDIT", true));
        args.putString("com.lorvivel.android.EXTRA_APP_ID", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_ID", null));
        args.putString("com.lorvivel.android.EXTRA_EVENT_NAME", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_EVENT_NAME", null));
        args.putString("com.lorvivel.android.EXTRA_DEVICE_NAME", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_DEVICE_NAME", null));
        args.putStringArrayList("com.lorvivel.android.EXTRA_CAPABILITIES", getIntent().getExtras().getStringArrayList("com.lorvivel.android.EXTRA_CAPABILITIES"));

        picker.setArguments(args);
        ft.replace(R.id.content_frame, picker);
        // commitAllowingStateLoss does not throw if the activity state was already saved.
        // executePendingTransactions then applies the replace immediately, so the fragment is in
        // place before its title is read below.
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();

        getSupportActionBar().setTitle(picker.getTitle());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Only the search item is consumed; any other item returns false and is left to other
        // handlers.
        boolean ret = false;
        if (item.getItemId() == R.id.action_search) {
            onSearchRequested();
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        // Returning false leaves a submit to the SearchView's default handling; filtering already
        // happens on every text change.
        return false;
    }

    /**
     * The last filter sent to the picker. It starts empty so that an initial empty query does not
     * trigger a reload.
     */
    CharSequence query = "";
    @Override
    public boolean onQueryTextChange(String newText) {
        String newFilter = newText == null ? "" : newText;

        // Skips repeats: a new text of "ab" after "ab" returns false without reloading, while
        // clearing to "" after "ab" reloads with an empty filter. The picker must be a
        // LoadingPickerFragment for the cast below to succeed.
        if (query.toString().equals(newFilter)) {
            return false;
        }

        ((LoadingPickerFragment)picker).loadData(TextUtils.isEmpty(newText) ? "" : newText);
        query = newText;
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every permission result is handed to the picker without calling the superclass.
        picker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
