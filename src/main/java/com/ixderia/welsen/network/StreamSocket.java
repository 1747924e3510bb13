package com.ixderia.welsen.network;

import com.ixderia.welsen.DataManager;
import com.ixderia.welsen.DataManagerStructure;
import com.ixderia.welsen.Globals;
import com.ixderia.welsen.LOGS;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;

/**
 * Live video on the stream port (manager port + 1). The app sends SYNC(DVRP_STARTCAP, 1<<channel)
 * to start or switch a channel and SYNC(DVRP_STOPCAP, 0) to stop; the box answers nothing and sends
 * each frame as INT(n) (little-endian) followed by n bytes: VIDEO_FRAME_HDR plus payload.
 */
public class StreamSocket extends SocketClient implements Protocol, Globals
{
	private final String CLASS_NAME = "StreamSocket.class";
	private DVRPC dvrPC;
	private DataManager dataManager = DataManager.getInstance();
	private LiveStreamThread liveThread;
	/** Frames are queued only while true: clearrecvframe() turns it off, changeChannel() on again. */
	private volatile boolean recvFrame = true;

	public StreamSocket(DVRPC _dvrPC)
	{
		dvrPC = _dvrPC;
	}

	/** Returns 0 when connected to the stream port, -1 otherwise. */
	public int connect()
	{
		return connection(dvrPC, CONNECTION_STREAM_SOCKET);
	}

	public DVRPC getDVRPC()
	{
		return dvrPC;
	}

	/** Starts the live receive thread; it asks first for the selected channel. */
	public int start()
	{
		if (isStarted())
			return 0;
		dvrPC.getNscpObj().setRunThdStream(true);
		dvrPC.getNscpObj().setResetVideoChannelSel(true);
		liveThread = new LiveStreamThread();
		liveThread.start();
		return 0;
	}

	/** Tells the live thread to send DVRP_STOPCAP and end. Returns 0, or -1 if it was not running. */
	public int stop()
	{
		if (!isStarted())
			return -1;
		dvrPC.getNscpObj().setRunThdStream(false);
		return 0;
	}

	public boolean isStarted()
	{
		return dvrPC.getNscpObj().isRunThdStream();
	}

	public int changeChannel(int channel)
	{
		dvrPC.getNscpObj().setSelectedChId(channel);
		dvrPC.getNscpObj().setResetVideoChannelSel(true);
		recvFrame = true;
		// stops a wait in recvBinaryEx so that the new channel is asked for at once
		dataManager.setChangeChannel(true);
		return 0;
	}

	/** Drops the queued live frames and queues no more until the next changeChannel. */
	public int clearrecvframe()
	{
		recvFrame = false;
		Iterator<DataManagerStructure.EncodeDataAllInfo> it = dataManager.getAllEncodeData().iterator();
		while (it.hasNext())
		{
			if (it.next().get_is_live())
				it.remove();
		}
		return 0;
	}

	private synchronized int sendSync(int func, int param)
	{
		return sendBinary(new SYNCPK(func, param).getByte());
	}

	class LiveStreamThread extends Thread
	{
		@Override
		public void run()
		{
			NSPC_OBJ nspc = dvrPC.getNscpObj();
			BlockingQueue<DataManagerStructure.EncodeDataAllInfo> queue = dataManager.getAllEncodeData();
			byte sizeBytes[] = new byte[4];

			while (nspc.isRunThdStream())
			{
				if (nspc.isResetVideoChannelSel())
				{
					nspc.setResetVideoChannelSel(false);
					dataManager.setChangeChannel(false);
					if (sendSync(DVRP_STARTCAP, 1 << nspc.getSelectedChId()) < 0)
						break;
				}

				// Waits at most 1 s, so a stop or channel change is seen soon.
				int res = recvBinaryEx(sizeBytes, 4, 1);
				if (res == -1)
					break;
				int size = ByteUtil.byte2int(sizeBytes, ByteUtil.LITTLE_ENDIAN);
				// A timeout, or a wait ended by a channel change (nothing read, size 0).
				if (res < 0 || size < FrameHeader.VIDEO_FRAME_HDR.getSize())
					continue;

				byte frame[] = new byte[size];
				if (recvBinary(frame, size, true) < 0)
					break;

				if (recvFrame)
				{
					queue.offer(new DataManagerStructure.EncodeDataAllInfo(frame));
					if (queue.size() == 1)
						dataManager.callRender();
				}
			}

			boolean stopped = !nspc.isRunThdStream();
			nspc.setRunThdStream(false);
			if (stopped && !socket.isClosed())
				sendSync(DVRP_STOPCAP, 0);
			LOGS.d(CLASS_NAME, "live stream ended" + (stopped ? "" : " by the connection"));
		}
	}
}
