/*
 * Loads the native hcnetsdk library through JNA on the first getInstance call and returns that
 * same binding on later calls.
 */
package br.com.tallevel.somaseg.hikvision;

import com.sun.jna.Native;

public enum HCNetSDKJNAInstance {
 
	CLASS;
	
	private static HCNetSDKByJNA netSdk = null;
    
    /**获取单例对象
     */
    public  static HCNetSDKByJNA getInstance(){
        if (netSdk == null) {
            synchronized (HCNetSDKByJNA.class) {
                netSdk = Native.loadLibrary("hcnetsdk", HCNetSDKByJNA.class);
            }
        }
        return netSdk;
    }
}
