package fr.calnofen.allexi.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.welremex.tessa.demo.R;

/**
 * Where the user changes a wrong phone number ("wrong number" on the SMS confirmation screen). The
 * new number is stored under "mobile" and a new SMS confirmation shows it, in place of the old one.
 */
public class EditPhoneActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_phone);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final EditText phone = findViewById(R.id.phone);
        phone.setText(preferences.getString("mobile", ""));
        findViewById(R.id.button_action).setOnClickListener(v -> {
            String number = phone.getText().toString();
            if (number.isEmpty()) {
                phone.setError(getString(R.string.isEmpty));
                return;
            }
            preferences.edit().putString("mobile", number).apply();
            // CLEAR_TOP closes the SMS confirmation beneath, so only the new one is left.
            startActivity(new Intent(this, ConfirmSmsActivity.class)
                    .putExtra("phone", number)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
    }
}
