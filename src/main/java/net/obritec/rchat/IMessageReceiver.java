/*
 * Callback for the code that takes incoming messages, each delivered as a Bundle.
 */
package net.obritec.rchat;

import android.os.Bundle;

public interface IMessageReceiver {

	public void onMessage(Bundle message);
	
}
