package br.com.tallevel.somaseg.hikvision;

import com.sun.jna.Library;

/**
 * JNA binding of Hikvision's native SDK (libhcnetsdk), loaded by HCNetSDKJNAInstance; no SDK
 * function is called by the app.
 */
public interface HCNetSDKByJNA extends Library {
}
