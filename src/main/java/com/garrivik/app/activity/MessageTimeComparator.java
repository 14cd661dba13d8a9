/*
 * Orders chat messages by their message time, oldest first.
 */
package com.garrivik.app.activity;

import com.easemob.chat.EMMessage;

import java.util.Comparator;

class MessageTimeComparator implements Comparator<EMMessage> {
	final SystemMessageActivity activity;
	 
	 MessageTimeComparator(SystemMessageActivity systemmessageactivity)
 {
     activity = systemmessageactivity;
 }
     public int compare(EMMessage lhs, EMMessage rhs) {
         // Plain comparisons avoid the overflow that subtracting two long times and narrowing the
         // result to int could cause.
         if (lhs.getMsgTime() == rhs.getMsgTime()) {
             return 0;
         } else if (lhs.getMsgTime() < rhs.getMsgTime()) {
             return -1;
         } else {
             return 1;
         }
     }
}
