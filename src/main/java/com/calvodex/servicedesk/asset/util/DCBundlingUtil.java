package com.calvodex.servicedesk.asset.util;

/** The integration with the UEM server. */
public class DCBundlingUtil {
	/** The User-Agent the product sends to the integrated UEM server's API. */
	public static final String DC_USER_AGENT = "CalvoDex-ServiceDesk";
}
