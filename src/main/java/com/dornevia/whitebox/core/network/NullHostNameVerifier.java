package com.dornevia.whitebox.core.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Define a null host name verifier
 */
public class NullHostNameVerifier implements HostnameVerifier {
	@Override
	public boolean verify(String s, SSLSession sslSession) {
		return true;
	}
}
