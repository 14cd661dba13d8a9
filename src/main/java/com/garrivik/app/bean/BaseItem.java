package com.garrivik.app.bean;

/**
 * Item of the system message list.
 */
public class BaseItem {
}
