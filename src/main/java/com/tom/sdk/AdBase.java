/*
 * Plain holder for one parsed ad: its style, return code, advertiser id and URL and timing
 * strings. The string fields start as empty strings rather than null.
 */
package com.tom.sdk;

/**
 * 一条解析后的广告
 */
public class AdBase {
	public int adStyle;
	public int returnCode;
	public int advertiserId;
	public String resourceUrl1 = "";
	public String resourceUrl2 = "";
	public String resourceUrl3 = "";
	public String resourceUrl4 = "";
	public String resourceUrl5 = "";
	public String resourceUrl6 = "";
	public String videoUrl = "";
	public String imagePath = "";
	public String closeTime = "";
	public String linkUrl = "";
}
