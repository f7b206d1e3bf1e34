package com.dorsavo.remote;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * An X509TrustManager that accepts every certificate chain, client or server.
 * KeyStoreAccessor.addTrustAnyoneTrustManager adds one.
 */
class TrustAnyoneTrustManager implements X509TrustManager
{
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
	{
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
	{
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}
}
