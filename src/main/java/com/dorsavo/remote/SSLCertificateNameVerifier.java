package com.dorsavo.remote;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/// <summary> Checks the names in a server's certificate against the host that the client
/// dialled. The names are the leaf certificate's subject common name (CN) and its subject
/// alternative names of the DNS and IP kinds. A certificate with any black-listed name is
/// refused. Otherwise it is verified when a name equals the dialled host (a leading "*."
/// stands for one label), an IP name equals the dialled address, or a name is in the
/// matching list of its kind.
/// </summary>
public class SSLCertificateNameVerifier
{
	private static final int DNS_NAME = 2;
	private static final int IP_ADDRESS = 7;

	private final String[] matchingCommonNames;
	private final String[] blackListedCommonNames;
	private final String[] matchingDnsNames;
	private final String[] blackListedDnsNames;
	private final String[] matchingIps;
	private final String[] blackListedIps;

	/// <summary> Each list may be null, which counts as empty.</summary>
	public SSLCertificateNameVerifier(String[] matchingCommonNames, String[] blackListedCommonNames, String[] matchingDnsNames, String[] blackListedDnsNames, String[] matchingIps, String[] blackListedIps)
	{
		this.matchingCommonNames = matchingCommonNames;
		this.blackListedCommonNames = blackListedCommonNames;
		this.matchingDnsNames = matchingDnsNames;
		this.blackListedDnsNames = blackListedDnsNames;
		this.matchingIps = matchingIps;
		this.blackListedIps = blackListedIps;
	}

	/// <summary> Whether the leaf certificate chain[0] names the server dialled.</summary>
	/// <param name="chain">the peer's certificate chain, leaf first</param>
	/// <param name="address">the address dialled, or null</param>
	/// <param name="host">the host name dialled, or null</param>
	public boolean isCertificateNameVerified(X509Certificate[] chain, InetAddress address, String host) throws CertificateParsingException
	{
		if (chain == null || chain.length == 0)
			return false;
		X509Certificate leaf = chain[0];
		String commonName = getCommonName(leaf.getSubjectX500Principal());
		List<String> dnsNames = new ArrayList<String>();
		List<String> ips = new ArrayList<String>();
		Collection<List<?>> alternativeNames = leaf.getSubjectAlternativeNames();
		if (alternativeNames != null)
		{
			for (List<?> name : alternativeNames)
			{
				int type = ((Integer) name.get(0)).intValue();
				if (type == DNS_NAME)
					dnsNames.add((String) name.get(1));
				else if (type == IP_ADDRESS)
					ips.add((String) name.get(1));
			}
		}

		if (commonName != null && containsName(blackListedCommonNames, commonName))
			return false;
		for (String dnsName : dnsNames)
			if (containsName(blackListedDnsNames, dnsName))
				return false;
		for (String ip : ips)
			if (containsIp(blackListedIps, ip))
				return false;

		if (commonName != null && (isHostName(commonName, host) || containsName(matchingCommonNames, commonName)))
			return true;
		for (String dnsName : dnsNames)
			if (isHostName(dnsName, host) || containsName(matchingDnsNames, dnsName))
				return true;
		for (String ip : ips)
			if ((address != null && isSameIp(ip, address.getHostAddress())) || containsIp(matchingIps, ip))
				return true;
		return false;
	}

	/// <summary> The most specific CN of the subject, or null if it has none.</summary>
	static String getCommonName(X500Principal subject)
	{
		String commonName = null;
		try
		{
			// LdapName lists the RDNs from the least specific, so the last CN wins.
			for (Rdn rdn : new LdapName(subject.getName(X500Principal.RFC2253)).getRdns())
				if (rdn.getType().equalsIgnoreCase("CN"))
					commonName = rdn.getValue().toString();
		}
		catch (InvalidNameException e)
		{
			return null;
		}
		return commonName;
	}

	/// <summary> "*.example.org" matches "a.example.org" but not "example.org" or "a.b.example.org".</summary>
	static boolean isHostName(String certificateName, String host)
	{
		if (host == null)
			return false;
		if (certificateName.equalsIgnoreCase(host))
			return true;
		if (!certificateName.startsWith("*."))
			return false;
		int dot = host.indexOf('.');
		return dot > 0 && host.substring(dot).equalsIgnoreCase(certificateName.substring(1));
	}

	private static boolean containsName(String[] names, String name)
	{
		if (names != null)
			for (String each : names)
				if (each.equalsIgnoreCase(name))
					return true;
		return false;
	}

	private static boolean containsIp(String[] ips, String ip)
	{
		if (ips != null)
			for (String each : ips)
				if (isSameIp(each, ip))
					return true;
		return false;
	}

	/// <summary> Compares two IP literals as addresses, so "::1" equals "0:0:0:0:0:0:0:1".</summary>
	private static boolean isSameIp(String ip1, String ip2)
	{
		try
		{
			return InetAddress.getByName(ip1).equals(InetAddress.getByName(ip2));
		}
		catch (UnknownHostException e)
		{
			return false;
		}
	}
}
