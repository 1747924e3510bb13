/*
 * A SurfaceView that draws through the ViewThread already stored in DataManager instead of
 * creating its own. It gives that thread its holder, starts playback when the surface is created,
 * pauses it when the surface is destroyed, and forwards clearSurfaceView to clearSurfaceCanvas.
 * DataManager must hold a ViewThread before this view is built, as PlayerSurfaceView stores one in
 * its constructor.
 */
package com.ixderia.welsen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class PlayBackSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback
{
	private SurfaceHolder holder;
	private ViewThread viewThread;

	public PlayBackSurfaceView(Context context)
	{
		super(context);
		initSufaceView(context);
	}

	public PlayBackSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initSufaceView(context);
	}

	public PlayBackSurfaceView(Context context, AttributeSet attrs, int defStyle)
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
			viewThread = DataManager.getInstance().get_viewThread();
			viewThread.setHolder(holder);
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height)
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		viewThread.startPlayBackThread();		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		viewThread.pausePbThread();
	}
	
	public void clearSurfaceView()
	{
		viewThread.clearSurfaceCanvas();
	}
}
