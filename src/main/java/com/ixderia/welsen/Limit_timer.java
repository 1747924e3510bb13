/*
 * Countdown that reports CONNECT_TIMEOVER to a handler. doInBackground starts a plain thread and
 * returns null at once, and that thread ticks once a second until limit_time is reached or quit is
 * called.
 */
package com.ixderia.welsen;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

class Limit_timer extends AsyncTask<Void, Void, Integer>
{
	private static final String CLASS_NAME = "AsyncTask";
	/**
	 * Static, so quit stops every running instance, and constructing a new one clears it.
	 */
	private static volatile boolean	quit_limit_thread	= false;
	private final AtomicInteger	time_count	= new AtomicInteger();
	private int				limit_time			= 0;
	private Handler			handler				= null;

	public Limit_timer(Handler params, Integer sec)
	{
		handler = params;
		limit_time = sec;
		quit_limit_thread = false;
	}

	public void timeinit()
	{
		time_count.set(0);
	}

	public void quit()
	{
		quit_limit_thread = true;
	}

	@Override
	protected Integer doInBackground(Void... params)
	{

		new Thread()
		{

			@Override
			public void run()
			{
				try
				{
					while (true)
					{
						// With limit_time 30, the arg2 10 warning comes after 20 sleeps and the
						// final arg2 0 report after 30; limit_time 0 reports at once.
						if (time_count.getAndIncrement() >= limit_time)
						{
							if (null != handler)
							{
								Message msg_ = handler.obtainMessage();
								msg_.arg1 = Connect_state.CONNECT_TIMEOVER;
								msg_.arg2 = 0 ;
								handler.sendMessage(msg_);
							}
							break;
						}
						Thread.sleep(1000);
				
						int count = limit_time - time_count.get() ;
						
						
						if( count ==  10)
						{
							if (null != handler)
							{
								LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] handler exsist");
								
								Message msg_ = handler.obtainMessage();
								msg_.arg1 = Connect_state.CONNECT_TIMEOVER;
								msg_.arg2 = 10 ;
								handler.sendMessage(msg_);
							}	
							else
							{
								Log.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] handler null");
							}
						}
						
						// Checked only after each sleep, so quitting takes up to a second.
						if (quit_limit_thread)
						{
							break;
						}
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

		}.start();
		return null;
	}

}
