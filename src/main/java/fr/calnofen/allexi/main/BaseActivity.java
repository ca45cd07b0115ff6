package fr.calnofen.allexi.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import fr.calnofen.allexi.utils.Variables;

/**
 * The main screen, the app's launcher: it hosts the booking screen and holds what its parts share.
 */
public class BaseActivity extends AppCompatActivity {

    public static SharedPreferences mPreferences;
    public static Interpolator interpolatorIn = new DecelerateInterpolator();
    public static Interpolator interpolatorOut = new AccelerateInterpolator();

    /**
     * @return the password of the signed-in account, empty when none is stored.
     */
    public static String getLoginPassword() {
        return mPreferences.getString(Variables.TOKEN.PWD, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Variables.BASE_ACTIVITY = this;
        Variables.IS_APP_RUNNING = true;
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
