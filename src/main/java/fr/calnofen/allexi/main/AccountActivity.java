package fr.calnofen.allexi.main;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The account screen of the in-app card payment service.
 */
public class AccountActivity extends AppCompatActivity {

    /**
     * The identity documents the account asks for.
     */
    public enum DocumentType {
        CNI_RECTO,
        CNI_VERSO,
        PASSPORT
    }
}
