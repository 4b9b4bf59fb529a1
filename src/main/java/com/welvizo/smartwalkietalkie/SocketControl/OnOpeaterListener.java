/*
 * Callbacks for op JSON from the chat socket, socket errors and channel closing.
 */
package com.welvizo.smartwalkietalkie.SocketControl;

import java.net.Socket;

public interface OnOpeaterListener {
	public void onOperaterCame(String opStr);
	public void onSocketError(Socket socket);
	public void onChannelClosed();
}
