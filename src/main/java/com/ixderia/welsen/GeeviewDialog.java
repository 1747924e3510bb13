/*
 * Builds an untitled dialog with one, two or three buttons and reports which one was pressed. The
 * constructor picks the layout from button_number and sets this class as the click listener of
 * each button it finds. onClick passes 1, 2 or 3 to the caller's onClickCustomButton and then
 * dismisses the dialog. The set_ and get_ methods change the title, message and button labels
 * after construction, and a label setter for a button the layout lacks does nothing.
 */
package com.ixderia.welsen;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class GeeviewDialog extends Dialog implements android.view.View.OnClickListener {

	private TextView text_title, text_message;
	private Button btn1, btn2, btn3;
	private onClickCustomButton mListener = null;

	public interface onClickCustomButton {
		void onClickButton(int number);
	}

	public GeeviewDialog(Context context, int button_number, onClickCustomButton mOnClickListener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Only 3 and 2 add extra buttons; any other value, such as 1, 0 or a negative, uses the
		// one-button layout and leaves btn2 and btn3 null.
		if (button_number == 3) {
			setContentView(R.layout.geeview3btndialog);
		
			btn3 = (Button) findViewById(R.id.custom_dialog_Button03);
			btn3.setOnClickListener(this);
			btn2 = (Button) findViewById(R.id.custom_dialog_Button02);
			btn2.setOnClickListener(this);
			
		} else if (button_number == 2) {
			setContentView(R.layout.geeview2btndialog);
			
			btn2 = (Button) findViewById(R.id.custom_dialog_Button02);
			btn2.setOnClickListener(this);
		} else {
			setContentView(R.layout.geeview1btndialog);
		}
		
		mListener = mOnClickListener;
		
		// All three layouts are read for Button01, so btn1 is wired after the branch whatever the
		// count.
		btn1 = (Button) findViewById(R.id.custom_dialog_Button01);
		btn1.setOnClickListener(this);
		
		
		text_title = (TextView) findViewById(R.id.custom_dialog_title);
		text_message = (TextView) findViewById(R.id.custom_dialog_message);
		
		// Colour 0 is fully transparent, so only the layout's own drawing shows behind the
		// content.
		getWindow().getDecorView().setBackgroundColor(0);
	}

	public void set_message(String message) {
		text_message.setText(message);
	}

	public String get_title() {
		return text_title.getText().toString();
	}
	
	public String get_message() {
		return text_message.getText().toString();
	}

	public void set_title(String title) {
		text_title.setText(title);
	}
	
	public void set_btn1_name(String name) {
		if (btn1 != null) {
			btn1.setText(name);
		}
	}
	
	public void set_btn2_name(String name) {
		if (btn2 != null) {
			btn2.setText(name);
		}
	}
	
	public void set_btn3_name(String name) {
		if (btn3 != null) {
			btn3.setText(name);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			return super.dispatchKeyEvent(event);
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onClick(View v) {
		// With no listener a click does nothing and the dialog stays open; otherwise it closes
		// after the callback returns.
		if (mListener != null) {
			if (btn1 != null && v.equals(btn1)) {
				mListener.onClickButton(1);
				dismiss();
			} else if (btn2 != null && v.equals(btn2)) {
				mListener.onClickButton(2);
				dismiss();
			} else if (btn3 != null && v.equals(btn3)) {
				mListener.onClickButton(3);
				dismiss();
			}
		}
	}
}
