package com.brasavel.capsule.constants;

import android.net.Uri;

/**
 * 提供者信息常量类
 */
public class ContentUri {
	
	/** 内容提供器authority */
	public static final String AUTHORITY="com.uemox.babywei";
	public static final Uri AUTHORITY_URI=Uri.parse("content://"+AUTHORITY);
	
	/** 位置点提供器uri */
	public static final Uri POSITION_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "position");
	public static final Uri HOLDER_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "holder");
}
