/*
 * Single shared hub that hands each message Bundle to the current receiver, or queues it while no
 * receiver is set so it can be fetched later.
 */
package net.obritec.rchat;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MessageMediator {

	private static MessageMediator instance;
	private IMessageReceiver receiver;
	private List<Bundle> messages;
	
	private MessageMediator(){
		this.messages = new ArrayList<Bundle>();
	}
	
	public static MessageMediator getInstance(){
		if (instance == null){
			instance = new MessageMediator();
		}
		return instance;
	}
	
	public IMessageReceiver getReceiver() {
		return receiver;
	}

	public void setReceiver(IMessageReceiver receiver) {
		this.receiver = receiver;
	}

	public void sendMessage(Bundle message) {
		if (receiver != null){
			receiver.onMessage(message);
		} else {
			// Setting a receiver later does not replay queued messages; callers must pull them.
			messages.add(message);
		}
	}
	
	public List<Bundle> pullMessages(){
		// Copies the queue and then clears it, so each queued message is returned once; the list
		// is empty when nothing is queued.
		List<Bundle> temMessages = new ArrayList<Bundle>();
		temMessages.addAll(messages);
		messages.clear();
		return temMessages;
	}
	
}
