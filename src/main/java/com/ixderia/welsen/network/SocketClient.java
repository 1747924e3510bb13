/*
 * Implements a DVRP client over one TCP socket: it connects, writes raw bytes or text, and reads
 * replies with polling loops. connection() must succeed first, because it creates the socket and
 * the buffered data streams that every send and receive method uses. The receive methods poll
 * available() and sleep between checks, and each gives up after its own number of idle polls. Text
 * replies are parsed by placing them in str, after which splitLine, splitKey and checkNextLine
 * consume that buffer one line at a time.
 */
package com.ixderia.welsen.network;

import com.ixderia.welsen.DataManager;
import com.ixderia.welsen.Globals;
import com.ixderia.welsen.LOGS;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 *   DVRP Protocol을 구현함.
 *  
 **/

public class SocketClient implements Protocol, Globals {
	/**
	 * Selectors for connection(). Any value other than CONNECTION_MANAGER_SOCKET connects to the
	 * stream port.
	 */
	public final int CONNECTION_MANAGER_SOCKET = 0;
	public final int CONNECTION_STREAM_SOCKET = 1; 
	 
	
	protected Socket socket = null;
	protected DataInputStream inputStream = null;
	protected DataOutputStream outputStream = null;
	/**
	 * Text buffer consumed from the front by splitLine. checkNextLine can push a line back onto
	 * it.
	 */
	protected String str = null;
	
	/**
	 * key and cont receive the two halves of the last line split by splitKey.
	 */
	protected String  key = null;
	protected String  cont = null;
	
	protected int errCode = 0;
	
	
	
	private String CLASS_NAME = "SocketClient.class";
	
	public SocketClient() 
	{

	}
	
	 
	/**
	 * Returns 0 on success and -1 on failure. For example, port "9000" gives 9000 for the manager
	 * socket and 9001 for the stream socket. The Integer.parseInt call is outside connect's try,
	 * so a non-numeric port throws NumberFormatException to the caller.
	 */
	protected int  connection(DVRPC pc, int socketType) 
	{
		int rtn = -1;

		if( socketType == CONNECTION_MANAGER_SOCKET)
		{
			int result = -1; 
			result = connect(pc.getParam().getIpaddr(), Integer.parseInt(pc.getParam().getPort())); 
			
			if(result < 0) return rtn;
		}
		else
		{
			// stream socket uses the next port
			int result = -1; 
			result = connect(pc.getParam().getIpaddr(), Integer.parseInt(pc.getParam().getPort()) + 1); 
			
			if(result < 0) return rtn;
		}

		rtn = 0;
		return rtn;
	}
	
	
	/**
	 * Uses a 10000 ms connect timeout. It overwrites socket and both stream fields, so one
	 * instance holds a single connection. The streams are buffered, so writes reach the socket
	 * only after a flush.
	 */
	private int connect(String ip, int port) 
	{
		int rtn = -1;
		
		try
		{
			socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port), 10000);	
			 
			outputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())); 
			inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream())); 
			 
			rtn = 0;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		} 
		
		return rtn;
	}
	

	protected int sendBinary(byte cmd) 
	{
		 
		final byte[] send = new byte[1];
		send[0] = cmd;
		
		try {
			// A single-byte send always waits 100 ms before writing.
			Thread.sleep(100);
		} catch (Exception ie) {
			;
		}
		
		return sendBinary(send);
	}
	
 
	protected int sendBinary(byte[] send) {
		try 
		{ 
			// The flush is required because the BufferedOutputStream holds written bytes until it
			// is flushed.
			outputStream.write(send);			
			outputStream.flush();		
			
			
			// Arrays of up to 4 bytes use the two-argument SYNCPK constructor and longer arrays
			// the one-argument one. The object created is not kept.
			if(send.length <= 4) {
				new SYNCPK(send, true);
			}
			else if(send.length != 1)
			{
				new SYNCPK(send);
			}
			 
			return 0;
		} 
		catch(Exception ex)
		{
			 ex.printStackTrace();
		}	
		
		return -1;
	}


	/**
	 * Fills exactly dataSize bytes of res. It returns 0 when full, -1 if not connected or on an
	 * exception, and -9 after 1200 idle polls of 50 ms (about 60 s). tryCount is reset after each
	 * read, so this limit applies to each wait, not to the whole transfer.
	 */
	protected int recvBinary(byte[] res, int dataSize, boolean isWaitLong)
	{  
		
		
		int rtn = -1;
		
		int size = 0;	
		
		int allSize = dataSize; 
		int readSize = 0; 
		int tryCount = 0;  
		
		int bAllTime = 1200; //접속 불안정할 상태를 고려 하여 최대치를 기다리게 했다.
		ByteUtil.clearByteArray(res);
		  
		while(allSize > 0)
		{    
			try
			{  
				if(isConnected() == false) return rtn;
				int available = inputStream.available();	
				 
				while (available <= 0) 
				{  
					available = inputStream.available(); 
					tryCount++; 
					
					
					Thread.sleep(50);//한개 수신에 50ms 총 1200회이면 약 60초를 기다린다. 
					if(tryCount >= bAllTime) break;
				} 
				 
				if(tryCount >= bAllTime)
				{
					
					rtn = -9;
					return rtn;
				}  
				tryCount = 0;
				readSize = inputStream.read(res, size, allSize);	
				
				
				if(size < 0)
				{
					size = 0; 
				}
				else
				{
					size += readSize;
					allSize -= readSize;
				}
			}
			catch(Exception ex)
			{ 
				ex.printStackTrace();
				return rtn;
			}
		}
		rtn = 0; 
		
		return rtn;
	}
	
	
      
	/**
	 * Same loop as recvBinary, but the limit is time*10 polls of 100 ms; time=5 gives 50 polls,
	 * about 5 s. A pending channel change stops the wait and returns 0 with res possibly partly
	 * filled. It returns -9 on timeout and -1 on an exception.
	 */
	protected int recvBinaryEx(byte[] res, int dataSize, int time)
	{  
		
		
		int rtn = 0;
		
		int size = 0;	
		
		int allSize = dataSize; 
		int readSize = 0; 
		int tryCount = 0;  
		
		int bAllTime = time; // 대기 시간(초)
		ByteUtil.clearByteArray(res);
		  
		while(allSize > 0)
		{    
			try
			{  
				int available = inputStream.available();	
				 
				while (available <= 0) 
				{  
					
					
					available = inputStream.available(); 
					tryCount++; 
					
					// 채널이 바뀌면 수신을 중단한다.
					if(DataManager.getInstance().isChangeChannel()) 
					{
						// Clearing the flag ensures that only this one receive is aborted.
						DataManager.getInstance().setChangeChannel(false);
						return rtn;
					}
					
					
					Thread.sleep(100);//한개 수신에 100ms, time * 10회 기다린다. 
					if(tryCount >= (bAllTime*10)) break;
				} 
				 
				if(tryCount >= (bAllTime*10))
				{
					
					rtn = -9;
					break;
				}  
				tryCount = 0;
				readSize = inputStream.read(res, size, allSize);	
				
				
				if(size < 0)
				{
					size = 0; 
				}
				else
				{
					size += readSize;
					allSize -= readSize;
				}
			}
			catch(Exception ex)
			{ 
				rtn = -1;
				break;
			}
		}
		 
		
		return rtn;
	}
	
	

 
	
	public void disconnection() 
	{
		// All three closes share one try, so an exception in an earlier close skips the later
		// ones.
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName()+"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
		
		try 
		{
			inputStream.close();
			outputStream.close();
			
			socket.close();
		}
		catch(Exception ex)
		{}  
		
		
	}
	



	/**
	 * Splits the next line of str at its first '='. For example, "chid=3" gives key "chid" and
	 * cont "3", and "a=b=c" gives cont "b=c". It returns -1 when str is empty and -2 when the line
	 * has no '='.
	 */
	protected int splitKey() 
	{
		int rtn = 0;
		
		if(str.length() <= 0) 
		{
			rtn = -1;
			return rtn;
		}
		
		String line = splitLine();
		int isSplitIndex = line.indexOf('=');
		if(isSplitIndex < 0)
		{
			rtn = -2;
			return rtn;
		}
		
		
			key = line.substring(0, isSplitIndex);
			cont = line.substring(isSplitIndex + 1, line.length());
		
		return rtn;
	}

	
	/**
	 * For example, with str "a=1\nb=2" this returns "a=1" and leaves "b=2". An empty str gives
	 * null.
	 */
	protected String splitLine() 
	{
		String line = null;
				
		if(str.length() <= 0) return line;
		 
		int isSplitIndex = -1;
		
		isSplitIndex = str.indexOf('\n');
		
		if(isSplitIndex == -1)
		{
			 line = str;
			 // After the last line is taken, str is empty.
			 str = ""; 
		}
		else if(isSplitIndex != -1)
		{
		    line = str.substring(0, isSplitIndex);
		    str = str.substring(isSplitIndex + 1, str.length());
		}
		
		return line; 
	}
	
	
	protected boolean checkNextLine(String line)
	{
		// The comparison is lexicographic. "chid=1" or "name" sorts after "chid", so it is put
		// back in front of str and false is returned; "chid" itself or "abc" returns true.
		if(line.compareTo("chid") > 0)
		{
			str = line + '\n' + str;
			return false;
		}
		 
		return true;
	}

	
	protected int sendText(String data)
	{
		// getBytes() uses the platform default charset.
		return sendBinary(data.getBytes());
	}
	
	
	/**
	 * Reads up to len bytes ending at '\0', waiting up to 6 s (60 × 100 ms) per byte. Returns null
	 * if len is reached, the stream ends or a byte does not come within 6 s first.
	 */
	protected String recvText(int len) 
	{
		String str = null;
		byte[] buff = new byte[len];
		int line = 0;
		int c = 0;
		 
		while(true)
		{
			// 다음 바이트를 최대 60회(100ms 간격) 기다린다.
			int i = 0;
			while(i < 60) 
			{ 
				try
				{
					int available = inputStream.available();
					if(available <= 0) 
					{
						Thread.sleep(100);
						i++;
						continue;
					} 
					c = inputStream.read();
				}
				catch(Exception ex)
				{
					return str;
				}
				break;
			}
			
			
			// The len check runs before the '\0' check. With len=4, "abcd\0" returns null because
			// the fifth byte arrives when line is already 4.
			if(i >= 60 || line >= len || c == -1)
			{
				return str;
			}
			if((char) c == '\0')
			{
				break;
			}
			buff[line] = (byte)c;
			line++;
		}
		
		byte[] buff2 = ByteUtil.divideByteArray(buff, 0, line);
		
		
		str = new String(buff2);
		
		return str;
	}
	
	

	/**
	 * ret must hold dataLen+1 bytes, because ret[dataLen] is written before stopping. Returns the
	 * byte count before '\0', or -1 on an exception, -3 at end of stream and -9 when a byte does
	 * not come within 6 s.
	 */
	protected int recvByte(byte[] ret, int dataLen) 
	{
		int c = 0;
		int b = 0;
		while(true)
		{
			// 다음 바이트를 최대 60회(100ms 간격) 기다린다.
			int i = 0;
			while(i < 60) 
			{ 
				try
				{
					int available = inputStream.available();
					if(available <= 0) 
					{
						Thread.sleep(100);
						i++;
						continue;
					} 
					c = inputStream.read();
				}
				catch(Exception ex)
				{
					return -1;
				}
				break;
			}
			
			
			if(i >= 60)
			{
				return -9;
			}
			if(b > dataLen)
			{
				return -2;
			}
			if(c == -1)
			{
				return -3;
			}
			if((char) c == '\0')
			{ 
				return b;
			}
			ret[b] = (byte)c;
			// With dataLen=3 and no '\0', bytes go into ret[0] to ret[3] and 3 is returned.
			if(b == dataLen)			break;
			b++;
		}
		
		return b;
	}

	
	protected int getInputstreamDataSize()
	{
		int available = -1;
		try
		{
			// Any exception, including one on a missing stream, yields -1.
			available = inputStream.available();
		} 
		catch(Exception ex){}
		
		return available; 
	}
	
	protected void setTimeOut(int msec) throws SocketException
	{
		// Sets SO_TIMEOUT in milliseconds for blocking reads on this socket; 0 means no limit.
		socket.setSoTimeout(msec);
	}
	
	protected int getTimeOut() throws SocketException
	{
		return socket.getSoTimeout();
	}
	
	public boolean isConnected()
	{
		if(socket == null)
		{
			return false;
		}
		
		// Socket.isConnected stays true after a successful connect even when the socket is later
		// closed or the peer goes away.
		return socket.isConnected();
	}
}
