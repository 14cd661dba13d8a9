// Stand-in for the chat SDK class com.easemob.EMGroupChangeListener (the SDK can't be had).
package com.easemob;

/**
 * Group changes that concern the logged-in user. The stand-in server reports removals
 * (onUserRemoved) and dissolved groups (onGroupDestroy).
 */
public interface EMGroupChangeListener {

	void onInvitationReceived(String groupId, String groupName, String inviter, String reason);

	void onInvitationAccpted(String groupId, String inviter, String reason);

	void onInvitationDeclined(String groupId, String invitee, String reason);

	void onUserRemoved(String groupId, String groupName);

	void onGroupDestroy(String groupId, String groupName);

	void onApplicationReceived(String groupId, String groupName, String applyer, String reason);

	void onApplicationAccept(String groupId, String groupName, String accepter);

	void onApplicationDeclined(String groupId, String groupName, String decliner, String reason);
}
