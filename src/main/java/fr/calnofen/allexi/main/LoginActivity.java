package fr.calnofen.allexi.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.welremex.tessa.demo.R;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.snackbar.Snackbar;

import fr.calnofen.allexi.components.SnackBar;
import fr.calnofen.allexi.network.Network;
import fr.calnofen.allexi.network.URL;
import fr.calnofen.allexi.network.UrlTag;
import fr.calnofen.allexi.utils.Utils;
import fr.calnofen.allexi.utils.Variables;

import org.json.JSONObject;

/**
 * The sign-in screen. mContext keeps its last instance, so that the screens it opens (the SMS
 * confirmation after sign-up) can sign in again through it.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";

    public static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_login);
        EditText username = findViewById(R.id.username);
        EditText password = findViewById(R.id.password);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        findViewById(R.id.button_login).setOnClickListener(v -> {
            for (EditText field : new EditText[]{username, password}) {
                if (field.getText().toString().isEmpty()) {
                    field.setError(getString(R.string.isEmpty));
                    return;
                }
            }
            preferences.edit()
                    .putString(Variables.TOKEN.USR_NAME, username.getText().toString())
                    .putString(Variables.TOKEN.PWD, password.getText().toString())
                    .apply();
            loginRequest(this, true);
        });
        // Stored credentials (logout() clears them) sign in at once.
        if (!preferences.getString(Variables.TOKEN.USR_NAME, "").isEmpty() && !preferences.getString(Variables.TOKEN.PWD, "").isEmpty()) {
            loginRequest(this, true);
        }
    }

    /**
     * Signs in to the booking server with the username and password stored in preferences. On
     * success the user is logged in and the sign-in screen closes, back to the main screen.
     *
     * @param showErrors true to show a failure on the screen; false for a sign-in the app makes on
     *                   its own (after the SMS check), whose failure is only logged.
     */
    public static void loginRequest(final Context context, final boolean showErrors) {
        if (context == null) {
            Utils.INSTANCE.loge(TAG, "Connexion impossible : écran de connexion absent");
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ANRequest.PostRequestBuilder request = Network.Builder.Companion
                .post(URL.LOGIN)
                .setTag(UrlTag.LOGIN)
                .setContentType("application/x-www-form-urlencoded")
                .addUrlEncodeFormBodyParameter(Variables.TOKEN.USR_NAME, preferences.getString(Variables.TOKEN.USR_NAME, ""))
                .addUrlEncodeFormBodyParameter(Variables.TOKEN.PWD,      preferences.getString(Variables.TOKEN.PWD, ""));
        Network.Companion.request(request).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("statusCode") == 200) {
                    Variables.IS_LOGGED_IN = true;
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                    // The main screen starts over signed in, as logout() makes it start over signed out.
                    if (Variables.BASE_ACTIVITY != null && !Variables.BASE_ACTIVITY.isDestroyed()) Variables.BASE_ACTIVITY.recreate();
                } else {
                    loginFailed(context, showErrors, response.optString("statusMessage"));
                }
            }

            @Override
            public void onError(ANError anError) {
                loginFailed(context, showErrors, anError.getMessage());
            }
        });
    }

    private static void loginFailed(Context context, boolean showErrors, String message) {
        Utils.INSTANCE.loge(TAG, "ERREUR connexion : " + message);
        if (showErrors && context instanceof Activity) {
            new SnackBar(((Activity) context).findViewById(android.R.id.content)).show("ERREUR : Impossible de vous connecter", Snackbar.LENGTH_LONG);
        }
    }
}
