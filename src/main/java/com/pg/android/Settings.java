/*
 * Lets the user edit the start and stop thresholds of the near zone, choose three alert tones and
 * toggle the sonar and admin flags. onCreate reads the current values from the extras of the
 * launching Intent and fills the views, and click listeners keep each meter/RSSI radio pair
 * mutually exclusive. The tone buttons open the system ringtone picker with request codes 1 to 3,
 * and onActivityResult writes the picked Uri into the matching Globals field. Pressing back packs
 * the edited values into a result Intent as strings and returns RESULT_OK to the caller.
 */
package com.pg.android;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

public class Settings extends AppCompatActivity {

	/**
	 * These view fields are null until onCreate looks them up, so the listeners and onBackPressed
	 * depend on onCreate having run first.
	 */
	RadioButton rbMeterStart=null;
	RadioButton rbRSSIStart=null;
	EditText etMeterStart=null;
	EditText etRssiStart=null;

	RadioButton rbMeterStop=null;
	RadioButton rbRSSIStop=null;
	EditText etMeterStop=null;
	EditText etRssiStop=null;
	CheckBox cbSonar=null;
	CheckBox cbAdmin=null;
	Button btnSoundStartNahfeld = null;
	Button btnSoundZiel = null;
	Button btnSoundZielNahfeld = null;
	Button btnSoundDefault = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nahfeld_setting);

		etMeterStart=findViewById(R.id.etMeterStart);
		etRssiStart=findViewById(R.id.etRSSIStart);
		rbMeterStart=findViewById(R.id.rbMeterStart);
		// Each listener unchecks its partner so that only one button of the pair stays checked;
		// rbRSSIStart is still null at this point but is assigned before any click can arrive,
		// since clicks are handled only after onCreate returns.
		rbMeterStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(rbMeterStart.isChecked()==true) {
					rbRSSIStart.setChecked(false);
				}
			}
		});
		rbRSSIStart=findViewById(R.id.rbRSSIStart);
		rbRSSIStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(rbRSSIStart.isChecked()==true) {
					rbMeterStart.setChecked(false);
				}
			}
		});

		etMeterStop=findViewById(R.id.etMeterStop);
		etRssiStop=findViewById(R.id.etRSSIStop);
		rbMeterStop=findViewById(R.id.rbMeterStop);
		// The stop pair uses the same manual exclusion as the start pair.
		rbMeterStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(rbMeterStop.isChecked()==true) {
					rbRSSIStop.setChecked(false);
				}
			}
		});
		rbRSSIStop=findViewById(R.id.rbRSSIStop);
		rbRSSIStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(rbRSSIStop.isChecked()==true) {
					rbMeterStop.setChecked(false);
				}
			}
		});

		btnSoundStartNahfeld = findViewById(R.id.btnSetToneStartNahfeld);
		btnSoundStartNahfeld.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1 routes the picked sound to Globals.enterNahzoneStart in
				// onActivityResult.
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Start Nahfeldzone betreten");
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				// Allow user to pick 'Default'
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				// Show only notifications sounds
				if (Globals.enterNahzoneStart != null) {
					// Preselects the current tone in the picker when one is set.
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Globals.enterNahzoneStart);
				}
				startActivityForResult(intent, 1);
			}
		});

		btnSoundZiel = findViewById(R.id.btnSetToneZiel);
		btnSoundZiel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 2 below routes the picked sound to Globals.enterZiel.
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Zielgebiet betreten");
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				// Allow user to pick 'Default'
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				// Show only notifications sounds
				if (Globals.enterZiel != null) {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Globals.enterZiel);
				}
				startActivityForResult(intent, 2);
			}
		});

		btnSoundZielNahfeld = findViewById(R.id.btnSetToneZielNahfeld);
		btnSoundZielNahfeld.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 3 below routes the picked sound to Globals.enterNahzoneZiel.
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Zielgebiet Nahzone betreten");
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				// Allow user to pick 'Default'
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				// Show only notifications sounds
				if (Globals.enterNahzoneZiel != null) {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Globals.enterNahzoneZiel);
				}
				startActivityForResult(intent, 3);
			}
		});

		btnSoundDefault = findViewById(R.id.btnSetToneDefault);
		btnSoundDefault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets all three tones to the same wav paths that Prefs uses as fallbacks; only
				// the Globals fields change here, nothing is written to Prefs.
				Globals.enterNahzoneStart = Uri.parse(String.valueOf(Globals.context.getExternalFilesDir(null)) + "/start_nahzone.wav");
				Globals.enterZiel = Uri.parse(String.valueOf(Globals.context.getExternalFilesDir(null))+"/ziel_zone.wav");
				Globals.enterNahzoneZiel = Uri.parse(Globals.context.getExternalFilesDir(null) + "/ziel_nahzone.wav");
			}
		});
		
		cbSonar=findViewById(R.id.cbSonarTone);
		cbAdmin=findViewById(R.id.cbAdmin);

		// Missing numeric extras read as 0 and 0.0; activStart must be present, and any value
		// other than "meter" in any letter case selects the RSSI button.
		int i=getIntent().getIntExtra("rssiStart", 0);
		double e=getIntent().getDoubleExtra("meterStart", 0.0);
		String activ=getIntent().getStringExtra("activStart");
		if (activ.compareToIgnoreCase("meter")==0) {
			rbMeterStart.setChecked(true);		
			rbRSSIStart.setChecked(false);
		}
		else {
			rbMeterStart.setChecked(false);		
			rbRSSIStart.setChecked(true);
		}
		// String.valueOf of a double always includes a decimal point, so 3 is shown as "3.0".
		etMeterStart.setText(String.valueOf(e));
		etRssiStart.setText(String.valueOf(i));

		i=getIntent().getIntExtra("rssiStop", 0);
		e=getIntent().getDoubleExtra("meterStop", 0.0);
		activ=getIntent().getStringExtra("activStop");
		if (activ.compareToIgnoreCase("meter")==0) {
			rbMeterStop.setChecked(true);		
			rbRSSIStop.setChecked(false);
		}
		else {
			rbMeterStop.setChecked(false);		
			rbRSSIStop.setChecked(true);
		}
		etMeterStop.setText(String.valueOf(e));
		etRssiStop.setText(String.valueOf(i));

		// Both check boxes default to checked when their extra is missing.
		boolean f=getIntent().getBooleanExtra("sonar", true);
		cbSonar.setChecked(f);

		f=getIntent().getBooleanExtra("admin", true);
		cbAdmin.setChecked(f);

	}
	@Override
	public void onBackPressed() {

		Intent intent = new Intent();
		// The raw field text goes back as String extras, although onCreate read int and double
		// extras, so the receiver must parse it and deal with text that is not a number.
		intent.putExtra("meterStart", String.valueOf(etMeterStart.getText().toString()));
		intent.putExtra("rssiStart", String.valueOf(etRssiStart.getText().toString()));
		if (rbMeterStart.isChecked()==true) {
			intent.putExtra("activStart", "meter");
		}
		else {
			intent.putExtra("activStart", "rssi");
		}
		intent.putExtra("meterStop", String.valueOf(etMeterStop.getText().toString()));
		intent.putExtra("rssiStop", String.valueOf(etRssiStop.getText().toString()));
		if (rbMeterStop.isChecked()==true) {
			intent.putExtra("activStop", "meter");
		}
		else {
			intent.putExtra("activStop", "rssi");
		}
		// The flags go back as the strings "1" or "0", not as booleans.
		intent.putExtra("sonar", (cbSonar.isChecked()) ? "1" : "0");
		intent.putExtra("admin", (cbAdmin.isChecked()) ? "1" : "0");

		// The result is set before finish so that the caller receives it.
		setResult(RESULT_OK, intent);
		finish();
		super.onBackPressed();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the Globals tone unchanged, and unknown request codes are
		// ignored; choosing Silent delivers a null picked Uri, which is stored as is.
		if (resultCode == RESULT_OK){
			switch (requestCode) {
				case (1): {
					Globals.enterNahzoneStart = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					break;
				}
				case (2): {
					Globals.enterZiel = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					break;
				}
				case (3): {
					Globals.enterNahzoneZiel = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					break;
				}
			}


		}

	}
}
