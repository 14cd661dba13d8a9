/*
 * Sends one image file as an image message to each selected contact or group on a background
 * thread, through the Easemob chat manager. Each message is added to its conversation and then
 * sent. The outcome goes to sendHandler as 1003 after all sends, or 1002 carrying the exception.
 * Nothing is posted once sending has been cleared.
 */
package com.garrivik.app.activity;

import android.os.Message;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.garrivik.bean.Contact;
import com.garrivik.yantuyun.R;

import java.io.File;
import java.util.ArrayList;

class SendImagesThread extends Thread {    
   
	final ContactSelectActivity activity;
	final ArrayList contacts;
	final String imagePath;
	SendImagesThread(ContactSelectActivity activity, ArrayList contacts, String imagePath){
		this.activity=activity;
		this.contacts=contacts;
		this.imagePath=imagePath;
	}

	@Override
	public void run() {
        super.run();
        Message message= new Message();
        message.what=1004;  
        message.obj = activity.getString(R.string.cannot_connection_server);          
    	try {  
    		// One try covers the whole loop. An exception on any contact skips the remaining ones,
    		// while messages already sent stay sent. An empty list goes straight to 1003.
    		for (Contact contact:(ArrayList<Contact>) contacts) {    
    			// Type 0 selects a single-chat conversation; any other type is treated as a group
    			// chat.
    			EMConversation conversation = contact.getType()==0? EMChatManager.getInstance().getConversationByType(contact.getId(), EMConversation.EMConversationType.Chat): EMChatManager.getInstance().getConversationByType(contact.getId(), EMConversation.EMConversationType.GroupChat);   
		        EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
		        // The message's chat type follows the conversation's own type, with ChatRoom also
		        // mapped.
		        emMessage.setChatType(conversation.getType() == EMConversation.EMConversationType.GroupChat ? EMMessage.ChatType.GroupChat
						: conversation.getType() == EMConversation.EMConversationType.ChatRoom ? EMMessage.ChatType.ChatRoom : EMMessage.ChatType.Chat);
		        emMessage.setReceipt(conversation.getUserName());
		        ImageMessageBody body = new ImageMessageBody(new File(imagePath));
		        // The body is set not to send the original image file.
		        body.setSendOriginalImage(false);
		        emMessage.addBody(body);
		        // The message is added to the conversation before sendMessage is called, so a
		        // throw in sendMessage leaves it already added.
		        conversation.addMessage(emMessage);  
		        EMChatManager.getInstance().sendMessage(emMessage);    
    		} 
    		message.what=1003;
        } catch (Exception e) {
			e.printStackTrace();
			message.obj=e;
			message.what=1002;
		} 
    	if(activity.sending)
    		activity.sendHandler.sendMessage(message);
    }

}
