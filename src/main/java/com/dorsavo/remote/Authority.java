package com.dorsavo.remote;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Objects;
import org.mindrot.jbcrypt.BCrypt;

/**
 * <p>
 * An Authority is a user name together with a secret password. The password
 * is held as a char array and is checked against a stored bcrypt hash.
 * </p>
 * <p>
 * The HTTP Basic method encodes the credentials as base 64 of user:password.
 * </p>
 */
public final class Authority {

	private static final Map<Authority, String> verifiedCache = new ConcurrentHashMap<>();

	private final String userName;
	private final char[] password;

	public Authority(String userName, char[] password) {
		Objects.nonNull(userName);
		Objects.nonNull(password);

		this.userName = userName;
		this.password = password;
	}

	@Override
	public boolean equals(Object obj) {
		if( this == obj) return true;
		if( obj == null || !(obj instanceof Authority )) return false;

		final Authority authority = (Authority) obj;
		if( !Arrays.equals(password, authority.password)) return false;
		return getUserName().equals(authority.getUserName());
	}

	@Override
	public int hashCode() {
		int passwordHash = 0;
		for( char ch: password) {
			passwordHash = 31 * passwordHash + ch;
		}
		return userName.hashCode() ^ passwordHash;
	}

	public static Authority getAuthorizationBasic(String authorization) {
		if( authorization == null) {
			return null;
		}

		String BASIC = "Basic";
		if( !authorization.startsWith(BASIC)) {
			throw new IllegalArgumentException("Authorization not '" + BASIC + "'" );
		}

		byte[] authorizationBytes = authorization.substring(BASIC.length()).trim().getBytes(StandardCharsets.UTF_8);
		byte[] ub = Base64.getDecoder().decode(authorizationBytes);
		Arrays.fill(authorizationBytes, (byte) 0);
		//NOTE: do not save final copy of base64 decoded here...
		//At this point, the password is in plain text, so should be zeroed in the
		//buffer as soon as possible.

		int colonIndex = 0;
		while( colonIndex < ub.length && ub[colonIndex] != ':' ) colonIndex++;
		if( colonIndex == 0) {
			return null;		//no username
		}

		if( colonIndex == ub.length) {
			return null;		//no colon
		}

		String userName = new String(ub, 0, colonIndex, StandardCharsets.UTF_8);
		// The password is UTF-8, as toBase64 encodes it.
		CharBuffer passwordChars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(ub, colonIndex + 1, ub.length - colonIndex - 1));
		char[] password = new char[passwordChars.remaining()];
		passwordChars.get(password);
		Arrays.fill(passwordChars.array(), (char) 0);

		Arrays.fill(ub, (byte) 0);

		return new Authority(userName, password);
	}

	public String toBase64() {
		String userNamePassword = getUserName() + ":" + new String(password);
		byte[] userNamePasswordBytes = userNamePassword.getBytes(StandardCharsets.UTF_8);
		return Base64.getEncoder().encodeToString(userNamePasswordBytes);
	}

	/**
	 * Hashes the password with bcrypt at a work factor of 12.
	 * @return the bcrypt hash of this password
	 */
	String hashPassword() {
		Objects.nonNull(password);

		String passwordString = new String(password);	//for bcrypt
		String genSalt = BCrypt.gensalt(12);
		String passwordHash = BCrypt.hashpw(passwordString, genSalt);
		return passwordHash;
	}

	/**
	 * Check a submitted password against a stored bcrypt password hash.
	 * Avoids computing bcrypt on any password that has been verified before.
	 * <p>
	 * Keeps a cache of verified users, so the bcrypt hash does not have to be
	 * recomputed
	 * @param passwordHash the stored bcrypt password hash
	 * @param hashMode the type of password hash
	 * @return true if the password matches the hash
	 */
	boolean verifyPassword(String passwordHash, String hashMode) {
		Objects.nonNull(passwordHash);
		Objects.nonNull(hashMode);

		if( !"bcrypt".equals(hashMode)) {
			throw new IllegalArgumentException("Unsupported password hash method: " + hashMode);
		}

		if( passwordHash.equals(verifiedCache.get(this)))
			return true;	//already proved, don't compute bcrypt again

		//not yet proved this is correct password, compute full bcrypt
		String passwordString = new String(password);	//for bcrypt
		if( BCrypt.checkpw(passwordString, passwordHash)) {
			verifiedCache.put(this, passwordHash);
			return true;
		} else {
			verifiedCache.remove(this);
			return false;
		}
	}

	public String getUserName() {
		return userName;
	}

	String getHashMethod() {
		return "bcrypt";
	}
}
