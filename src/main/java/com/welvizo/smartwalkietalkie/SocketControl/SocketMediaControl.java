/*
 * Owns the app's socket links to GlobalVars.Domain and the audio wired to them, as one shared
 * instance. Text ops go over the chat socket as lines framed by buildOpStr, and an OperatorReader
 * thread reads them and hands their JSON to the listener. The player socket carries audio both
 * ways: startPlay feeds its input to the AAC player and startRecord points the AAC recorder at its
 * output. startChatSocket opens the player socket first, because the reader ends the session when
 * either socket is down; KeepConnectionTread sends a dummy op every 180 seconds while idle.
 */
package com.welvizo.smartwalkietalkie.SocketControl;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.General.WsLog;
import com.welvizo.smartwalkietalkie.MediaControl.AacMediaController;
import com.welvizo.smartwalkietalkie.MediaControl.AACRecorder;
import com.welvizo.smartwalkietalkie.MediaControl.Mp3Player;
import com.welvizo.smartwalkietalkie.MediaControl.Mp3Recorder;
import com.welvizo.smartwalkietalkie.Receiver.WtCallReceiver;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.Socket;

import net.sourceforge.lame.Lame;

public class SocketMediaControl {
		
	private static SocketMediaControl instence = null; 
	
	Socket recorderSocket;
	/**
	 * startPlaySocket sends OpRecieverInfo on it each time it runs, whether the socket is new or
	 * reused.
	 */
	Socket playerSocket;
	Socket chatSocket;
	
	/**
	 * Both chat stream wrappers are shared with the reader thread, which closes and nulls them
	 * when it ends; sendOp and the reader rebuild them on demand.
	 */
	private BufferedWriter writer;
	private BufferedReader reader;
	
	private KeepConnectionTread keepConnection;
	
	String Tag = "Windn:SocketControl";
	
	AacMediaController audioPlayer = AacMediaController.instence();
	AACRecorder audioRecorder = AACRecorder.instence();
	
	OperatorReader operatorReader;
    OnOpeaterListener listener;
     
    /** singleton classes **/ 
	private SocketMediaControl() {
	}
	public static SocketMediaControl socketInstence() {
		if(instence==null) {
			instence = new SocketMediaControl();
		}
		return instence;
	}
	
	/**
	 * The same listener is also given to Lame, so one object handles callbacks from both.
	 */
	public void setListener(OnOpeaterListener listener) {
		this.listener = listener;
		Lame.setOnOperaterListener(listener);
	}
	
	/**
	 * Runs on its own thread because opening a socket blocks and Android forbids network calls on
	 * the main thread. The chat socket is checked first; opening it may already open the player
	 * socket, which the second check then leaves alone. Failures are only printed.
	 */
	public void checkSockets() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (chatSocket == null || chatSocket.isClosed() || chatSocket.isConnected() == false) {
					try {
						startChatSocket();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (playerSocket == null || playerSocket.isClosed() || playerSocket.isConnected() == false) {
					try {
						startPlaySocket();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
    /** Socket controls **/ 
	public void startPlaySocket() throws IOException {
		// A socket object that exists but never connected is dropped and replaced; the Socket
		// constructor connects immediately and throws on failure, leaving the field null.
		if(playerSocket!=null && !playerSocket.isConnected()) {
			playerSocket.close();
			playerSocket = null;
		}
		String ip = GlobalVars.Domain;
		int port = GlobalVars.SocketRecievePort;
        	if(playerSocket==null) {
        		playerSocket = new Socket(ip, port);
        	}
        	sendRecieverInfo();
	}
	
	public void startChatSocket() throws IOException {
		// An unconnected chat socket is torn down together with its reader thread before a new one
		// is opened.
		if(chatSocket!=null && !chatSocket.isConnected()) {
			operatorReader.stopThread();
			operatorReader = null;
			chatSocket.close();
			chatSocket = null;
		}

		if(chatSocket==null) {
			// The reader ends the session when the player socket is missing, so a first connect
			// opens that one before.
			if(playerSocket==null || playerSocket.isClosed())
				startPlaySocket();
			chatSocket = new Socket(GlobalVars.Domain,GlobalVars.SocketChatPort);
			writer = new BufferedWriter(new OutputStreamWriter(chatSocket.getOutputStream()));
			reader = new BufferedReader(new InputStreamReader(chatSocket.getInputStream()));
			startOpReader(); 
		}
		// Sent on every call, including when the existing socket is kept.
		sendUserInfo();
    }
	public void sendOp(String op) throws IOException {
    	if(chatSocket==null)
    		startChatSocket();
    	// Taken once, as the reader thread may null the field meanwhile.
    	BufferedWriter writer = this.writer;
    	// The reader thread nulls the writer when it ends, so a new one is built over the current
    	// chat socket.
    	if(writer==null) {
	    	writer = this.writer = new BufferedWriter(new OutputStreamWriter(chatSocket.getOutputStream()));
    	}
		writer.write(op);
		writer.flush();
    }
	public void sendOpInThread(final String op) {
		new Thread(){public void run() {
			try {
				sendOp(op);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}}.start();
    }
	/**
	 * Uses a fresh writer for each call and flushes it at once, so nothing stays buffered in a
	 * wrapper that is then discarded.
	 */
	public void sendOp(Socket socket, String op) throws IOException {
    	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		writer.write(op);
		writer.flush();
    }
	public void sendUserInfo() throws IOException {
		sendOp(buildOpStr(OperaterCode.OpUserInfo, true));
    }
	public void sendRecieverInfo() throws IOException {
		OperatorEntity op = new OperatorEntity();
		op.code = OperaterCode.OpRecieverInfo;
		op.cid = "" + GlobalVars.ChannelId;
		op.user = new UserEntity();
		op.user.id = SharedPreferencesCache.getUserIndex();
		sendOp(playerSocket, buildOpStr(op));
    }
	public void sendTalkerInfo() throws IOException {
		OperatorEntity op = new OperatorEntity();
		op.code = OperaterCode.OpTalkerInfo;
		op.cid = "" + GlobalVars.ChannelId;
		op.user = new UserEntity();
		op.user.id = SharedPreferencesCache.getUserIndex();
		sendOp(recorderSocket, buildOpStr(op));
    }
	public void startOpReader() {
		// A reader that ended with its chat socket is replaced.
		if(operatorReader == null || !operatorReader.isAlive()) {
			operatorReader = new OperatorReader();
			operatorReader.setDaemon(true);
			operatorReader.start();
		}
	}
	/**
	 * An interrupt does not unblock a socket readLine, so the thread ends after the next line
	 * arrives or the socket closes.
	 */
	public void stopOpReader() {
		if(operatorReader != null) {
			operatorReader.stopThread();
		}
	}
    /** build operaters **/ 
    public static String buildOpStr(int opcode, boolean isbuilduser) {
    	// Builds a framed op for the current channel. With isbuilduser, the cached user has eight
    	// listed fields set to null so Gson leaves them out, and user_nickname becomes the channel
    	// nickname, or the user's own nickname when that is empty.
    	OperatorEntity op = new OperatorEntity();
    	op.code = opcode;
    	op.cid = "" + GlobalVars.ChannelId;
    	if(isbuilduser) {
    		op.user = SharedPreferencesCache.getCurrentUser();
		
    		op.user.fms_token = null;
    		op.user.ifkey = null;
    		op.user.user_device = null;
    		op.user.user_name = null;
    		op.user.user_authority = null;
    		op.user.user_join_time = null;
    		op.user.user_phone_number = null;
    		op.user.user_pw = null;
	
    		String nickname = SharedPreferencesCache.getChannelNickname(GlobalVars.ChannelId);
    		if(nickname.isEmpty())
    			nickname = SharedPreferencesCache.getCurrentUser().user_nickname;
	    	op.user.user_nickname = nickname;
    	}
    	return buildOpStr(op);
    }
    public static String buildOpStr(OperatorEntity op) {
    	// Gson writes compact JSON and escapes newlines inside strings, so each op stays on one
    	// line. For example, the output ws_op{"code":0} then CR LF delim CR LF is split by
    	// readLine into the op and a bare delim line.
    	String json = new GsonBuilder().create().toJson(op);
		return OperaterCode.OpPrefix + json + OperaterCode.Delimiter;
    }
    public static String buildOpStr(OperatorEntity op, boolean isbuilduser) {
    	// Mutates op: cid is filled only when null or empty, and with isbuilduser the user field
    	// is replaced as in the int overload.
    	if(op.cid == null || op.cid.equals("")) {
    		op.cid = "" + GlobalVars.ChannelId;
    	}
    	if(isbuilduser) {
    		op.user = SharedPreferencesCache.getCurrentUser();
		
    		op.user.fms_token = null;
    		op.user.ifkey = null;
    		op.user.user_device = null;
    		op.user.user_name = null;
    		op.user.user_authority = null;
    		op.user.user_join_time = null;
    		op.user.user_phone_number = null;
    		op.user.user_pw = null;
	
    		String nickname = SharedPreferencesCache.getChannelNickname(GlobalVars.ChannelId);
    		if(nickname.isEmpty())
    			nickname = SharedPreferencesCache.getCurrentUser().user_nickname;
	    	op.user.user_nickname = nickname;
    	}
    	
    	String json = new GsonBuilder().create().toJson(op);
		return OperaterCode.OpPrefix + json + OperaterCode.Delimiter;
    }
    
    /** finish socket **/ 
	public void finish() {
		stopSockets();
	}
	/**
	 * Closing chatSocket while the reader is blocked makes its read throw, so the reader's cleanup
	 * runs and, with a listener set, reports onSocketError.
	 */
	public void stopSockets() {
		Mp3Player.instence().releasePlayer();
		Mp3Recorder.instence().stopRecord();
		try{
			if(writer!=null) {
				writer.close();
				writer = null;
			}
			if(playerSocket!=null) { playerSocket.close();  playerSocket=null; }
			if(recorderSocket!=null) { recorderSocket.close();  recorderSocket=null; }
			if(chatSocket!=null) { chatSocket.close();  chatSocket=null; }
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void clearPlayerInputStream() {
		try {
			cleanInputStream(playerSocket.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void cleanInputStreamInThread(final InputStream inputStream) {
		Thread cleanupStream = new Thread() {
			public void run() {
				cleanInputStream(inputStream);
			}
		};
		cleanupStream.setPriority(Thread.MAX_PRIORITY);
		cleanupStream.start();
	}
	public static void cleanInputStream(InputStream inputStream) {

		try {
			// skip(available) drops only bytes that are readable now; data arriving later is kept,
			// and null or empty streams are left alone.
			if (inputStream != null && inputStream.available() > 0) {
				WsLog.e("== inputStream available:" + inputStream.available());
				inputStream.skip(inputStream.available());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
    
    /** for record **/
	public boolean isRecording() {
		return audioRecorder.isRecording();
	}
	public boolean isPlaying() {
		return audioPlayer.isPlaying();
	}
	public void startRecord() throws IOException {
		// Recording is written to the player socket's output stream, the same link that playback
		// reads from.
		if(playerSocket==null || !playerSocket.isConnected() || playerSocket.isClosed()) {
			startPlaySocket();
		}
		audioRecorder.startRecord(playerSocket.getOutputStream());
	}
    public void stopRecord() {
    	audioRecorder.stopRecord();
    }
    public void pauseRecord() {
    	audioRecorder.pauseRecord();
    }
    
    /** for play **/
    public void startPlay() throws IOException {
		// Asks TelephonyManager, not the cached flag: during any non-idle call state, playback
		// isn't started and only a warning is logged.
		if (WtCallReceiver.isOnCall()) {
			WsLog.w("phone is off-hook");
		}
		else {
			if(playerSocket==null || playerSocket.isClosed()) {
				startPlaySocket();
			}
			audioPlayer.startPlay(new BufferedInputStream(playerSocket.getInputStream()));
		}
	}
	public void stopPlay() {
		audioPlayer.stopPlay();
	}
	public void pausePlayer() {
		audioPlayer.pausePlay();
	}
	public AudioTrack getPlayer() {
		return audioPlayer.getPlayer();
	}
	public AudioRecord getRecorder() {
		return audioRecorder.getRecorder();
	}
	public void releasePlayer() {
		audioPlayer.releasePlayer();
	}

    public void setVolume(double lev) {
    	audioPlayer.setVolume(lev);
    }
    
    /** for interval check **/ 
    public void startKeepConnection() {
		// At most one keep-alive thread runs; any previous one is stopped before the new one
		// starts.
		if(keepConnection != null) {
			keepConnection.stopRun();
			keepConnection = null;
		}
        keepConnection = new KeepConnectionTread();
        keepConnection.setDaemon(true);
        keepConnection.start();
    }
    public void stopKeepConnection() {
		if(keepConnection != null) {
			keepConnection.stopRun();
			keepConnection = null;
		}
    }
    
    /** thread class: keep alive **/ 
    class KeepConnectionTread extends Thread {
    	private final int term = 180000;
    	private boolean isRun = false;
    	KeepConnectionTread() {
    	}
		@Override
		public void run() {
			isRun = true;
			// Built once: new OperatorEntity(0) leaves every reference field null, and
			// buildOpStr(op) doesn't fill cid, so each send is ws_op{"code":0} followed by
			// Delimiter.
			String op = SocketMediaControl.buildOpStr(new OperatorEntity(OperaterCode.OpDummy));
			while (isRun) {
				if (interrupted()) {
					break;
				}
				try {
					// Sleeps before sending, so the first dummy goes out after 180 s. stopRun's
					// interrupt wakes the sleep, the InterruptedException is caught, and the loop
					// ends because isRun is false.
					Thread.sleep(term);
					// Each socket gets the dummy only while neither recording nor playing is
					// active.
					if (chatSocket != null && chatSocket.isConnected() && isRecording()==false && isPlaying()==false) {
						SocketMediaControl.this.sendOp(chatSocket, op);
					}
					if (playerSocket != null && playerSocket.isConnected() && isRecording()==false && isPlaying()==false) {
						SocketMediaControl.this.sendOp(playerSocket, op);
					}
					WsLog.d("keep alive op sended");
				}
				catch (IOException e) {
					e.printStackTrace();
					if(listener!=null) {
						listener.onSocketError(chatSocket);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
    	}
    	public void stopRun() {
    		isRun = false;
    		this.interrupt();
    	}
    }
    
    
    /*
     * Check the state of the socket constantly
     * Receive Operations
     */
    class OperatorReader extends Thread{
    	boolean isRunning;
    	boolean isError = false;
    	/**
    	 * Loops while both sockets are open, passing the JSON of each prefixed line to the
    	 * listener. At the end, isError decides whether the player socket is also closed and the
    	 * listener told.
    	 */
    	public void run() {
    		try {
				Log.w(Tag, "Start Thread");
				isRunning = true;
	    		while (isRunning) {
					// Requires both sockets: if the player socket is down, the chat session is
					// ended too.
					if (chatSocket == null || chatSocket.isConnected() == false || chatSocket.isClosed() || playerSocket == null || playerSocket.isConnected() == false || playerSocket.isClosed()) {
						Log.e(Tag, "socket closed");
						isRunning = false;
						isError = true;
						break;
					}
					// A reader is rebuilt only when it is missing or when ready() is false, which
					// means nothing is buffered, so no unread lines are lost.
					if(reader==null || !reader.ready()) {
						reader = new BufferedReader(new InputStreamReader(chatSocket.getInputStream()));
					}
					
					String op = reader.readLine();
					// A null line means the server closed the stream, and this counts as an error.
					if(op==null) {
						Log.e(Tag, "readLine:null");
						reader.close();
						isRunning = false;
						isError = true;
						break;
					}
					// Lines without the prefix, such as the delim line from each frame, are
					// skipped.
					if (op.startsWith(OperaterCode.OpPrefix)) {
						String opjson = op.substring(OperaterCode.OpPrefix.length());

						if(listener != null) 
							listener.onOperaterCame(opjson);
					}
				}
			} catch (InterruptedIOException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				isRunning = false;
				isError = true;
			} catch (Exception e) {
				e.printStackTrace();
				isError = true;
			} finally {
				Log.e(Tag, "checkChatSocket finished. error:" + isError);
				isRunning = false;
				isRunning = false;
				if(writer!=null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					writer = null;
				}
				if(reader!=null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					reader = null;
				}
				if(chatSocket!=null) {
					try {
						chatSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					chatSocket = null;
				}
				// The player socket is also closed before onSocketError only when there was an
				// error and a listener is set, forcing both links to be rebuilt.
				if(listener != null && isError) {
					if(playerSocket!=null) {
						try {
							playerSocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						playerSocket = null;
					}
					listener.onSocketError(chatSocket);
				}
			}
	    }
    	public void stopThread() {
    		isRunning = false;
    		interrupt();
    	}
    }
    
    public Socket getChatSocket() {
    	return chatSocket;
    }

	public Socket getMediaSocket() {
		return playerSocket;
	}
}
