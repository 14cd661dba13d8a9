package com.garrivik.app.bean;

/**
 * Account of a user.
 */
public class UserAccount {
}
