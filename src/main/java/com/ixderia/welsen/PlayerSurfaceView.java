/*
 * A SurfaceView that builds a new ViewThread from DataManager's os, 1080p and neon values, stores
 * it in DataManager, and marks the connection as not yet made. The thread gets this view's holder
 * and starts when the surface is created, and pauses when the surface is destroyed.
 */
package com.ixderia.welsen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class PlayerSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	private SurfaceHolder holder;
	private ViewThread viewThread;

	public PlayerSurfaceView(Context context)
	{
		super(context);
		initSufaceView(context);
	}

	public PlayerSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initSufaceView(context);
	}

	public PlayerSurfaceView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initSufaceView(context);
	}

	private void initSufaceView(Context context)
	{
		if (holder == null)
		{
			holder = getHolder();
			getHolder().addCallback(this);
			int os = DataManager.getInstance().get_os();
			int enable1080p = DataManager.getInstance()
					.get_1080p();
			boolean neon = DataManager.getInstance().get_neon();
			viewThread = new ViewThread(context, holder, true, os, enable1080p,
					neon);
			// Stored before any surface exists, so a PlayBackSurfaceView built afterwards shares
			// this same thread.
			DataManager.getInstance().set_viewThread(viewThread);
			DataManager.getInstance().setConnected(false);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// The holder is set again because a PlayBackSurfaceView sharing this thread may have given
		// it its own holder in the meantime.
		viewThread.setHolder(holder);
		viewThread.startThread();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		viewThread.pauseThread();
	}
}
