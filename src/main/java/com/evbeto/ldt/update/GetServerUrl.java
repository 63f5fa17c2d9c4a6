/*
 * Holds a fixed server address, returned unchanged by a static getter.
 */
package com.evbeto.ldt.update;

//目前用来获取apk最新版本的地址
public class GetServerUrl
{
	static String url = "http://www.update-server.example/appupdate";

	public static String getUrl()
	{
		return url;
	}
}
