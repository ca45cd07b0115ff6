package fr.calnofen.allexi.main;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import fr.calnofen.allexi.threads.CheckCommingTripsStateThread;
import fr.calnofen.allexi.threads.RadarThread;

/**
 * The application: keeps the one instance that services and helpers reach without a Context.
 */
public class MainApplication extends Application {

    public static MainApplication instance;

    /** The running threads, kept here so the main screen finds them again when it is recreated. */
    public CheckCommingTripsStateThread checkCommingTripsStateThread;
    public RadarThread radarThread;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Firebase's options are the app's own string resources (google_app_id, google_api_key, ...).
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this);
    }
}
