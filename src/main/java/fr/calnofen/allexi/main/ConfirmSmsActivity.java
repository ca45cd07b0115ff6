/*
 * Screen where the user confirms a phone number with a code received by SMS. onCreate shows the
 * number passed in the intent and watches the PinCode field. Once the field holds CODE_LENGTH
 * characters, checkSmsCode posts the stored user id, the login password and the code. On status
 * 200 it runs LoginActivity's login request and closes the screen. The resend button stores the
 * displayed number under "mobile" and posts it with the user id. Both requests branch on
 * statusCode in the JSON reply and report the result in a snackbar.
 */
package fr.calnofen.allexi.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.snackbar.Snackbar;
import com.welremex.tessa.demo.R;

import fr.calnofen.allexi.components.SnackBar;
import fr.calnofen.allexi.components.codeinput.PinCode;
import fr.calnofen.allexi.network.Network;
import fr.calnofen.allexi.network.URL;
import fr.calnofen.allexi.network.UrlTag;
import fr.calnofen.allexi.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmSmsActivity extends AppCompatActivity {
    private final String    TAG = "ConfirmSmsActivity";

    /**
     * Default shared preferences. They supply usr_id and mobile to both requests and receive
     * mobile from the resend button.
     */
    private SharedPreferences mPreferences;
    /**
     * Overlay shown while a code check is in flight and faded out when a reply or an error
     * arrives.
     */
    private View mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_sms);

        mLoadingView = findViewById(R.id.loading_layout);

        final TextView mPhone = findViewById(R.id.telephone);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no number to show, so the screen closes immediately. A bundle
        // that lacks a phone key shows an empty string instead.
        if (extras == null) {
            Utils.INSTANCE.loge(TAG, "Impossible de récupérer le numéro de téléphone");
            finish();
            return;
        }
        mPhone.setText(extras.getString("phone",""));

        final PinCode code = findViewById(R.id.pin_code);
        // Asks for the soft keyboard to stay visible whenever the code field gains focus.
        code.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit. The check therefore fires each time the length reaches
                // CODE_LENGTH, including again after a character is deleted and retyped.
                if (code.length() == PinCode.CODE_LENGTH) {
                    checkSmsCode(code);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        TextView mWrongPhone = findViewById(R.id.wrong_phone);
        mWrongPhone.setOnClickListener(v -> startActivity(new Intent(ConfirmSmsActivity.this, EditPhoneActivity.class)));

        Button mResendCode = findViewById(R.id.resend_code);
        mResendCode.setOnClickListener(v -> {

            //----Save Phone number in preferences
            SharedPreferences.Editor editor = mPreferences.edit();
            // Saves the number as displayed; resendSmsCode then reads it back from preferences
            // under the same key.
            editor.putString("mobile", mPhone.getText().toString());
            editor.apply();

            // The button is re-enabled only on a network error or an unparsable reply. After a
            // parsed reply of any status it stays disabled.
            v.setEnabled(false);
            resendSmsCode();
        });
    }

    private void resendSmsCode() {
        String phone        = mPreferences.getString("mobile","");
        // Sends -1 as the user id when none is stored.
        int    loggedUserId = mPreferences.getInt("usr_id",-1);

        ANRequest.PostRequestBuilder request = Network.Builder.Companion
                .post(URL.RESEND_SMS)
                .setTag(UrlTag.RESEND_SMS)
                .setContentType("multipart/form-data")
                .addBodyParameter("phone", phone)
                .addBodyParameter("userId", String.valueOf(loggedUserId));

        Utils.INSTANCE.logd(TAG,"resendSmsCode : Phone = "+phone);

        Network.Companion.request(request).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only 200, 400 and 403 produce a message. Any other status passes silently,
                    // but setLoadingViewGone still runs.
                    switch (response.getInt("statusCode")) {
                        case 200:
                            new SnackBar(findViewById(android.R.id.content)).show("Le SMS à correctement été envoyé", Snackbar.LENGTH_LONG);
                            break;
                        case 400:
                            Utils.INSTANCE.loge(TAG, "ERREUR : " + response.getString("statusMessage"));
                            new SnackBar(findViewById(android.R.id.content)).show("ERREUR : L'id utilisateur est incorrect", Snackbar.LENGTH_LONG);
                            break;
                        case 403:
                            Utils.INSTANCE.loge(TAG, "ERREUR : " + response.getString("statusMessage"));
                            new SnackBar(findViewById(android.R.id.content)).show("ERREUR : vous avez atteint la limite d'envoi de SMS", Snackbar.LENGTH_LONG);
                            break;
                    }
                    setLoadingViewGone();
                } catch (JSONException e) {
                    Utils.INSTANCE.loge(TAG, "Erreur, impossible de renvoyer le code SMS : " + e.getMessage());
                    new SnackBar(findViewById(android.R.id.content)).show("ERREUR : Impossible de renvoyer le code SMS", Snackbar.LENGTH_LONG);
                    setLoadingViewGone();
                    findViewById(R.id.resend_code).setEnabled(true);
                }
            }

            @Override
            public void onError(ANError anError) {
                new SnackBar(findViewById(android.R.id.content)).show("ERREUR : Impossible de renvoyer le code SMS", Snackbar.LENGTH_LONG);
                setLoadingViewGone();
                findViewById(R.id.resend_code).setEnabled(true);
            }
        });
    }

    private void checkSmsCode(PinCode pinCode) {
        int loggedUserId = mPreferences.getInt("usr_id",-1);
        StringBuilder smsCode = new StringBuilder();
        // Empty slots come back as null and are skipped, so the string holds only the characters
        // actually entered.
        for (Character c : pinCode.getCode()) {
            if (c != null) {
                smsCode.append(c.toString());
            }
        }

        // Unlike the resend call, this request is form-url-encoded and also carries the login
        // password from BaseActivity.
        ANRequest.PostRequestBuilder request = Network.Builder.Companion
                .post(URL.CHECK_SMS)
                .setTag(UrlTag.CHECK_SMS)
                .setContentType("application/x-www-form-urlencoded")
                .addUrlEncodeFormBodyParameter("userId",    Integer.toString(loggedUserId))
                .addUrlEncodeFormBodyParameter("password",  BaseActivity.getLoginPassword())
                .addUrlEncodeFormBodyParameter("smsCode",   smsCode.toString());
        Network.Companion.request(request).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    switch (response.getInt("statusCode")) {
                        case 200:
                            Utils.INSTANCE.logi(TAG, response.getString("statusMessage"));

                            //----Send login request
                            LoginActivity.loginRequest(LoginActivity.mContext, false);

                            //----hide keyboard
                            hideKeyboard(ConfirmSmsActivity.this);

                            finish();
                            break;
                        case 400:
                            Utils.INSTANCE.loge(TAG, "ERREUR : " + response.getString("statusMessage"));
                            new SnackBar(findViewById(android.R.id.content)).show("ERREUR : L'id utilisateur est incorrect", Snackbar.LENGTH_LONG);
                            break;
                        case 403:
                            Utils.INSTANCE.loge(TAG, "ERREUR : " + response.getString("statusMessage"));
                            new SnackBar(findViewById(android.R.id.content)).show("ERREUR : Le nombre de demande a été dépassé", Snackbar.LENGTH_LONG);
                            break;
                    }
                } catch (JSONException e) {
                    Utils.INSTANCE.loge("LoginActivity", "Erreur inscription : " + e.getMessage());
                    new SnackBar(findViewById(android.R.id.content)).show("ERREUR : Impossible de valider le code SMS", Snackbar.LENGTH_LONG);
                }
                // Runs for every parsed reply and for a JSON error; only status 200 also closes
                // the screen.
                setLoadingViewGone();
            }

            @Override
            public void onError(ANError anError) {
                new SnackBar(findViewById(android.R.id.content)).show("ERREUR : Impossible de valider le code SMS", Snackbar.LENGTH_LONG);
                setLoadingViewGone();
            }
        });

        // The overlay is shown after the request has been handed to the network layer.
        setLoadingViewVisible();
    }

    private void setLoadingViewVisible() {
        //----Show loading
        mLoadingView.setVisibility(View.VISIBLE);
        // Visibility is set before the fade-in starts so the animation is drawn.
        Animation slide = AnimationUtils.loadAnimation(ConfirmSmsActivity.this, R.anim.fade_in);
        mLoadingView.startAnimation(slide);

        //----hide keyboard
        hideKeyboard(ConfirmSmsActivity.this);
    }

    /**
     * Sets the overlay to GONE only when the fade-out ends, so it keeps covering the screen during
     * the fade.
     */
    private void setLoadingViewGone() {
        Animation slide = AnimationUtils.loadAnimation(ConfirmSmsActivity.this, R.anim.fade_out);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) { mLoadingView.setVisibility(View.GONE); }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        mLoadingView.startAnimation(slide);
    }

    /**
     * Hide Keyboard
     */
    public void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // With no focused view, a new View that is not attached to any window is used. Its window
        // token is null, so the hide request names no window.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        // getSystemService can return null, in which case nothing is hidden.
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
