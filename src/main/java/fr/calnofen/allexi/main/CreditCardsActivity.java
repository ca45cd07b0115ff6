package fr.calnofen.allexi.main;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The bank cards screen: joined with the cards screen.
 */
public class CreditCardsActivity extends AppCompatActivity {}
