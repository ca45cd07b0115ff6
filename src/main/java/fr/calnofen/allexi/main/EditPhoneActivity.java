package fr.calnofen.allexi.main;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Where the user changes a wrong phone number ("wrong number" on the SMS confirmation screen).
 */
public class EditPhoneActivity extends AppCompatActivity {
}
