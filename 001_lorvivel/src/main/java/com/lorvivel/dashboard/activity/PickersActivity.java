/*
 * Hosts one picker fragment, chosen from the PICKERS_SELECTION intent extra, and copies the
 * caller's extras into that fragment's arguments. It reports back through a broadcast when the
 * user presses back. onCreate must build the fragment before onCreateOptionsMenu,
 * onQueryTextChange, onBackPressed and onRequestPermissionsResult run, because each of them reads
 * the fragment field. Text typed into the toolbar's SearchView is passed to the fragment's
 * loadFiltered, and permission results are forwarded to the fragment unchanged.
 */
package com.lorvivel.dashboard.activity;

import android.app.SearchManager;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.command.DevicePickerFragment;
import com.lorvivel.command.PickerFragment;
import com.lorvivel.command.PlacePickerFragment;
import com.lorvivel.command.PrivacyPickerFragment;
import com.lorvivel.command.SharedInstance;

public class PickersActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, android.support.v7.widget.Toolbar.OnMenuItemClickListener {

    /**
     * Set in onCreate: a PlacePickerFragment for the Places selection, or a DevicePickerFragment
     * for Services.
     */
    protected PickerFragment fragment;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorvivel_sdk_pickers_activity);

        Intent intent = getIntent();
        // Without the selection extra no fragment can be chosen, so the activity logs the problem
        // and closes before any view setup.
        if (intent == null || !intent.hasExtra("com.lorvivel.android.PICKERS_SELECTION")) {
            Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.EXCEPTION, "PickersActivity", "onCreate()", "Malformed Intent");
            finish();
            return;
        }

        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(this);

        PickersActivity activity = this;
        PickersActivity inner = this;
        // A missing selection falls back to the ordinal of PickersSelection.None.
        int activitySelection = getIntent().getExtras().getInt("com.lorvivel.android.PICKERS_SELECTION", Consts.PickersSelection.None.ordinal());
        if (activitySelection == Consts.PickersSelection.Places.ordinal()) {
            inner.fragment = new PlacePickerFragment();
        } else if (activitySelection == Consts.PickersSelection.Services.ordinal()) {
            inner.fragment = new DevicePickerFragment();
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction fmt = fm.beginTransaction();

        // EXTRA_MODE defaults to 2 both when the key is absent and when the intent has no extras
        // at all.
        int mode = activity.getIntent() != null && activity.getIntent().getExtras() != null ?
                (activity.getIntent().getExtras().getInt("com.lorvivel.android.EXTRA_MODE", 2)) : 2;

        Bundle args = new Bundle();
        args.putInt("com.lorvivel.android.EXTRA_MODE", mode);
        // Each remaining extra is copied under its own key. PICKERS_SHOW_EDIT defaults to true and
        // PICKERS_COOKIE to the None ordinal, while the string and list extras become null when
        // absent.
        args.putString("com.lorvivel.android.EXTRA_DEFAULT_LABEL_VALUE", activity.getIntent().getExtras().getString("com.lorvivel.android.EXTRA_DEFAULT_LABEL_VALUE"));
        args.putInt("com.lorvivel.android.PICKERS_COOKIE", activity.getIntent().getExtras().getInt("com.lorvivel.android.PICKERS_COOKIE", Consts.PickersCookie.None.ordinal()));
        args.putBoolean("com.lorvivel.android.PICKERS_SHOW_EDIT", activity.getIntent().getExtras().getBoolean("com.lorvivel.android.PICKERS_SHOW_EDIT", true));
        args.putString("com.lorvivel.android.EXTRA_APP_ID", activity.getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_ID",null));
        args.putString("com.lorvivel.android.EXTRA_EVENT_NAME", activity.getIntent().getExtras().getString("com.lorvivel.android.EXTRA_EVENT_NAME",null));
        args.putString("com.lorvivel.android.EXTRA_DEVICE_NAME", activity.getIntent().getExtras().getString("com.lorvivel.android.EXTRA_DEVICE_NAME",null));
        args.putStringArrayList("com.lorvivel.android.EXTRA_CAPABILITIES", activity.getIntent().getExtras().getStringArrayList("com.lorvivel.android.EXTRA_CAPABILITIES"));

        activity.fragment.setArguments(args);
        fmt.replace(R.id.content_frame, activity.fragment);
        // commitAllowingStateLoss lets the replace go through even after state has been saved.
        // executePendingTransactions runs it at once, so the fragment is attached before its title
        // is read for the action bar.
        fmt.commitAllowingStateLoss();
        fm.executePendingTransactions();
        activity.getSupportActionBar().setTitle(activity.fragment.getTitle());

    }

    @Override
    public void onStart() {
        super.onStart();
        SharedInstance.getInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        int activitySelection = getIntent().getExtras().getInt("com.lorvivel.android.PICKERS_SELECTION", Consts.PickersSelection.None.ordinal());

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.lorvivel_sdk_picker_menu, menu);

        // Associate searchable configuration with the SearchView
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Date, Time and Name selections hide the search action. Every other selection wires the
        // SearchView to this activity's searchable configuration and query listener.
        if(activitySelection == Consts.PickersSelection.Date.ordinal() ||
                activitySelection == Consts.PickersSelection.Time.ordinal() ||
                activitySelection == Consts.PickersSelection.Name.ordinal()) {
            searchItem.setVisible(false);
        } else {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            if (searchItem != null) {
                searchView = (SearchView) searchItem.getActionView();
            }
            if (searchView != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            }
            searchView.setOnQueryTextListener(this);

            // Replaces the SearchView's close icon with the SDK's white clear icon.
            ImageView button = (ImageView) searchView.findViewById(R.id.search_close_btn);
            button.setImageResource(R.drawable.lorvivel_sdk_ic_clear_white_24px);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        /*
         * Workaround for Android bug 19917
         */
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        overridePendingTransition(R.anim.lorvivel_sdk_fade_in, R.anim.lorvivel_sdk_slide_down);
        // The broadcast carries the fragment's isFinished value as the picker result for receivers
        // of ACTION_PICKERS.
        Intent intent = new Intent("com.lorvivel.android.ACTION_PICKERS");
        intent.putExtra("com.lorvivel.android.SDK_PICKER_RESULT", fragment.isFinished());
        sendBroadcast(intent);
        finish();
    }

    public boolean onMenuItemClick(MenuItem item) {

        // A toolbar click on the search item opens the search UI; other items return false so the
        // click is not consumed.
        if (item.getItemId() == R.id.action_search) {
            onSearchRequested();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default behaviour, since filtering
        // already happens on each text change.
        return false;
    }

    /**
     * Holds the last text sent to loadFiltered. It starts empty, so an initial empty query causes
     * no reload.
     */
    CharSequence lastQuery = "";

    @Override
    public boolean onQueryTextChange(String newText) {

        // Null is compared as an empty string, so an unchanged query, such as "ab" followed by
        // "ab", returns false without reloading.
        if(lastQuery.toString().equals(newText == null ? "" : newText)) {
            return false;
        }

        // The field is cast to PrivacyPickerFragment to reach loadFiltered; null or empty text is
        // passed as an empty string.
        final PrivacyPickerFragment fragment = (PrivacyPickerFragment)this.fragment;
        fragment.loadFiltered(TextUtils.isEmpty(newText) ? "" : newText);
        lastQuery = newText;

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are forwarded unchanged to the hosted fragment.
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
