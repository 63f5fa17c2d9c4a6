// Plain key-check stand-in (part of the map SDK stand-in), written from the app's calls: status 0
// means the key passed.
package com.baidu.lbsapi.auth;

public interface LBSAuthManagerListener {
	void onAuthResult(int status, String msg);
}
