/*
 * Registers a box reached over its own Wi-Fi, or renames an entry already in the list. In onCreate
 * it copies either the selected DataManager entry (EX path) or the last list entry, which it then
 * removes. It lays out the screen and starts a worker thread that joins the Wi-Fi and runs
 * connectpassEx over a new ManagerSocket. The worker posts its result to mThreadHandler on the
 * main thread, while mTimerHandler shows a 20-second countdown in half-second ticks. Success
 * reveals the nickname field and add button, whose click stores the entry. Failure opens a
 * cancel/retry dialog, and retry reruns the worker.
 */
package com.ixderia.welsen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixderia.welsen.network.ManagerSocket;
import com.ixderia.welsen.network.Protocol;

public class ButtonAddActivity extends Activity {

	private final String CLASS_NAME = "ButtonAddActivity.class";

	// 제어용 상수
	private final int ADD_FINISH = 1;
	/**
	 * ADD_FAIL and ADD_SUCCESS travel in Message.arg1 with what set to 0, so that
	 * removeMessages(0) in onDestroy can clear them; ADD_FINISH only appears as a case label.
	 */
	private final int ADD_FAIL = 2;
	private final int ADD_SUCCESS = 3;

	// 공용 클래스 및 객체 선언
	private DataManager dataManager = DataManager.getInstance();
	private GeeviewDialog gDialog; // 경고창용.
	private Context context;
	private Button addButton;
	private TextView title_text, msg_text;
	private ImageView add_pic;
	private EditText nickname;
	private TextView countdown_text;
	/**
	 * Counts half-second ticks from 0 to 40, and each even value 2k shows 20 minus k seconds. It
	 * is written by the worker, read by the timer, and set to 50 on success to stop the timer.
	 */
	private int countdown;
	/**
	 * bblistinfo is the working copy that a new registration stores; tempbli is the list entry it
	 * was copied from.
	 */
	ArrayAdapters.BBListInfo bblistinfo, tempbli;

	/**
	 * Read from the "EX" extra, defaulting to false. When true, the already selected entry is
	 * renamed; when false, the freshly added last entry is registered.
	 */
	private boolean ex_version = false;
	/**
	 * Set in onDestroy so that a result the worker posts later is ignored by mThreadHandler.
	 */
	private boolean destroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()
				+ "["
				+ new Throwable().getStackTrace()[0].getLineNumber()
				+ "] ~~~~~~~~~~~~~~~~~~~");
		super.onCreate(savedInstanceState);

		Intent getIntent = getIntent();
		ex_version = getIntent.getBooleanExtra("EX", false);

		context = this;
		// 스크린 화면을 항상 on상태로 유지 (Screen never sleep)
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.buttonaddactivity);

		if (ex_version == true) {
			int index = dataManager.getSelectBB();
			tempbli = dataManager.getBbLists().get(index);
			// The copy gets the password "tibet", 0 and false. On the EX path only its name and
			// SSID are used, because the click edits the list entry itself.
			bblistinfo = new ArrayAdapters.BBListInfo(tempbli.bbName, tempbli.bbSerial,
					"tibet", 0, false, tempbli.bbSSID, tempbli.changepwd,
					tempbli.ver, tempbli.fwprefix, tempbli.getConnType());
			LOGS.d(CLASS_NAME,
					("[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "));
		} else {
			// Takes the last entry; with an empty list, size() - 1 is -1 and get throws.
			tempbli = dataManager.getBbLists().get(
					dataManager.getBbLists().size() - 1);

			bblistinfo = new ArrayAdapters.BBListInfo(tempbli.bbName, tempbli.bbSerial,
					"tibet", 0, false, tempbli.bbSSID, tempbli.changepwd,
					tempbli.ver, tempbli.fwprefix, tempbli.getConnType());

			// Head Spot bb 추가시, 더미로 등록된거 삭제
			dataManager.getBbLists().remove(dataManager.getBbLists().size() - 1);
			LOGS.d(CLASS_NAME,
					("[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "));
		}

		// view 객체 설정
		addButton = (Button) findViewById(R.id.buttonaddactivity_add);
		title_text = (TextView) findViewById(R.id.button_add_title);
		msg_text = (TextView) findViewById(R.id.button_add_msg);
		add_pic = (ImageView) findViewById(R.id.button_model_Image);
		nickname = (EditText) findViewById(R.id.button_nickname);
		countdown_text = (TextView) findViewById(R.id.button_add_countdown);

		title_text.setText(R.string.ButtonAdd_Title);
		msg_text.setText(R.string.ButtonAdd_Msg);

		// Case-insensitive match, so "ws_6000hd" also picks the model picture; any other name
		// shows the fallback image.
		if (bblistinfo.bbName.equalsIgnoreCase("WS_6000HD")) {
			add_pic.setImageResource(R.drawable.ws_6000hd);
		} else {
			add_pic.setImageResource(R.drawable.unknown);
		}

		// - 모델 사진 사이즈 설정.
		Display device_display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int dev_width;
		int dev_height;
		// Older releases read the size through getWidth/getHeight, newer ones fill a Point.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
			dev_height = device_display.getHeight();
			dev_width = device_display.getWidth();
		} else {
			Point size = new Point();
			device_display.getSize(size);
			dev_height = size.y;
			dev_width = size.x;
		}

		// 화면 사이즈에 맞춰 이미지 사이즈 설정
		LinearLayout.LayoutParams addpic_param = (LinearLayout.LayoutParams) add_pic.getLayoutParams();
		// Example: on a 1080x1920 screen the picture is 360 wide and 768 high.
		addpic_param.width = dev_width / 3;
		addpic_param.height = (int) (dev_height * 0.4);
		add_pic.setLayoutParams(addpic_param);

		// view 설정 (default값)
		nickname.setVisibility(View.INVISIBLE);
		// Both stay hidden until ADD_SUCCESS shows them, so nothing can be saved before the box
		// answers.
		addButton.setVisibility(View.INVISIBLE);
		// Matches the timer's first step, which shows "19" at countdown 2, one second after start.
		countdown_text.setText("20");

		thread_change_password();

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new registration gets the password "000000" and is appended and selected; a box
				// already in the list takes it in its own place. The EX path only renames the
				// already selected entry.
				if (ex_version == false) {
					bblistinfo.setBbPassword("000000");
					bblistinfo.setNickName(nickname.getText().toString());

					// putBb returns the entry's position, which becomes the selection before
					// saveInstanceData persists the list.
					int index = dataManager.putBb(bblistinfo);
					dataManager.setSelectBB(index);
					dataManager.saveInstanceData(context);

					finish();
				} else {
					int index = dataManager.getSelectBB();
					ArrayAdapters.BBListInfo bbinfo = dataManager.getBbLists().get(index);
					bbinfo.setNickName(nickname.getText().toString());
					dataManager.saveInstanceData(context);

					finish();
				}
			}
		});
	}

	/**
	 * Runs the join and socket work off the main thread. A result of 0 becomes ADD_SUCCESS; any
	 * other value, such as -10 for a failed join or a negative connectpassEx code, becomes
	 * ADD_FAIL. Each call starts a new thread.
	 */
	private void thread_change_password() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Message msg = new Message();

				// 블랙박스 password 초기화.
				int result = change_passwordEx();

				LOGS.d(CLASS_NAME,
						("[" + new Throwable().getStackTrace()[0]
								.getLineNumber() + "] !!!!!!!" + result));
				if (result == 0) {
					msg.what = 0;
					msg.arg1 = ADD_SUCCESS;
					mThreadHandler.sendMessage(msg);
				} else {
					msg.what = 0;
					msg.arg1 = ADD_FAIL;
					mThreadHandler.sendMessage(msg);
				}
			}
		};
		thread.start();
	}

	@Override
	protected void onRestart() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()
				+ "["
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()
				+ "["
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()
				+ "["
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		super.onDestroy();

		// Queued results carry what 0, so removeMessages(0) drops them; the destroyed flag catches
		// a result a still-running worker posts after this point.
		destroyed = true;
		if (mThreadHandler != null) {
			mThreadHandler.removeMessages(0);
		}

		// The socket shared through DataManager is closed here too, covering a failed attempt that
		// left it open.
		if (dataManager.getManagerSocket() != null) {
			dataManager.getManagerSocket().disconnection();
		}

		// The dialog is dismissed with the activity so that it does not outlive its window.
		if (gDialog != null) {
			gDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()
				+ "["
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		super.onPause();
		if (gDialog != null) {
			gDialog.dismiss();
		}
	}

	@Override
	protected void onStop() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()
				+ "["
				+ new Throwable().getStackTrace()[0].getLineNumber() + "] ");
		super.onStop();
		if (gDialog != null) {
			gDialog.dismiss();
		}
	}

	// 해더 스팟 블랙박스 등록
	private int change_passwordEx() {

		// The connection parameters are stored in DataManager before any connect, and
		// ManagerSocket is built from the same object.
		Protocol.DVRPC dvrPC = new Protocol.DVRPC();
		dvrPC.getParam().setIpaddr(Globals.DVR_HOST);
		dvrPC.getParam().setPort(Globals.DEFAULT_DVR_PORT);
		dataManager.setDvrPC(dvrPC);

		int connCheck;

		// Wi-Fi가 꺼져 있으면 켠다.
		WifiManager wifiManager = (WifiManager) this
				.getSystemService(WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}

		LOGS.d(CLASS_NAME,
				("[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "));
		// -10 marks a failed Wi-Fi join, apart from the codes connectpassEx returns.
		if (!connectWifi(bblistinfo.bbSSID)) {
			LOGS.d(CLASS_NAME,
					("[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "));
			return -10;
		}

		// The socket of an earlier failed attempt is closed before it is replaced.
		if (dataManager.getManagerSocket() != null) {
			dataManager.getManagerSocket().disconnection();
		}
		dataManager.setManagerSocket(new ManagerSocket(dvrPC));

		// The countdown is reset and the timer started only after Wi-Fi has joined, so a failed
		// join leaves the previous countdown state. A chain still running from an earlier
		// attempt is dropped, so only one ticks.
		countdown = 0;
		mTimerHandler.removeMessages(0);
		mTimerHandler.sendEmptyMessage(0);

		// A non-negative code counts as success and the socket is closed at once. A negative code
		// is returned unchanged and leaves the socket in DataManager until the next attempt or
		// onDestroy.
		connCheck = dataManager.getManagerSocket().connectpassEx();
		if (connCheck >= 0) {
			dataManager.getManagerSocket().disconnection();
			return 0;
		} else {
			return connCheck;
		}
	}

	/**
	 * Returns true at once when WifiApManager already reports a connection; otherwise returns the
	 * outcome of its connectWifi_return.
	 */
	protected boolean connectWifi(String AID) {

		WifiApManager wifiApManager = WifiApManager.getInstance();
		boolean WifiConnected = false;
		// -- 베이직 연결 이미 되어 있을경우
		LOGS.d(CLASS_NAME,
				("[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "));
		if (wifiApManager.check_connect()) {
			LOGS.d(CLASS_NAME,
					("[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "));
			return true;
		}

		LOGS.d(CLASS_NAME,
				("[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "));
		WifiConnected = wifiApManager.connectWifi_return();
		LOGS.d(CLASS_NAME,
				("[" + new Throwable().getStackTrace()[0].getLineNumber() + "] "
						+ WifiConnected));
		return WifiConnected;
	}

	/**
	 * Back is swallowed, so the screen closes only through the add button or the dialog's cancel.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	/*
	 * 팝업창 리스너
	 */
	GeeviewDialog.onClickCustomButton MakeCustomButtonClickListener = new GeeviewDialog.onClickCustomButton() {

		// call service retry..
		@Override
		public void onClickButton(int buttonIndex) {
			// Index 1 (cancel) closes the screen. Index 2 (retry) resets the shown count and
			// starts a new worker, which restarts the timer once Wi-Fi joins. Other indexes do
			// nothing.
			if (buttonIndex == 1) {
				finish();
			} else {
				if (buttonIndex == 2) {
					countdown_text.setText("20");
					thread_change_password();
				}
			}
		}
	};

	/*
	 * 카운트다운 표시용 타이머 핸들러 (500ms 마다 증가)
	 */
	@SuppressLint("HandlerLeak")
	Handler mTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Trace: the first message arrives with countdown 0 and changes no text, then
			// countdown becomes 1. At 500 ms it becomes 2, and at 1000 ms case 2 shows "19". Odd
			// values change nothing, so the text steps once a second and reaches "0" at countdown
			// 40, after 20 s.
			switch (countdown) {
			case 2:
				countdown_text.setText("19");
				break;
			case 4:
				countdown_text.setText("18");
				break;
			case 6:
				countdown_text.setText("17");
				break;
			case 8:
				countdown_text.setText("16");
				break;
			case 10:
				countdown_text.setText("15");
				break;
			case 12:
				countdown_text.setText("14");
				break;
			case 14:
				countdown_text.setText("13");
				break;
			case 16:
				countdown_text.setText("12");
				break;
			case 18:
				countdown_text.setText("11");
				break;
			case 20:
				countdown_text.setText("10");
				break;
			case 22:
				countdown_text.setText("9");
				break;
			case 24:
				countdown_text.setText("8");
				break;
			case 26:
				countdown_text.setText("7");
				break;
			case 28:
				countdown_text.setText("6");
				break;
			case 30:
				countdown_text.setText("5");
				break;
			case 32:
				countdown_text.setText("4");
				break;
			case 34:
				countdown_text.setText("3");
				break;
			case 36:
				countdown_text.setText("2");
				break;
			case 38:
				countdown_text.setText("1");
				break;
			case 40:
				countdown_text.setText("0");
				break;
			}

			// The chain ends once countdown reaches 40, or at the next tick after success sets it
			// to 50.
			if (countdown < 40) {
				countdown++;
				mTimerHandler.sendEmptyMessageDelayed(0, 500);
			}
		}
	};

	/* 쓰레드 메인 핸들러 */
	@SuppressLint("HandlerLeak")
	Handler mThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A result that arrives after destroy is dropped.
			if (destroyed) {
				return;
			}
			switch (msg.arg1) {
			case ADD_FAIL:
				// Two-button dialog with cancel and retry; setCancelable(false) means only its
				// buttons close it.
				gDialog = new GeeviewDialog(context, 2,
						MakeCustomButtonClickListener);
				gDialog.set_title((String) getText(R.string.SSID_Register));
				gDialog.set_message((String) getText(R.string.New_Add_Fail));
				gDialog.setCancelable(false);
				gDialog.set_btn1_name((String) getText(R.string.Connect_Cancel));
				gDialog.set_btn2_name((String) getText(R.string.Connect_Retry));
				gDialog.show();
				break;

			case ADD_SUCCESS:
				// Setting countdown to 50 on the main thread, where the timer counts, stops the
				// timer on its next tick. The value lies past 40 and matches no case.
				countdown = 50;
				title_text.setText(R.string.Button_Title);
				msg_text.setText(R.string.Button_Msg);
				countdown_text.setVisibility(View.INVISIBLE);
				nickname.setVisibility(View.VISIBLE);
				addButton.setVisibility(View.VISIBLE);

			// The success case has no break and falls into ADD_FINISH, which only breaks.
			case ADD_FINISH:
				break;
			}
		}
	};
}
