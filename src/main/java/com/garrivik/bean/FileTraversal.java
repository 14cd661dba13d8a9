/*
 * The public list starts empty and callers fill it directly; nothing here checks or deduplicates
 * its entries.
 */
package com.garrivik.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Image files of one local folder.
 */
public class FileTraversal {

	public List<String> filecontent = new ArrayList<String>();
}
