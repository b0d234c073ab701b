/*
 * Shows a settings screen built entirely in code, with fields for a dev server address and port, a
 * metrics collector address and port, and two checkboxes. All of them are backed by the
 * "EvteNiaClient" private shared preferences. onCreate builds the views, which assigns the widget
 * fields, then fills them from the preferences, and only after that attaches the listeners. Save
 * writes every field back and closes the screen, while Cancel closes it without writing anything.
 */
package com.evtenia.speed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Space;
import android.widget.TextView;

public class PZSettingsActivity extends Activity {

    private EditText serverIpEditText;
    private EditText portEditText;
    private CheckBox useDevServerCheckBox;
	private EditText collectorIpEditText;
	private EditText collectorPortEditText;
    private CheckBox usePzCheckBox;
	private Button saveButton;
    private Button cancelButton;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutParams layouParams = new LayoutParams((int)LayoutParams.MATCH_PARENT, (int) LayoutParams.MATCH_PARENT);
		setContentView(getSettingsLayout(), layouParams);
		
		// This must follow setContentView(getSettingsLayout()), which creates the EditText and
		// CheckBox fields this call writes into; before that they are null.
		showDataFromPrefs();
		
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		saveButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveDetails();
				finish();
			}
		});
		
	}
	
	private View getSettingsLayout(){
		
		LinearLayout linearLayout= new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(10, 10, 10, 10);
		
		// header
		TextView headerText = new TextView(this);
		headerText.setText(getAppName() + " - PZ Settings");
		headerText.setTextSize(22);
		
		// container for server
		LinearLayout hLayoutDevServer = new LinearLayout(this);
		hLayoutDevServer.setOrientation(LinearLayout.HORIZONTAL);
		
		// create widgets
		serverIpEditText = new EditText(this);
		serverIpEditText.setHint("pz dev server ip");
		serverIpEditText.setSingleLine(true);
		// A raw input type only asks for a numeric keyboard with a decimal point, which suits
		// dotted addresses. It installs no key listener, so other characters can still reach the
		// field, and putPort catches ports that fail to parse.
		serverIpEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		portEditText = new EditText(this);
		portEditText.setHint("port");;
		portEditText.setSingleLine(true);
		portEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		LinearLayout.LayoutParams lParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 on both fields makes them split the spare width of the row equally. The same
		// params object is reused below for the weighted spacers.
		lParams2.weight = 1.0f;
		hLayoutDevServer.addView(serverIpEditText, lParams2);
		hLayoutDevServer.addView(portEditText, lParams2);
		
		// container for collector
		LinearLayout hLayoutCollector = new LinearLayout(this);
		hLayoutCollector.setOrientation(LinearLayout.HORIZONTAL);
		hLayoutDevServer.setOrientation(LinearLayout.HORIZONTAL);
		
		collectorIpEditText = new EditText(this);
		collectorIpEditText.setHint("metrics server ip");
		collectorIpEditText.setSingleLine(true);
		collectorIpEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		collectorPortEditText = new EditText(this);
		collectorPortEditText.setHint("port");
		collectorPortEditText.setSingleLine(true);
		collectorPortEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		LinearLayout.LayoutParams lParamsLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lParamsLayout.weight = 1.0f;
		hLayoutCollector.addView(collectorIpEditText, lParamsLayout);
        hLayoutCollector.addView(collectorPortEditText, lParamsLayout);
		
		// checkbox
		LinearLayout hLayoutChBx=new LinearLayout(this);
		hLayoutChBx.setOrientation(LinearLayout.HORIZONTAL);
		
		useDevServerCheckBox= new CheckBox(this);
		useDevServerCheckBox.setText("Use Dev Server");
		CheckBox gcmCheckBox = new CheckBox(this);
		gcmCheckBox.setText("Use Metrics Ip");
		usePzCheckBox= new CheckBox(this);
		usePzCheckBox.setText("Use PZ");

		hLayoutChBx.addView(useDevServerCheckBox);
		// The weighted Space takes the free width, which pushes the Use PZ checkbox to the right
		// edge; the same layout separates Cancel and Save.
		hLayoutChBx.addView(new Space(this), lParams2);
		hLayoutChBx.addView(usePzCheckBox);

		// save / cancel
		LinearLayout hLayoutGcmBx=new LinearLayout(this);
		hLayoutGcmBx.setOrientation(LinearLayout.HORIZONTAL);
		
		cancelButton = new Button(this);
		cancelButton.setText("Cancel");
		
		saveButton = new Button(this);
		saveButton.setText("Save");
		
		hLayoutGcmBx.addView(cancelButton);
		hLayoutGcmBx.addView(new Space(this), lParams2);
		hLayoutGcmBx.addView(saveButton);
		
		// add widgets
		LinearLayout.LayoutParams lParams = new LayoutParams(-1, LayoutParams.WRAP_CONTENT);
		lParams.setMargins(10, 10, 10, 10);
		
		linearLayout.addView(headerText, lParams);
		linearLayout.addView(hLayoutDevServer, lParams);
		linearLayout.addView(hLayoutCollector, lParams);
		linearLayout.addView(hLayoutChBx, lParams);
		// In the vertical root, this weighted Space absorbs the leftover height, which keeps the
		// Cancel and Save row at the bottom.
		linearLayout.addView(new Space(this), lParams2);
		linearLayout.addView(hLayoutGcmBx, lParams);
		
		return linearLayout;
	}
	
	private String getAppName() {
		try{
			return getApplicationInfo().loadLabel(getPackageManager()).toString();
		}catch (Exception e) {
			// Any failure while reading the label falls back to "N/A", so the header still shows.
			return "N/A";
		}
	}
	
	private void showDataFromPrefs() {
		SharedPreferences prefs = getSharedPrefs(this);
		
		String dev_server = prefs.getString("dev_server", null);
		// An absent or empty address leaves the field blank so its hint shows. saveDetails stores
		// an empty field as "", which ends up back in this case.
		if (dev_server != null && !dev_server.isEmpty()) {
			serverIpEditText.setText(dev_server);
		}		
		// Ports are kept as long values. When a port is absent, 8811 and 56789 are shown as
		// defaults, so pressing Save without edits then stores those defaults.
		portEditText.setText(prefs.getLong("dev_port", 8811)+ "");
		
		String collector_ip = prefs.getString("dev_collector_ip",null);
		if (collector_ip != null && !collector_ip.isEmpty()) {
			collectorIpEditText.setText(collector_ip);
		}
		collectorPortEditText.setText(prefs.getLong("dev_collector_port", 56789)+ "");
		boolean dev_enabled = prefs.getBoolean("dev_enabled", false);
		useDevServerCheckBox.setChecked(dev_enabled);
	
	    boolean use_pz = prefs.getBoolean("use_pz",false);
        usePzCheckBox.setChecked(use_pz);
	}
	
	private void saveDetails() {
		SharedPreferences prefs = getSharedPrefs(this);
		SharedPreferences.Editor edit =prefs.edit();
		
		// This catch wraps all the puts, so an unexpected failure skips the remaining puts but not
		// the commit below.
		try {
			String serverIp= serverIpEditText.getText().toString();
			if (serverIp != null ) {
				edit.putString("dev_server", serverIp);
			}
			// An empty or non-numeric port is not stored, so its previous value is kept while
			// the other settings are still saved.
			putPort(edit, "dev_port", portEditText);

			String collectorIp= collectorIpEditText.getText().toString();
			if (collectorIp != null ) {
				edit.putString("dev_collector_ip", collectorIp);
			}

			putPort(edit, "dev_collector_port", collectorPortEditText);
			edit.putBoolean("dev_enabled", useDevServerCheckBox.isChecked());
            edit.putBoolean("use_pz", usePzCheckBox.isChecked());

        } catch (Exception e) {
            e.printStackTrace();
		}
		
		// commit() runs even if a port could not be parsed, so the other values are still stored.
		edit.commit();
	}

	private static void putPort(SharedPreferences.Editor edit, String key, EditText field) {
		try {
			// The port is parsed as an int and widened to long, matching the getLong reads in
			// showDataFromPrefs. For example, "8811" is stored as 8811L, while "99999999999"
			// exceeds the int range and is rejected just like non-numeric text.
			edit.putLong(key, Integer.parseInt(field.getText().toString()));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	private static SharedPreferences getSharedPrefs(Context context) {
		// Both showDataFromPrefs and saveDetails go through this method, so they read and write
		// the same private file.
		return context.getSharedPreferences("EvteNiaClient", Context.MODE_PRIVATE);
	}
	


}
