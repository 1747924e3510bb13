/*
 * Runs the system ping at a five-second interval against the host passed as the first execute
 * argument and reports each line to a Handler. doInBackground copies the process output into a
 * pipe and calls publishProgress after each chunk. onProgressUpdate runs on the UI thread, reads
 * whole lines from the other end of the pipe, and sends a Message whose arg1 is the reply time in
 * whole ms, 0 for an Unreachable line, or -1 otherwise. Messages are sent only after setHandler,
 * and stop destroys the process and cancels the task.
 */
package com.ixderia.welsen;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

// wrapper of ping command
class PingTask extends AsyncTask<String, Void, Void>
{

	/**
	 * Together with outputStream, this pipe carries ping output from the background thread to the
	 * UI thread.
	 */
	PipedInputStream inputStream;
	PipedOutputStream outputStream;
	Handler sendHandler;
	LineNumberReader reader;
	Process process;

	private String CLASS_NAME = this.getClass().getSimpleName();

	@Override
	protected void onPreExecute()
	{

		outputStream = new PipedOutputStream();

		try
		{
			// If connecting the pipe throws, the task is cancelled at once.
			inputStream = new PipedInputStream(outputStream);
			reader = new LineNumberReader(new InputStreamReader(inputStream));
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			cancel(true);
		}
	}

	public void stop()
	{
		// Copied to a local because doInBackground sets process to null in its finally block on
		// another thread. The local keeps the null check and destroy on the same object.
		Process p = process;

		if (sendHandler != null)
		{
			// Messages from onProgressUpdate keep the default what of 0, so this drops any replies
			// not yet delivered.
			sendHandler.removeMessages(0);
		}

		if (p != null)
		{
			p.destroy();
		}
		this.cancel(true);
	}

	public void setHandler(Handler handler)
	{
		sendHandler = handler;
	}

	@Override
	protected Void doInBackground(String... params)
	{
		try
		{
			// No count is given, so ping keeps running until it is destroyed or exits on its own.
			// The read loop below ends only then.
			process = Runtime.getRuntime().exec("/system/bin/ping -i 5 " + params[0]);

			try
			{
				InputStream in = process.getInputStream();
				OutputStream out = process.getOutputStream();
				byte[] buffer = new byte[1024];
				int count;

				while ((count = in.read(buffer)) != -1)
				{
					outputStream.write(buffer, 0, count);
					// The chunk is written before publishProgress so the UI-side reader has data
					// when it checks ready(). A chunk may end partway through a line.
					publishProgress();
				}
				LOGS.d(CLASS_NAME,"["+ new Throwable().getStackTrace()[0].getLineNumber()+"] "+"CLOSED!!");
				if(out != null) out.close();
				if(in != null) in.close();

			} finally
			{
				// The finally block destroys the process and closes both pipe ends even when
				// reading throws.
				process.destroy();
				process = null;
				if(outputStream != null) outputStream.close();
				if(inputStream != null) inputStream.close();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values)
	{
		try
		{
			// Loops while buffered data remains, so one update may handle several lines, or none
			// if an earlier update already read them.
			while (reader.ready())
			{
				LOGS.d(CLASS_NAME,"["+ new Throwable().getStackTrace()[0].getLineNumber()+"] "+reader.getLineNumber());
				// Stays -1 for lines that are neither a reply nor Unreachable, such as ping's
				// header line.
				int ret=-1;
				
				
				String str = reader.readLine();
				LOGS.d(CLASS_NAME,"["+ new Throwable().getStackTrace()[0].getLineNumber()+"] "+str
						+"\n" + str.indexOf("time")
						+"\n" + str.indexOf("ms"));
				// For "time=12.3 ms", the start index skips "time=" and the end index stops before
				// " ms". That gives "12.3", so arg1 = 12. Other lines with "time", such as the
				// statistics line "time 0ms", are not replies.
				if(str.indexOf("time=") >= 0)
				{
					int index_start = str.indexOf("time=") + 5;
					int index_end = str.indexOf("ms", index_start) - 1;

					ret = (int) (Float.parseFloat(str.substring(index_start, index_end)));
					LOGS.d(CLASS_NAME,"["+ new Throwable().getStackTrace()[0].getLineNumber()+"] "+ret);
				}
				
				// Checked after the time parse, so a line containing both reports 0.
				if(str.contains("Unreachable") == true)
				{
					ret = 0;
				}
				
				if(sendHandler != null)
				{
					Message msg = new Message();
					msg.arg1 = ret;
					sendHandler.sendMessage(msg);
				}
			}
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
