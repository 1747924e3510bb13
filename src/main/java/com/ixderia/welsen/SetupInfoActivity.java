/*
 * Shows the stored car, driver and serial values from the setup record kept by DataManager in
 * three editable fields, plus the version string as read-only text. onCreate finds the views,
 * loads the record, fills the fields through GetValue and only then attaches a letters-and-digits
 * filter to each field. Pressing Back writes the three field texts into the same record and hands
 * it to DataManager before the screen closes.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixderia.welsen.network.Protocol;

import java.util.regex.Pattern;

public class SetupInfoActivity extends Activity
{
    private Context context;
    private EditText edit_car;
    private EditText edit_driver;
    private EditText edit_serial;
    private TextView text_version;
    private String value_carinfo;
    private String value_driverinfo;
    private String value_serialinfo;
    /**
     * Keep the three values as first loaded; nothing in this class changes them afterwards.
     */
    private String Fvalue_carinfo;
    private String Fvalue_driverinfo;
    private String Fvalue_serialinfo;
    private DataManager dataManager = DataManager.getInstance();
    /**
     * Setup record taken from DataManager in onCreate; GetValue reads it and onBackPressed writes
     * the edited fields into it before handing it back with setBBSetup.
     */
    private Protocol.BBSETUP mbsetup;
    private String CLASS_NAME = "SetupInfo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	context = this;
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setupinfoactivity);

    	mbsetup = dataManager.getBBSetup();
        
        edit_car = (EditText) findViewById(R.id.setupinfo_car_edittext);
        edit_driver = (EditText) findViewById(R.id.setupinfo_driver_edittext);
        edit_serial = (EditText) findViewById(R.id.setupinfo_serial_edittext);
        text_version = (TextView) findViewById(R.id.setupinfo_version_text_value);
        
        // This needs the views found and mbsetup loaded first, and runs before the filters are
        // set, which would blank a stored value that holds any other character.
        GetValue();

        edit_car.setFilters(new InputFilter[] {filterAlphaNum});
        edit_driver.setFilters(new InputFilter[] {filterAlphaNum});
        edit_serial.setFilters(new InputFilter[] {filterAlphaNum});
        edit_car.setPrivateImeOptions("defaultInputmode=english;");        
        edit_driver.setPrivateImeOptions("defaultInputmode=english;");   
        edit_serial.setPrivateImeOptions("defaultInputmode=english;");   
	}
    public void GetValue()
    {
    	LOGS.d(CLASS_NAME, "[" +new Throwable().getStackTrace()[0].getLineNumber()+ "] "+mbsetup.get_car_info());
    	LOGS.d(CLASS_NAME, "[" +new Throwable().getStackTrace()[0].getLineNumber()+ "] "+mbsetup.get_driver_info());
    	LOGS.d(CLASS_NAME, "[" +new Throwable().getStackTrace()[0].getLineNumber()+ "] "+mbsetup.get_serial_info());    	

    	value_carinfo = mbsetup.get_car_info();
    	value_driverinfo = mbsetup.get_driver_info();
    	value_serialinfo = mbsetup.get_serial_info();
    	
    	Fvalue_carinfo = value_carinfo;
    	Fvalue_driverinfo = value_driverinfo;
    	Fvalue_serialinfo = value_serialinfo;
    	
        edit_car.setText(mbsetup.get_car_info());
        edit_driver.setText(mbsetup.get_driver_info());
        edit_serial.setText(mbsetup.get_serial_info());
        text_version.setText(dataManager.getVersionString());
    }
    @Override
    public void onBackPressed()
    {
        // Every field is written back whatever its content, an empty one included, and this
        // happens before super.onBackPressed so the record is stored before the screen goes away.
        mbsetup.set_car_info(edit_car.getText().toString());
        mbsetup.set_driver_info(edit_driver.getText().toString());
        mbsetup.set_serial_info(edit_serial.getText().toString());
        dataManager.setBBSetup(mbsetup);
    	super.onBackPressed();
    	finish();
    }
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
    /**
     * Returning null keeps the inserted text and returning "" drops it whole, so pasting AB-12
     * inserts nothing rather than AB12. A deletion passes an empty source, which fails the +
     * pattern and returns "", so deleting still works.
     */
    protected InputFilter filterAlphaNum = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, 
                Spanned dest, int dstart, int dend) {

            // Reject any input that is not purely alphanumeric
            Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
            if (!ps.matcher(source).matches()) {
                return "";
            }

            return null;
        }
    };    
}
