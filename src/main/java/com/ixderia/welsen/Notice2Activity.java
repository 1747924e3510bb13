/*
 * Steps through a four-page guide in which each page shows one of four images and a matching
 * Olleh_Wifi_Sequence string. The field index holds the current page. Prev and Next move it by
 * one, clamp it to 1..4, and then make only the matching image visible. OK and Back both finish
 * the screen. onStop clears the image drawables while the screen is hidden, and onRestart loads
 * them again.
 */
package com.ixderia.welsen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Notice2Activity extends Activity {
	private Context context;
	private DataManager dataManager = DataManager.getInstance();

	private Button btn_prev;
	private Button btn_next;
	private Button btn_ok;
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;	
	private ImageView imageView4;	
	private TextView textView;
	/**
	 * Starts at 1 to match the first image and text set in onCreate. The buttons keep it between 1
	 * and 4.
	 */
	private int index = 1;
	
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		context = this;
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.notice2);
		
		btn_prev =    (Button)findViewById(R.id.Notice2_Button1);
		btn_next =    (Button)findViewById(R.id.Notice2_Button2);
		btn_ok =    (Button)findViewById(R.id.Notice2_Button3);
		
		imageView1 = (ImageView)findViewById(R.id.Notice2_Image1);
		imageView2 = (ImageView)findViewById(R.id.Notice2_Image2);
		imageView3 = (ImageView)findViewById(R.id.Notice2_Image3);
		imageView4 = (ImageView)findViewById(R.id.Notice2_Image4);
		
		textView =(TextView)findViewById(R.id.Notice2_Text);

		// Only image 1 is set visible here. The other three keep their layout visibility until a
		// button redraws the page.
		imageView1.setVisibility(View.VISIBLE);
		textView.setText(R.string.Olleh_Wifi_Sequence_1);
		
		btn_ok.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		btn_prev.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// On page 1 the decrement gives 0, the clamp sets it back to 1, and case 1 redraws
				// the same page.
				index--;
				
				// Because of the clamp, the default branch is never reached from Prev.
				if(index <= 1) index = 1;
				
				// Each case makes one image visible and sets the other three to GONE, so the shown
				// image and text always match index.
				switch(index)
				{
					
				case 1:
					imageView1.setVisibility(View.VISIBLE);
					imageView2.setVisibility(View.GONE);
					imageView3.setVisibility(View.GONE);
					imageView4.setVisibility(View.GONE);
					textView.setText(R.string.Olleh_Wifi_Sequence_1);
					break;
					
				case 2:
					imageView1.setVisibility(View.GONE);
					imageView2.setVisibility(View.VISIBLE);
					imageView3.setVisibility(View.GONE);
					imageView4.setVisibility(View.GONE);
					textView.setText(R.string.Olleh_Wifi_Sequence_2);
					break;
					
				case 3:
					imageView1.setVisibility(View.GONE);
					imageView2.setVisibility(View.GONE);
					imageView3.setVisibility(View.VISIBLE);
					imageView4.setVisibility(View.GONE);
					textView.setText(R.string.Olleh_Wifi_Sequence_3);
					break;

				case 4:
					imageView1.setVisibility(View.GONE);
					imageView2.setVisibility(View.GONE);
					imageView3.setVisibility(View.GONE);
					imageView4.setVisibility(View.VISIBLE);
					textView.setText(R.string.Olleh_Wifi_Sequence_4);
					break;
					
				default:
					break;
				}
			}
		});
		
		btn_next.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// On page 4 the increment gives 5, the clamp sets it back to 4, and case 4 redraws
				// the last page.
				index++;
				
				if(index >= 4) index = 4;
				
				switch(index)
				{
					
				case 1:
					imageView1.setVisibility(View.VISIBLE);
					imageView2.setVisibility(View.GONE);
					imageView3.setVisibility(View.GONE);
					imageView4.setVisibility(View.GONE);
					textView.setText(R.string.Olleh_Wifi_Sequence_1);
					break;
					
				case 2:
					imageView1.setVisibility(View.GONE);
					imageView2.setVisibility(View.VISIBLE);
					imageView3.setVisibility(View.GONE);
					imageView4.setVisibility(View.GONE);
					textView.setText(R.string.Olleh_Wifi_Sequence_2);
					break;
					
				case 3:
					imageView1.setVisibility(View.GONE);
					imageView2.setVisibility(View.GONE);
					imageView3.setVisibility(View.VISIBLE);
					imageView4.setVisibility(View.GONE);
					textView.setText(R.string.Olleh_Wifi_Sequence_3);
					break;

				case 4:
					imageView1.setVisibility(View.GONE);
					imageView2.setVisibility(View.GONE);
					imageView3.setVisibility(View.GONE);
					imageView4.setVisibility(View.VISIBLE);
					textView.setText(R.string.Olleh_Wifi_Sequence_4);
					break;
					
				default:
					break;
				}
			}
		});
	}
	
	public void finish() 
	{
		super.finish(); 
	}
	
	/**
	 * Back finishes the screen directly, the same as the OK button.
	 */
	public void onBackPressed() 
	{
		finish();
	}
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	protected void onPause() 
	{
		super.onPause();
	}
	
	protected void onRestart() 
	{
		super.onRestart();
		
		// Puts back the four images that onStop cleared.
		imageView1.setImageResource(R.drawable.olleh_wifi01);
		imageView2.setImageResource(R.drawable.olleh_wifi02);
		imageView3.setImageResource(R.drawable.olleh_wifi03);
		imageView4.setImageResource(R.drawable.olleh_wifi04);
	}
	
	protected void onResume() 
	{
		super.onResume();	
	}
	
	protected void onStop() 
	{
		super.onStop();	
		
		// Dropping the drawables frees the images while the activity is stopped. onRestart sets
		// the olleh_wifi resources back before the screen is shown again.
		imageView1.setImageDrawable(null);
		imageView2.setImageDrawable(null);
		imageView3.setImageDrawable(null);
		imageView4.setImageDrawable(null);
		
	}
}
