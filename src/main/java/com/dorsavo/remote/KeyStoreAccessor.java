package com.dorsavo.remote;

import com.jaltalio.parsing.SyntaxException;
import com.dorsavo.security.X509CertificatePath;
import com.dorsavo.security.X509PrivateKeyPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/// <summary> KeyStoreAccessor handles details about accessing KeyStore files, including
/// parsing and combining data from different kinds of files (including PEM files)
/// into an organized KeyStoreAccessor structure for server and client
/// connections.  A KeyStoreAccessor also bundles in an
/// {@link SSLCertificateNameVerifier} object to provide certificate verification
/// methods.
/// 
/// </summary>

public class KeyStoreAccessor
{

	private final File privateKeyFile;
	private final KeyStore keyStore;
	private final char[] keyStorePassword;
	private final TrustEntryList trustManagers = new TrustEntryList();
	private final SSLCertificateNameVerifier nameVerifier;

	private final ArrayList<KeyStore> trustKeyStores = new ArrayList<KeyStore>();

	private KeyManager[] keyManagers;

	/// <summary> Load the private key keyStore, if a file is given, and set up the name verifier.</summary>
	/// <param name="privateKeyFile">the private key KeyStore file name, or null for none
	/// </param>
	/// <param name="keyStorePassword">password to open keyStore
	/// </param>
	/// <param name="sslCertificateNameVerifier">verifier to use, or null for the default one
	/// </param>
	/// <throws>  IOException File io error: password null, file not found, etc </throws>
	/// <throws>  GeneralSecurityException Other errors from reading keyStore </throws>
	public KeyStoreAccessor(File privateKeyFile, char[] keyStorePassword, SSLCertificateNameVerifier sslCertificateNameVerifier) throws IOException, GeneralSecurityException
	{
		this.privateKeyFile = privateKeyFile;
		this.keyStorePassword = keyStorePassword;
		this.keyStore = privateKeyFile == null ? null : loadKeyStore(privateKeyFile, true, keyStorePassword);

		if (sslCertificateNameVerifier == null)
			this.nameVerifier = new SSLCertificateNameVerifier(RemoteItemSpaceConstants.DEFAULT_MATCHING_COMMON_NAMES, RemoteItemSpaceConstants.DEFAULT_BLACK_LISTED_COMMON_NAMES, RemoteItemSpaceConstants.DEFAULT_MATCHING_DNS_NAMES, RemoteItemSpaceConstants.DEFAULT_BLACK_LISTED_DNS_NAMES,
				RemoteItemSpaceConstants.DEFAULT_MATCHING_IPS, RemoteItemSpaceConstants.DEFAULT_BLACK_LISTED_IPS);
		else
			this.nameVerifier = sslCertificateNameVerifier;
	}

	/// <summary> Load KeyStore from a keystore file name</summary>
	/// <param name="keyStoreFileName">name of keyStore file.  If pointing to "cacerts" or
	/// ending in .jks, file is read as a .jks file.  If pointing to
	/// a file ending .p12 or .pfx the file is read as a PKCS12 file.
	/// If ending in .pem the file is read as a .pem public/private
	/// key file. If file name is null, an IOException is thrown.
	/// </param>
	/// <returns> key store with private key or trusted certificates set
	/// </returns>
	/// <exception>  KeyStoreException Parse or file structure error in PEM file</exception>
	/// <throws>  IOException File errors such as disk errors or file not found</throws>
	/// <throws>  GeneralSecurityException Errors from loading the key store</throws>
	private static KeyStore loadKeyStore(File keyStoreFileName, boolean containsPrivateKey, char[] pw) throws IOException, GeneralSecurityException
	{
		if (keyStoreFileName == null)
			throw new IOException("key store file name is null");

		if (pw == null)
			throw new IOException("password key store file name is null");

		if (keyStoreFileName.toString().toLowerCase().trim().endsWith("cacerts"))
		{
			String cacertsPath = System.getProperty("java.home");
			keyStoreFileName = new File(cacertsPath + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts");
		}

		if (!keyStoreFileName.exists())
			throw new IOException("Kestore '" + keyStoreFileName + "' does not exist");

		String keyStoreType = getKeyStoreType(keyStoreFileName);

		if (keyStoreType.equals("PEM"))
		{
			try
			{
				return getPemKeyStore(keyStoreFileName, containsPrivateKey, pw);
			}
			catch (SyntaxException se)
			{
				throw new KeyStoreException("Cannot parse PEM keyStore '" + keyStoreFileName + "'");
			}
		}

		KeyStore keyStore = KeyStore.getInstance(keyStoreType);

		try (InputStream fis = new FileInputStream(keyStoreFileName))
		{
			keyStore.load(fis, pw);
		}

		return keyStore;
	}

	/// <summary> Given a file name, determine key store type</summary>
	/// <param name="file">file name ending in ".jks", ".p12", ".pfx", ".pem" or "cacerts"
	/// </param>
	/// <returns> keyStoreType parm for load of keyStoreType as appropriate
	/// </returns>
	private static String getKeyStoreType(File file)
	{
		String fNameLC = file.toString().trim().toLowerCase();

		if (fNameLC.endsWith(".jks") || fNameLC.endsWith("cacerts"))
			return "JKS";

		if (fNameLC.endsWith(".p12") || fNameLC.endsWith(".pfx"))
			return "PKCS12";

		if (fNameLC.endsWith(".pem"))
			return "PEM";

		throw new IllegalArgumentException("KeyStore file name must be 'cacerts' or else end in '.p12', '.pfx', '.jks' or '.pem'");
	}

	public ArrayList<KeyStore> getTrustKeyStores()
	{
		return trustKeyStores;
	}

	/// <summary> Return TrustManagers from trustManagers TrustEntryList object</summary>
	/// <returns> TrustManagers for all of the added trust store files
	/// </returns>
	public TrustManager[] getTrustManagers()
	{
		return trustManagers.toTrustManagers();
	}

	/// <summary> Add a trust entry given a trustStore file name</summary>
	/// <param name="trustStoreFileName">trust store file name
	/// </param>
	/// <param name="password">password for trustManagers store
	/// </param>
	/// <throws> IOException, GeneralSecurityException </throws>
	public void addTrustManager(String trustStoreFileName, char[] password) throws IOException, GeneralSecurityException
	{
		addTrustManager(new File(trustStoreFileName), password);
	}

	/// <summary> Add trust manager(s) based on a trustStore file</summary>
	/// <param name="trustStoreFileName">file of trust store
	/// </param>
	/// <param name="password">password to open trust store
	/// </param>
	/// <throws> IOException, GeneralSecurityException </throws>
	public void addTrustManager(File trustStoreFileName, char[] password) throws IOException, GeneralSecurityException
	{
		if (password == null)
			password = new char[0];

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
		KeyStore trustAllKeyStore = loadKeyStore(trustStoreFileName, false, password);
		trustKeyStores.add(trustAllKeyStore);
		trustManagerFactory.init(trustAllKeyStore);
		TrustManager[] trustManagers1 = trustManagerFactory.getTrustManagers();
		this.trustManagers.addTrustManagers(trustManagers1);
	}

	/// <summary> Adds a trust manager that accepts any certificate.</summary>
	public void addTrustAnyoneTrustManager() throws IOException
	{
		this.trustManagers.addTrustManager(new TrustAnyoneTrustManager());
	}

	/// <summary> Lazy evaluated getKeyManagers caller for keyManager</summary>
	/// <returns> key managers for the private key keyStore, or null if there is no private key file
	/// </returns>
	/// <throws> Exception errors from validating the keystore or from KeyManagerFactory.init </throws>
	public KeyManager[] getKeyManagers() throws Exception
	{
		if (this.privateKeyFile == null)
			return null;

		if (keyManagers == null)
		{
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			validateKeyStoreStructure(keyStore, true, keyStorePassword);
			keyManagerFactory.init(keyStore, keyStorePassword);
			keyManagers = keyManagerFactory.getKeyManagers();
		}

		return keyManagers;
	}

	/// <summary> If the keystore is a private key store, check that it contains
	/// a valid X509 private key and path.</summary>
	/// <param name="keyStore">
	/// </param>
	/// <param name="isPrivKeyStore">whether the keystore contains a private key
	/// </param>
	/// <throws>  GeneralSecurityException </throws>
	/// <throws>  IOException </throws>
	public static void validateKeyStoreStructure(KeyStore keyStore, boolean isPrivKeyStore, char[] pw) throws GeneralSecurityException, IOException
	{
		if (isPrivKeyStore)
		{
			new X509PrivateKeyPath(keyStore, "mykey", pw, true, false);
		}
	}

	/// <summary> Test whether the private key of keyStoreAccessorIsValidated matches
	/// the public key of a certificate entry in one of the trust keystores
	/// of trustStoreAccessor.
	/// 
	/// </summary>
	/// <param name="keyStoreAccessorIsValidated">keystore with the private key to be checked
	/// </param>
	/// <param name="trustStoreAccessor">accessor whose trust keystores are searched
	/// </param>
	/// <throws> GeneralSecurityException Key or certificate errors </throws>
	/// <throws> IOException File IO error </throws>
	public static boolean isValidatedByTrustKeyStoreAccessor(KeyStoreAccessor keyStoreAccessorIsValidated, KeyStoreAccessor trustStoreAccessor) throws IOException, GeneralSecurityException
	{
		X509PrivateKeyPath validatedIdCertPath = new X509PrivateKeyPath(keyStoreAccessorIsValidated.keyStore, "mykey", keyStoreAccessorIsValidated.keyStorePassword, true, true);

		PrivateKey privateKey = validatedIdCertPath.getPrivateKey();

		for (KeyStore trustStore : trustStoreAccessor.trustKeyStores)
		{
			for (Enumeration<String> e = trustStore.aliases(); e.hasMoreElements();)
			{
				String alias = e.nextElement();

				if (trustStore.isCertificateEntry(alias))
				{
					X509Certificate validator = (X509Certificate) trustStore.getCertificate(alias);
					X509CertificatePath validatorCertPath = new X509CertificatePath(validator);
					validatorCertPath.checkAscendingSigningSequence();
					validatorCertPath.checkCAPattern(false, false, true, true);

					if (X509PrivateKeyPath.isMatchingPrivateKeyForPublicKey(privateKey, validatorCertPath.getCertificate(0).getPublicKey()))
						return true;
				}
			}
		}

		return false;
	}

	/// <summary> Getter for nameVerifier</summary>
	public SSLCertificateNameVerifier getSslCertificateNameVerifier()
	{
		return nameVerifier;
	}

	@Override
	public String toString()
	{
		return "KeyStoreAccessor:" + "\n\tprivateKeyFile =" + privateKeyFile + "\n\tprivateKeyPassWord = <hidden>" + "\n\t" + trustManagers;
	}

	/// <summary> Given a PEM file which must hold a private key if
	/// openPrivate or trusted certificates if not, return a JKS key store
	/// for a private key and any chain of certificates, or for a chain of
	/// trusted certificates, accessible with a well-known alias.
	/// 
	/// </summary>
	/// <param name="fileToRead">PEM file to read
	/// </param>
	/// <param name="openPrivate">if TRUE reads a private key, else file must contain only trusted certs
	/// </param>
	/// <param name="pw">password for the private key entry
	/// </param>
	/// <returns> KeyStore instance for requested file
	/// </returns>
	/// <throws> IOException, SyntaxException, GeneralSecurityException </throws>
	public static KeyStore getPemKeyStore(File fileToRead, boolean openPrivate, char[] pw) throws IOException, SyntaxException, GeneralSecurityException
	{
		try
		{
			KeyStore jksKeyStore = KeyStore.getInstance("JKS");
			jksKeyStore.load(null);

			try (InputStream in = new FileInputStream(fileToRead))
			{
				if (openPrivate)
				{
					X509PrivateKeyPath x509PrivateKeyPath = X509PrivateKeyPath.readFrom(in, true, false);
					jksKeyStore.setKeyEntry("mykey", x509PrivateKeyPath.getPrivateKey(), pw, x509PrivateKeyPath.getX509CertificatesArray());
				}
				else
				{
					X509CertificatePath certificatePath = X509CertificatePath.readFrom(in);

					for (int index = 0; index < certificatePath.size(); index++)
					{
						X509Certificate certificate = certificatePath.getCertificate(index);
						String alias = "pemtrustedcert_" + index;
						jksKeyStore.setCertificateEntry(alias, certificate);
					}
				}
			}

			return jksKeyStore;
		}
		catch (SyntaxException se)
		{
			throw new KeyStoreException("PEM file syntax error in " + fileToRead);
		}
	}
}
