package fr.calnofen.allexi.main;

import android.app.Application;

/**
 * The application: keeps the one instance that services and helpers reach without a Context.
 */
public class MainApplication extends Application {

    public static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
