package fr.calnofen.allexi.main;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.navigation.NavigationView;
import com.welremex.tessa.demo.R;

import java.util.concurrent.TimeUnit;

import fr.calnofen.allexi.utils.CalendarModel;
import fr.calnofen.allexi.utils.PlacesService;
import fr.calnofen.allexi.utils.Utils;
import fr.calnofen.allexi.utils.Variables;

/**
 * The main screen, the app's launcher: it hosts the booking screen and holds what its parts share.
 */
public class BaseActivity extends AppCompatActivity {

    public static SharedPreferences mPreferences;
    public static Interpolator interpolatorIn = new DecelerateInterpolator();
    public static Interpolator interpolatorOut = new AccelerateInterpolator();
    /** The Places client the booking screen resolves picked places with. */
    public static PlacesClient placesClient;
    public static DrawerLayout mDrawerLayout;
    public static ActionBarDrawerToggle drawerToggle;

    private static final String TAG = "BaseActivity";
    /** A booked trip takes this long in the calendar. */
    private static final long CALENDAR_EVENT_DURATION = TimeUnit.HOURS.toMillis(1);
    /** The search bar's visibility on the map, given back when the settings close. */
    private int searchBarVisibility = View.VISIBLE;

    /**
     * @return the password of the signed-in account, empty when none is stored.
     */
    public static String getLoginPassword() {
        return mPreferences.getString(Variables.TOKEN.PWD, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme chosen in the settings, from the start.
        AppCompatDelegate.setDefaultNightMode(PrefsKt.getPrefs().getTheme());
        super.onCreate(savedInstanceState);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Variables.BASE_ACTIVITY = this;
        Variables.IS_APP_RUNNING = true;
        setContentView(R.layout.activity_base);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The drawer's one entry: the settings, over the map until back.
        NavigationView navigation = findViewById(R.id.navigation);
        navigation.setNavigationItemSelectedListener(item -> {
            mDrawerLayout.closeDrawers();
            FragmentManager fragments = getSupportFragmentManager();
            fragments.beginTransaction().hide(fragments.findFragmentById(R.id.fragment_container))
                    .add(R.id.fragment_container, new SettingsFragment()).addToBackStack(null).commit();
            return true;
        });
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            boolean onMap = getSupportFragmentManager().getBackStackEntryCount() == 0;
            View searchBar = findViewById(R.id.search_bar);
            if (!onMap) searchBarVisibility = searchBar.getVisibility();
            searchBar.setVisibility(onMap ? searchBarVisibility : View.GONE);
            drawerToggle.setDrawerIndicatorEnabled(onMap);
        });
        Places.initialize(getApplicationContext(), PlacesService.getGoogleMapsApiKey());
        placesClient = Places.createClient(this);
        // A new booking screen for a new activity (CommandFragment.instance would give the last one, map and all).
        if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new CommandFragment()).commit();
        // Signed out, the sign-in form opens over the map; at the first start the introduction comes first.
        if (!Variables.IS_LOGGED_IN) startActivity(new Intent(this, LoginActivity.class));
        SharedPreferences introduction = getSharedPreferences("introduction", MODE_PRIVATE);
        if (!introduction.getBoolean("shown", false)) {
            introduction.edit().putBoolean("shown", true).apply();
            startActivity(new Intent(this, IntroductionActivity.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Over the settings, the action bar's arrow goes back to the map; on the map it opens the drawer.
        if (item.getItemId() == android.R.id.home && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /** Hides the status bar; a swipe from the top edge shows it for a moment. */
    public void hideStatusBar() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller == null) return;
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.statusBars());
    }

    /**
     * Tells the user that the trip kept in "last_trip" is over; closing the dialog forgets it, so
     * it is told once.
     */
    public void showEndTripDialog() {
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.end_trip_title)
                .setMessage(R.string.end_trip_message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> mPreferences.edit().putString("last_trip", "").apply())
                .show();
    }

    /**
     * Adds a booked trip to the user's first calendar, when the user turned this on in the
     * settings (prefs.calendar == 1) and granted the calendar permissions; otherwise does nothing.
     */
    public void addEnventIntoCalendar(CalendarModel trip) {
        if (PrefsKt.getPrefs().getCalendar() != 1) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            Utils.INSTANCE.logw(TAG, "Pas de permission calendrier : la course n'y est pas ajoutée");
            return;
        }
        ContentResolver resolver = getContentResolver();
        Long calendarId = null;
        try (Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, CalendarContract.Calendars.VISIBLE + " = 1",
                null, CalendarContract.Calendars._ID + " ASC")) {
            if (cursor != null && cursor.moveToFirst()) calendarId = cursor.getLong(0);
        }
        if (calendarId == null) {
            Utils.INSTANCE.logw(TAG, "Aucun calendrier : la course n'y est pas ajoutée");
            return;
        }
        String description = getString(R.string.calendar_event_departure, trip.getDeparture());
        if (trip.getDestination() != null) description += "\n" + getString(R.string.calendar_event_destination, trip.getDestination());
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.DTSTART, trip.getDate());
        values.put(CalendarContract.Events.DTEND, trip.getDate() + CALENDAR_EVENT_DURATION);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, Utils.INSTANCE.getParisTimeZone().getID());
        values.put(CalendarContract.Events.TITLE, getString(R.string.calendar_event_title));
        values.put(CalendarContract.Events.EVENT_LOCATION, trip.getDeparture());
        values.put(CalendarContract.Events.DESCRIPTION, description);
        resolver.insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /**
     * Signs the account out: its stored data and token are dropped and the screen starts over.
     */
    public void logout() {
        mPreferences.edit().clear().apply();
        Variables.TOKEN.TOKEN = null;
        Variables.IS_LOGGED_IN = false;
        recreate();
    }
}
