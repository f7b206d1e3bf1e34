/*
 * Keeps the access-control metadata of a DorsaVo server as relations in one backing ItemSpace,
 * reached through a DorsaVoMap. That metadata covers users with password hashes and clues, roles,
 * grants of permissions to roles on named ItemSpaces, and the URL of each ItemSpace. Operations
 * that act for a caller check the caller's Authority against the stored hash, and the
 * administrative ones also require the 'admin' user or a member of the 'admin' role. Writes go
 * through RelationStore, so inverse relations defined by a schema stored in the same map stay in
 * step. Opening a named ItemSpace checks the caller's grants, consults a per-instance cache keyed
 * by name, Authority and permissions, then connects by URL. File URLs open a local database shared
 * process-wide per file and wrapped to run its stored System Query; http and https URLs get a
 * remote client.
 */
package com.dorsavo.remote;

import com.jaltalio.parsing.SyntaxException;
import com.dorsavo.Attribute;
import com.dorsavo.Cu;
import com.dorsavo.EntityClass;
import com.dorsavo.DorsaVo;
import com.dorsavo.ItemSpace;
import com.dorsavo.map.db.DorsaVoMap;
import com.dorsavo.patternquery.PatternQuery;
import com.dorsavo.patternquery.PatternQueryItemSpace;
import com.dorsavo.patternquery.ThreadedPatternQueryItemSpace;
import com.dorsavo.patternquery.Trigger;
import com.dorsavo.patternquery.TriggerAction;
import com.dorsavo.patternquery.TriggerItemSpace;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;

/**
 * The metadata for Users, Roles, ItemSpace descriptions, and Grants. Uses an
 * underlying ItemSpace to store the metadata.
 */
public class MetaData
{
	/*
	 * The entity classes and attributes of the metadata schema are hard coded
	 * here.
	 */
	private static final EntityClass itemSpaceClass = //
			new EntityClass ("ItemSpace");//
	/**
	 * The names given to these EntityClass and Attribute objects are the keys under which metadata
	 * sits in the backing map. Which attribute is the inverse of which (for example itemSpace_User
	 * and user_ItemSpace) is not taken from these fields; RelationStore reads it from schema
	 * entries stored in the map. Fields without private are visible to the rest of the package.
	 */
	private static final Attribute itemSpaceUrlAttribute = //
			new Attribute ("itemSpace_Url");//
	private static final Attribute itemSpaceUserAttribute = //
			new Attribute ("itemSpace_User");//
	private static final Attribute itemSpaceGrantAttribute = //
			new Attribute ("itemSpace_Grant");//
	static final Attribute itemSpaceCodeUpdaterAttribute = //
			new Attribute ("itemSpace_CodeUpdater");//
	static final Attribute itemSpaceRemoteUserAttribute = //
			new Attribute ("itemSpace_RemoteUser");//
	static final Attribute itemSpaceRemotePassWordAttribute = //
			new Attribute ("itemSpace_RemotePassWord");//
	static final Attribute itemSpaceReferencedItemSpacePrefixAttribute = //
			new Attribute ("itemSpace_ReferencedItemSpacePrefix");//
	static final Attribute itemSpaceReferencedItemSpaceAttribute = //
			new Attribute ("itemSpace_ReferencedItemSpace");//

	private static final EntityClass urlClass = //
			new EntityClass ("Url");//
	private static final Attribute urlItemSpaceAttribute = //
			new Attribute ("url_ItemSpace");//

	private static final EntityClass userClass = //
			new EntityClass ("User");//
	private static final Attribute userPassWordHashAttribute = //
			new Attribute ("user_PassWordHash");//
	private static final Attribute userPassWordClueAttribute = //
			new Attribute ("user_PassWordClue");//
	private static final Attribute userRoleAttribute = //
			new Attribute ("user_Role");//
	private static final Attribute userItemSpaceAttribute = //
			new Attribute ("user_ItemSpace");//
	private static final Attribute userIdentityAttribute = //
			new Attribute ("user_Identity");//

	private static final EntityClass roleClass = //
			new EntityClass ("Role");//
	private static final Attribute roleUserAttribute = //
			new Attribute ("role_User");//
	private static final Attribute roleGrantAttribute = //
			new Attribute ("role_grant");//

	private static final EntityClass grantClass = //
			new EntityClass ("Grant");//
	private static final Attribute grantPermissionAttribute = //
			new Attribute ("grant_Permission");//
	private static final Attribute grantItemSpaceAttribute = //
			new Attribute ("grant_ItemSpace");//
	private static final Attribute grantRoleAttribute = //
			new Attribute ("grant_Role");//

	private static final EntityClass permissionClass = //
			new EntityClass ("Permission");//
	private static final Attribute permissionGrantAttribute = //
			new Attribute ("permission_Grant");//

	private static final EntityClass remoteLoginClass = //
			new EntityClass ("RemoteLogin");
	private static final Attribute remoteLoginRemoteUserAttribute = //
			new Attribute ("remoteLogin_RemoteUser");
	private static final Attribute remoteLoginRemotePassWordAttribute = //
			new Attribute ("remoteLogin_RemotePassWord");
	private static final Attribute remoteLoginRemoteIdentityAttribute = //
			new Attribute ("remoteLogin_RemoteIdentity");
	private static final Attribute remoteLoginUrlAttribute = //
			new Attribute ("remoteLogin_Url");

	private static final EntityClass identityClass = //
			new EntityClass ("Identity");
	private static final Attribute identityIsDisabledAttribute = //
			new Attribute ("identity_IsDisabled");
	private static final Attribute identityUserAttribute = //
			new Attribute ("identity_User");
	private static final Attribute identityPrivateKeyPassWordAttribute = //
			new Attribute ("identity_PrivateKeyPassWord");
	private static final Attribute identityIsPrivateKeyEncryptedAttribute = //
			new Attribute ("identity_IsPrivateKeyEncrypted");
	private static final Attribute identityPrivateKeyAttribute = //
			new Attribute ("identity_PrivateKey");
	private static final Attribute identityPublicKeyAttribute = //
			new Attribute ("identity_PublicKey");
	private static final Attribute identityCertificatePathAttribute = //
			new Attribute ("identity_CertificatePath");
	private static final Attribute identityNoteAttribute = //
			new Attribute ("identity_Note");
	private static final Attribute identityIsTrustedAttribute = //
			new Attribute ("identity_IsTrusted");

	private static final EntityClass infLetClass = //
			new EntityClass ("InfLet");
	private static final Attribute infLetNameAttribute = //
			new Attribute ("infLet_Name");
	private static final Attribute infLetIdentityAttribute = //
			new Attribute ("infLet_Identity");
	private static final Attribute infLetMessageRepositoryAttribute = //
			new Attribute ("infLet_MessageRepository");
	private static final Attribute infLetSignerIdentityAttribute = //
			new Attribute ("infLet_SignerIdentity");
	private static final Attribute infLetUserAttribute = //
			new Attribute ("infLet_User");
	private static final Attribute userInfLetAttribute = //
			new Attribute ("user_InfLet");

	private static final EntityClass messageRepositoryClass = //
			new EntityClass ("MessageRepository");
	private static final Attribute messageRepositoryCodeUpdaterAttribute = //
			new Attribute ("messageRepository_CodeUpdater");
	private static final Attribute messageRepositoryUserAttribute = //
			new Attribute ("messageRepository_User");
	private static final Attribute userMessageRepositoryAttribute = //
			new Attribute ("user_MessageRepository");
	private static final Attribute messageRepositoryListenerAttribute = //
			new Attribute ("messageRepository_ListenerMessageRepository");
	private static final Attribute messageRepositoryMessagesAttribute = //
			new Attribute ("messageRepository_Messages");

	private static final EntityClass messageClass = //
			new EntityClass ("Message");
	private static final Attribute messageContentAttribute = //
			new Attribute ("message_content");
	private static final Attribute messageIsCompleteAttribute = //
			new Attribute ("message_isComplete");
	private static final Attribute messageNoteAttribute = //
			new Attribute ("message_note");
	private static final Attribute messageDateAttribute = //
			new Attribute ("message_date");
	private static final Attribute messageOriginAttribute = //
			new Attribute ("message_origin");
	private static final Attribute messageListenersAttribute = //
			new Attribute ("message_listeners");

	private static final EntityClass messageListenerClass = //
			new EntityClass ("MessageListener");
	private static final Attribute messageListenerIsCompleteAttribute = //
			new Attribute ("messageListener_isComplete");

	private static final EntityClass codeUpdaterClass = //
			new EntityClass ("CodeUpdater");
	static final Attribute codeUpdaterItemSpaceAttribute = //
			new Attribute ("codeUpdater_ItemSpace");
	static final Attribute codeUpdaterUserAttribute = //
			new Attribute ("codeUpdater_User");
	static final Attribute codeUpdaterPassWordAttribute = //
			new Attribute ("codeUpdater_PassWord");
	static final Attribute codeUpdaterItemSpacePassWordAttribute = //
			new Attribute ("codeUpdater_ItemSpacePassWord");
	static final Attribute codeUpdaterMessageRepositoryAttribute = //
			new Attribute ("codeUpdater_MessageRepository");
	static final Attribute codeUpdaterMessagePassWordAttribute = //
			new Attribute ("codeUpdater_MessagePassWord");

	/**
	 * Per-instance cache of opened ItemSpaces. It is cleared by name in registerItemSpace,
	 * setItemSpaceUrl and deleteDataBase, so the next open after those calls connects again
	 * instead of reusing an instance.
	 */
	private ItemSpaceCache itemSpaceCache = new ItemSpaceCache ();
	/**
	 * Static, so every MetaData in the process shares one opened, System-Query-wrapped ItemSpace
	 * per database file. The key is the File built by getDataBaseFile from the URL's file part.
	 */
	private static Map<File, ItemSpace> itemSpaceByFile = new ConcurrentHashMap<> ();

	private ItemSpace itemSpace;
	private boolean writeable;
	/**
	 * All reads use this view of itemSpace directly. Writes that must keep inverse relations go
	 * through relations, which wraps this same map object.
	 */
	private DorsaVoMap<EntityClass, Object[]> map;
	private RemoteItemSpaceServer remoteServer;
	private ReflectorFrontEnd reflectorFrontEnd;
	private KeyStoreAccessor keyStoreAccessor;
	private File dataDirectory;

	private RelationStore relations;
	private long version;

	/**
	 * The map and the RelationStore both sit on the given itemSpace. The schema version is read
	 * once here from the stored schema-version entry, and is 0 when that entry is absent.
	 */
	public MetaData (ItemSpace itemSpace, boolean isWriteable,//
			KeyStoreAccessor keyStoreAccessor, File dataDirectory) //
			throws IOException //
	{
		this.itemSpace = itemSpace;
		writeable = isWriteable;
		this.keyStoreAccessor = keyStoreAccessor;
		this.dataDirectory = dataDirectory;
		map = new DorsaVoMap<> (itemSpace);
		relations = new RelationStore (map);
		version = relations.getSchemaVersion ();
	}

	/**
	 * The stored user_PassWordHash value holds the hash and the hashing method separated by the
	 * first space, as setPassWordAndPassWordClue writes it. For example, 'abc123 SHA' splits into
	 * hash 'abc123' and method 'SHA'; because split stops at two parts, any further spaces stay in
	 * the method name. An unknown user and a wrong password both give the same 401 message. A
	 * value with no space at all is a 500, because the metadata itself is malformed.
	 */
	public void checkUserPassWordMatch (Authority authority) throws RemoteItemSpaceException //
	{
		Objects.nonNull (authority);
		String userName = authority.getUserName ();
		String hash = (String) map.get (userClass, userName, userPassWordHashAttribute);
		if (hash == null)
		{
			throw new RemoteItemSpaceException //
					(401, "Incorrect username or password");
		}
		String[] split = hash.split (" ", 2);
		if (split.length < 2)
			throw new RemoteItemSpaceException //
					(500, "User password hash method missing in metadata");
		String actualHash = split[0];
		String methodName = split[1];
		if (! authority.verifyPassword (actualHash, methodName))
		{
			throw new RemoteItemSpaceException //
					(401, "Incorrect username or password");
		}

	}

	public synchronized boolean isWriteable ()
	{
		return writeable;
	}

	public synchronized void close () throws IOException
	{
		itemSpace.close ();
	}

	public synchronized void commit () throws IOException
	{
		itemSpace.commit ();
	}

	/**
	 * Get the ItemSpace name from the pathInfo.
	 * <p>
	 * For example, the pathInfo "/org/test3/etc" will return "org/test3".
	 * <p>
	 * 
	 * @param pathInfo is a URI that might used as a path to an ItemSpace.
	 * @return The ItemSpace name that can be found in the pathInfo. If the pathInfo
	 *         contains fewer than two elements then null is returned.
	 * @throws IOException If on an internal IO exception.
	 */
	public static String getItemSpaceNameFromPathInfo (String pathInfo) //
			throws IOException //
	{
		Objects.nonNull (pathInfo);
		// Only one leading slash is removed. '//org/x' leaves an empty first element and yields
		// '/org'.
		if (pathInfo.startsWith ("/"))
		{
			pathInfo = pathInfo.substring (1);
		}

		// split drops trailing empty strings, so '/org/test3/' still yields two elements, while
		// '/org' yields one and the method returns null. Elements after the second, such as 'etc',
		// are ignored.
		String[] elements = pathInfo.split ("/");
		if (elements.length < 2)
			return null;
		String organization = elements[0];
		String itemSpace = elements[1];
		String pathName = organization + "/" + itemSpace;
		return pathName;
	}

	/**
	 * Returns a message string, rather than throwing, when the user already exists, and returns
	 * null on success (passed through from setPassWordAndPassWordClue). The existence check and
	 * the write both run under this object's lock, so two concurrent registrations of one name
	 * cannot both pass the check.
	 */
	public synchronized String registerUser(//
			Authority authority, Authority adminAuthority, String passWordClue) throws IOException, RemoteItemSpaceException //
	{
		Objects.nonNull (authority);
		checkIsAdmin (adminAuthority);

		final String userName = authority.getUserName();
		if (getUsers(adminAuthority).contains(userName))
		{
			return "User " + userName + " already exists";
		}

		return setPassWordAndPassWordClue(authority, adminAuthority, passWordClue);
	}
	
	/**
	 * Replaces the user's hash and clue. Both attributes are cleared first so at most one value of
	 * each remains; readSingleString would throw on a second clue. A user exists once it has
	 * entries under userClass, so this call also creates a user that did not exist. Returns a
	 * message for a null or empty clue and null on success.
	 */
	public synchronized String setPassWordAndPassWordClue(//
			Authority authority, Authority adminAuthority, String passWordClue) throws IOException, RemoteItemSpaceException //
	{
		Objects.nonNull(authority);
		checkIsAdmin(adminAuthority);
		
		if (passWordClue == null || passWordClue.length() == 0)
		{
			return "Password clue must not be empty";
		}

		final String userName = authority.getUserName();

		// Stored as '<hash> <method>' so that checkUserPassWordMatch can later hand the method
		// back to verifyPassword together with the hash.
		final String hashValue = authority.hashPassword();
		String hashMethod = authority.getHashMethod();
		String passWordHashAndMethod = hashValue + " " + hashMethod;

		relations.clearRelations (userClass, userName, userPassWordHashAttribute);
		relations.clearRelations (userClass, userName, userPassWordClueAttribute);
		relations.addRelation (userClass, userName, //
				userPassWordHashAttribute, passWordHashAndMethod);
		relations.addRelation (userClass, userName, //
				userPassWordClueAttribute, passWordClue);
		return null;
	}

	/**
	 * Neither the user nor the role is checked for existence. checkIsAdmin reads role membership
	 * from role_User, so making a user admin through this user_Role write depends on the schema
	 * pairing the two attributes as inverses.
	 */
	public synchronized void registerUserRole (String userName, String roleName,
			Authority authority) throws IOException, RemoteItemSpaceException //
	{
		Objects.nonNull (userName);
		Objects.nonNull (roleName);
		checkIsAdmin (authority);
		relations.addRelation (userClass, userName, userRoleAttribute, roleName);
	}

	/**
	 * Removes one user_Role value and, through removeRelation, its inverse if the schema defines
	 * one. The pair need not exist.
	 */
	public synchronized void unregisterUserRole(String userName, String roleName,
			Authority authority) throws IOException, RemoteItemSpaceException //
	{
		Objects.nonNull(userName);
		Objects.nonNull(roleName);
		checkIsAdmin(authority);
		relations.removeRelation(userClass, userName, userRoleAttribute, roleName);
	}

	/**
	 * Refuses to remove the caller's own Authority and any user named 'admin', returning a message
	 * in both cases. The user must exist, otherwise a message is returned. Removal clears every
	 * attribute the schema lists for User, and each removal also drops the matching inverse entry
	 * where the schema pairs one, such as the user's place in role and ItemSpace user sets.
	 */
	public synchronized String unregisterUser(Authority forUserAuthority, //
			Authority adminAuthority) throws IOException, RemoteItemSpaceException //
	{
		Objects.nonNull (forUserAuthority);
		checkIsAdmin (adminAuthority);
		if (forUserAuthority.equals(adminAuthority))
		{
			return "Cannot remove 'admin' user!";
		}
		final String userName = forUserAuthority.getUserName();
		if (userName.equals("admin"))
		{
			return "Cannot remove 'admin' user!";
		}

		final Set<String> existingUsers = getAllUserNames ();
		if (!existingUsers.contains(userName))
		{
			return "User " + userName + " does not exist";
		}

		relations.clearEntity(userClass, userName);
		return null;
	}

	/**
	 * Here a duplicate name is an error (403), not a message. Cache entries under the name are
	 * dropped before registering, so an instance opened under an earlier registration of the same
	 * name is not handed out for the new URL. The URL is stored in canonical form: 'org/test'
	 * becomes 'file:org/test.infdb'.
	 */
	public synchronized void registerItemSpace (String itemSpaceName, //
			String urlStr, Authority authority) //
			throws IOException, RemoteItemSpaceException //
	{
		Objects.nonNull (itemSpaceName);
		Objects.nonNull (urlStr);
		checkIsAdmin (authority);
		checkValidItemSpaceName (itemSpaceName);
		final Set<String> itemSpaceNames = getAllItemSpaceNames ();
		if (itemSpaceNames.contains (itemSpaceName))
		{
			throw new RemoteItemSpaceException //
				(403, "Database '" + itemSpaceName + "' already exists");
		}

		// Remove any cached instances under this name
		itemSpaceCache.removeItemSpaces (itemSpaceName);

		final String canonizeUrl = canonizeUrl(urlStr);
		relations.addRelation(itemSpaceClass, itemSpaceName, itemSpaceUrlAttribute, canonizeUrl.toString());
	}

	/**
	 * Clears every itemSpace_User link of the ItemSpace, not just one user. Throws 403 if the name
	 * is not registered.
	 */
	public synchronized void removeItemSpaceOwner(String itemSpaceName, //
			Authority adminAuthority) throws IOException, RemoteItemSpaceException //
	{
		Objects.nonNull(itemSpaceName);
		checkIsAdmin(adminAuthority);
		checkValidItemSpaceName(itemSpaceName);
		final Set<String> itemSpaceNames = getAllItemSpaceNames();
		if (!itemSpaceNames.contains(itemSpaceName))
		{
			throw new RemoteItemSpaceException (403, "Database '" + //
				itemSpaceName + "' does not exist");
		}
		relations.clearRelations(itemSpaceClass, itemSpaceName, itemSpaceUserAttribute);
	}

	/**
	 * Afterwards exactly one user is linked. removeItemSpaceOwner first clears all existing links,
	 * and throws 403 for an unknown name, before the new link is added. Unlike
	 * registerItemSpaceUser, the user name is not checked against registered users.
	 */
	public synchronized void setItemSpaceOwner(String itemSpaceName, //
			String userName, Authority adminAuthority) throws IOException, //
			RemoteItemSpaceException //
	{
		Objects.nonNull(itemSpaceName);
		checkIsAdmin(adminAuthority);
		removeItemSpaceOwner(itemSpaceName, adminAuthority);
		relations.addRelation(itemSpaceClass, itemSpaceName, //
				itemSpaceUserAttribute, userName);
	}

	/**
	 * Removes the metadata entity only. The database file and any cached or file-shared opened
	 * instance are left as they are; deleteDataBase is the method that deals with those.
	 */
	public synchronized void unregisterItemSpace(String itemSpaceName, //
			Authority adminAuthority) throws IOException, RemoteItemSpaceException //
	{
		Objects.nonNull(itemSpaceName);
		checkIsAdmin(adminAuthority);
		checkValidItemSpaceName(itemSpaceName);
		final Set<String> itemSpaceNames = getAllItemSpaceNames();
		if (!itemSpaceNames.contains(itemSpaceName))
		{
			throw new RemoteItemSpaceException(403, "Database '" + //
				itemSpaceName + "' does not exist");
		}

		relations.clearEntity(itemSpaceClass, itemSpaceName);
	}
	
	public synchronized void setItemSpaceUrl(String itemSpaceName, //
			String urlString, Authority adminAuthority) //
			throws IOException, RemoteItemSpaceException //
	{
		Objects.nonNull(itemSpaceName);
		checkIsAdmin(adminAuthority);
		checkValidItemSpaceName(itemSpaceName);
		final Set<String> itemSpaceNames = getAllItemSpaceNames();
		if (!itemSpaceNames.contains(itemSpaceName))
		{
			throw new RemoteItemSpaceException(403, "Database '" + //
				itemSpaceName + "' does not exist");
		}
		// Stored in canonized form, as registerItemSpace stores it.
		final String canonizeUrl = canonizeUrl(urlString);
		// Dropping cached instances before the change makes the next openItemSpace connect to the
		// new URL. The instance kept in itemSpaceByFile for the old file stays open.
		itemSpaceCache.removeItemSpaces(itemSpaceName);
		relations.clearRelations(itemSpaceClass, itemSpaceName, itemSpaceUrlAttribute);
		relations.addRelation(itemSpaceClass, itemSpaceName, itemSpaceUrlAttribute, canonizeUrl);
	}

	/**
	 * Retrieves a File from the dataBaseName. If the dataBaseName is an absolute
	 * path then it is used. If it is not an absolute path then a file will be used
	 * in relation to the "files" directory inside the data directory.
	 * 
	 * @param dataBaseName the name of the file supplied.
	 * @return the File indicated by the dataBaseName The file name will have
	 *         ".infdb" added if it is not already on the end.
	 * @throws RemoteItemSpaceException
	 */
	public File getDataBaseFile(String dataBaseName) throws RemoteItemSpaceException //
	{
		Objects.nonNull(dataBaseName);
		if (! dataBaseName.endsWith (".infdb"))
			dataBaseName += ".infdb";
		// For 'org/test' the name becomes 'org/test.infdb' and the result is
		// <dataDirectory>/files/org/test.infdb. An absolute name such as '/data/x' is used as
		// '/data/x.infdb'.
		File dataBaseFile = new File(dataBaseName);
		if (dataBaseFile.isAbsolute())
			return dataBaseFile;
		else
		{
			File fileDirectory = new File(dataDirectory, "files");
			return new File(fileDirectory, dataBaseName);
		}
	}

	/**
	 * Not synchronized on this object. Only one cached instance is closed, the one
	 * findItemSpaceByName finds first, and then every cache entry under the name is dropped. Files
	 * are deleted only for the file protocol; for http and https only the cache is affected. The
	 * metadata registration stays, so the name still resolves to its URL.
	 */
	public void deleteDataBase(String itemSpaceName, Authority authority) throws RemoteItemSpaceException, IOException //
	{
		checkIsAdmin (authority);
		
		ItemSpace openItemSpace = itemSpaceCache.findItemSpaceByName(itemSpaceName);
		if (openItemSpace != null)
		{
			openItemSpace.close();
			itemSpaceCache.removeItemSpaces(itemSpaceName);
		}
		// Returns quietly when no URL is registered under the name.
		final String itemSpaceUrlString = readItemSpaceUrl(itemSpaceName);
		if (itemSpaceUrlString == null)
			return;
		// Canonizing again accepts a stored URL that is not yet in canonical form. A canonical
		// 'file:org/test.infdb' comes back unchanged, because its suffix is stripped and then
		// added again.
		final URL itemSpaceUrl = new URL (canonizeUrl (itemSpaceUrlString));
		String protocol = itemSpaceUrl.getProtocol();
		if (protocol.equals ("file"))
		{
			File dataBaseFile = getDataBaseFile(itemSpaceUrl.getFile());
			// The space opened on the file is dropped too, so a database created again under the
			// same file is opened afresh.
			ItemSpace openedOnFile = itemSpaceByFile.remove(dataBaseFile);
			// If the file-shared instance is the same object as the cached one, it was already
			// closed above, so it is not closed a second time.
			if (openedOnFile != null && openedOnFile != openItemSpace)
				openedOnFile.close();
			dataBaseFile.delete();
		}
	}

	
	/**
	 * Creates a local database only for file URLs. For http and https nothing is created and null
	 * is returned; any other protocol is rejected with 406. An existing file gives 302 instead of
	 * being overwritten. The new database is created and closed at once, so the returned object is
	 * closed and connectItemSpace opens the file again later. IOExceptions during creation become
	 * 406 carrying the cause's message.
	 */
	public ItemSpace createDataBase(String dataBaseName, Authority authority) throws RemoteItemSpaceException //
	{
		try
		{
			checkIsAdmin (authority);
			String urlStr = canonizeUrl (dataBaseName);
			URL itemSpaceUrl = new URL (urlStr);
			String protocol = itemSpaceUrl.getProtocol();
			if (protocol.equals ("file"))
			{
				File dataBaseFile = getDataBaseFile(itemSpaceUrl.getFile());
				if (dataBaseFile.exists ())
				{
					throw new RemoteItemSpaceException //
						(302, "Database file '" + dataBaseFile + "' already exists");
				}
				// A name has two parts, so the file sits in a directory of the first part.
				dataBaseFile.getParentFile().mkdirs();
				DorsaVo itemSpace = DorsaVo.create(dataBaseFile.toString(), true);
				itemSpace.close();
				return itemSpace;
			}
			else if (protocol.equals ("http") || protocol.equals ("https"))
			{
				return null;
			}
			else throw new RemoteItemSpaceException //
				(406, "URL '" + dataBaseName + "' protocol must be 'file' or 'http' or 'https'.");
		}
		catch (MalformedURLException e)
		{
			throw new RemoteItemSpaceException (406, "URL '" + dataBaseName + "' is malformed");
		}
		catch (IOException e)
		{
			throw new RemoteItemSpaceException (406, "Database file '" + dataBaseName + "' " +//
					"cannot be created: " + e.getMessage());
		}
	}

	/**
	 * Throws 403 with the naming rule in the message; the rule itself lives in
	 * isValidItemSpaceName.
	 */
	public void checkValidItemSpaceName(String itemSpaceName) throws RemoteItemSpaceException //
	{
		if ( ! isValidItemSpaceName (itemSpaceName))
		{
			throw new RemoteItemSpaceException //
			(403, "Invalid database name: A name has two parts separated by '/',"
					+ "each starting with a letter, followed by zero or more "
					+ "alphanumerics and any of '.-_'");
		}
	}

	/**
	 * A bare name gets the file scheme first: 'org/test' becomes 'file:org/test' and then
	 * 'file:org/test.infdb'. An existing '.infdb' suffix in any letter case is stripped before the
	 * lower-case one is appended, so 'org/Test.INFDB' gives 'file:org/Test.infdb'. http and https
	 * URLs come back as URL.toString. Absolute file paths, other schemes and malformed URLs give
	 * 403.
	 */
	public String canonizeUrl(String itemSpaceUrlString) throws IOException, RemoteItemSpaceException
	{
		if (! isContainsProtocol (itemSpaceUrlString))
			itemSpaceUrlString = "file:" + itemSpaceUrlString;
	
		try
		{
			URL itemSpaceUrl = new URL(itemSpaceUrlString);
			// Lower-cased before the comparisons, so the spelling of the scheme does not change
			// which branch is taken.
			String protocol = itemSpaceUrl.getProtocol().toLowerCase();
			if (protocol.equals ("http") || protocol.equals ("https"))
				return itemSpaceUrl.toString ();

			// file: URLs are canonized to relative paths ending in ".infdb"
			else if (protocol.equals("file"))
			{
				String urlPath = itemSpaceUrl.getPath ();
				if ((new File(urlPath)).isAbsolute())
					throw new RemoteItemSpaceException //
						(403, "file: URLs must be relative");
				else if (urlPath.toLowerCase ().endsWith (".infdb"))
						urlPath = urlPath.substring //
							(0, urlPath.length() - ".infdb".length ());
				return "file:" + urlPath + ".infdb";
			}
		
			else
				throw new RemoteItemSpaceException (403, "unrecognied protocol: " + protocol);
		}
		catch (MalformedURLException e)
		{
			throw new RemoteItemSpaceException (403,//
					"malformed URL: '" + itemSpaceUrlString + "'");
		}
	}

	public boolean isContainsProtocol(String itemSpaceUrlString) //
	{
		// scheme      = alpha *( alpha | digit | "+" | "-" | "." )
		// First char is alpha
		// Then skip until ':', and stop on non-scheme character
		
		if (itemSpaceUrlString.length() < 1 || 
				! Character.isLetter (itemSpaceUrlString.charAt (0)))
		{
			return false;
		}
		
		// substring(1) skips the first character, which was already checked as a letter.
		for (char ch : itemSpaceUrlString.substring ("x".length()).toCharArray ())
		{
			if (ch == ':')
				return true;
			else if ( ! (Character.isLetter (ch) || Character.isDigit (ch) //
					|| ch == '.' || ch == '+' || ch == '-'))
				return false;
		}
		return false;
	}

	public synchronized Set<String> 
				getUsers(Authority adminAuthority) 
			throws IOException, RemoteItemSpaceException //
	{
		checkIsAdmin (adminAuthority);
		return getAllUserNames();
	}

	/**
	 * These private readers go straight to the map with no authentication; each public caller
	 * checks the Authority before using them.
	 */
	private Set<String> getAllUserNames ()
	{
		return map.getStringSet(userClass);
	}
	
	private Set<String> getAllItemSpaceNames ()
	{
		return map.getStringSet (itemSpaceClass);
	}

	private Set<String> getAllRoleNames ()
	{
		return map.getStringSet(roleClass);
	}					

	/**
	 * A user's roles as stored under user_Role.
	 */
	private Set<String> getRolesOfUser(String userName)
	{
		return map.getStringSet(userClass, userName, userRoleAttribute);
	}

	/**
	 * registerGrant writes grant_Role and never role_grant itself, so a role's grant ids appear
	 * here through the inverse the schema pairs with grant_Role.
	 */
	private Set<String> getRoleGrantIds(String roleName)
	{
		return map.getStringSet(roleClass, roleName, roleGrantAttribute);
	}

	private String readUserPasswordClue(String userName)
	{
		return readSingleString(userClass, userName, //
				userPassWordClueAttribute, "User Password Clue");
	}

	private String readGrantRole(String grantId)
	{
		return readRequiredString(grantClass, grantId, //
				grantRoleAttribute, "Grant Role");
	}

	private String readGrantPermission(String grantId)
	{
		return readRequiredString(grantClass, grantId, //
				grantPermissionAttribute, "Grant Permission");
	}

	private String readGrantItemSpace(String grantId)
	{
		return readSingleString(grantClass, grantId, //
				grantItemSpaceAttribute, "Grant ItemSpace");
	}

	/**
	 * registerItemSpaceUser writes itemSpace_User, so this set is the inverse side that
	 * addRelation fills when the schema pairs the two attributes.
	 */
	private Set<String> getItemSpaceNamesOfUser(String userName)
	{
		return map.getStringSet(userClass, userName, userItemSpaceAttribute);
	}

	/**
	 * Filled through the inverse of grant_ItemSpace written by registerGrant, in the same way as
	 * role_grant.
	 */
	private Set<String> getItemSpaceGrantIds(String itemSpaceName)
	{
		return map.getStringSet(itemSpaceClass, itemSpaceName, itemSpaceGrantAttribute);
	}

	private Set<String> getRoleUserNames(String roleName)
	{
		return map.getStringSet(roleClass, roleName, roleUserAttribute);
	}

	private Set<String> getItemSpaceUsers(String itemSpaceName)
	{
		return map.getStringSet(itemSpaceClass, itemSpaceName, itemSpaceUserAttribute);
	}

	/** Returns null when no URL is registered under the name. */
	private String readItemSpaceUrl(String itemSpaceName)
	{
		return readSingleString(itemSpaceClass, itemSpaceName, //
				itemSpaceUrlAttribute, "ItemSpace URL");
	}

	/**
	 * Returns null for an empty set and the single element for a one-element set. Two or more
	 * elements throw a RuntimeException naming the context, for example 'Set Grant Role has more
	 * than one entry'.
	 */
	private String readSingleString(EntityClass entityClass, //
			String entityKey, Attribute attribute, String context)
	{
		Set<String> stringSet = map.getStringSet(entityClass, entityKey, attribute);
		String result = null;
		for (String s : stringSet)
		{
			if (result != null)
				throw new RuntimeException("Set " + context + " has more than one entry");
			result = s;
		}
		return result;
	}

	/**
	 * Same as readSingleString, but an empty set also throws, for example 'Set ItemSpace URL has
	 * no entry'.
	 */
	private String readRequiredString(EntityClass entityClass, //
			String entityKey, Attribute attribute, String context)
	{
		String result = readSingleString(entityClass, entityKey, attribute, context);
		if (result == null)
			throw new RuntimeException("Set " + context + " has no entry");
		return result;
	}

	/**
	 * Collections.unmodifiableSet gives a view rather than a copy, so callers cannot change the
	 * set through it.
	 */
	private Set<String> asReadOnly(Set<String> set)
	{
		return Collections.unmodifiableSet(set);
	}

	/**
	 * Admin lookup of any user's roles. Unlike the self-service getUserRoles(Authority), the set
	 * is returned without the read-only wrapper.
	 */
	public synchronized Set<String> getUserRoles(String userName,
													Authority adminAuthority) throws IOException, RemoteItemSpaceException 
	{
		checkIsAdmin (adminAuthority);
		return getRolesOfUser (userName);
	}
	
	public synchronized String getUserPasswordClue (String userName,//
			Authority adminAuthority) throws IOException, RemoteItemSpaceException 
	{
		checkIsAdmin (adminAuthority);
		return readUserPasswordClue (userName);
	}

	public synchronized Set<String> getRoles (Authority authority) throws IOException, RemoteItemSpaceException //
	{
		checkIsAdmin (authority);
		return getAllRoleNames ();
	}

	/**
	 * Self-service: only the caller's password is checked, not admin membership, and only the
	 * caller's own roles are returned.
	 */
	public synchronized Set<String> getUserRoles (Authority authority) //
			throws IOException, RemoteItemSpaceException //
	{
		checkUserPassWordMatch (authority);
		final String userName = authority.getUserName();
		return asReadOnly(getRolesOfUser (userName));
	}

	public synchronized Set<String> getRoleUsers (Authority authority, //
			String roleName) throws IOException, RemoteItemSpaceException //
	{
		checkIsAdmin (authority);
		return getRoleUserNames (roleName);
	}

	public synchronized Set<String> getRoleGrants (Authority authority, //
			String roleName) throws IOException, RemoteItemSpaceException //
	{
		checkIsAdmin (authority);
		return getRoleGrantIds(roleName);
	}

	public synchronized String getGrantRole(Authority authority,
			String grantId) throws IOException, RemoteItemSpaceException //
	{
		checkIsAdmin (authority);
		return readGrantRole(grantId);
	}

	public synchronized String getGrantPermission(Authority authority, //
			String grantId) throws IOException, RemoteItemSpaceException //
	{
		checkIsAdmin (authority);
		return readGrantPermission(grantId);
	}

	/**
	 * Collects, sorted, the permission of each of the role's grants whose ItemSpace equals the
	 * given name. itemSpaceName must be non-null because equals is called on it, while a grant
	 * with no ItemSpace simply fails the match. A permission is read only for matching grants, so
	 * only those must have one.
	 */
	public synchronized Set<String> //
			getRolePermissionsForItemSpace(Authority authority, //
			String roleName, String itemSpaceName) //
			throws RemoteItemSpaceException //
	{
		checkIsAdmin (authority);
		Set<String> result = new TreeSet<>();
		for (String grantId : getRoleGrantIds(roleName))
		{
			if (itemSpaceName.equals(readGrantItemSpace(grantId)))
			{
				result.add(readGrantPermission(grantId));
			}
		}
		return result;
	}

	/**
	 * Grants with no ItemSpace are skipped. The TreeSet sorts the names and removes repeats when
	 * several grants name the same ItemSpace.
	 */
	public synchronized Set<String> getRoleGrantedItemSpaces //
		(Authority authority, String roleName) //
				throws RemoteItemSpaceException //
	{
		checkIsAdmin (authority);
		Set<String> result = new TreeSet<>();
		for (String grantId : getRoleGrantIds(roleName))
		{
			String grantItemSpace = readGrantItemSpace(grantId);
			if (grantItemSpace != null)
				result.add(grantItemSpace);
		}
		return result;
	}

	public synchronized //
			String getGrantItemSpace(Authority authority, String grantId) //
			throws IOException, RemoteItemSpaceException //
	{
		checkIsAdmin (authority);
		return readGrantItemSpace(grantId);
	}

	/**
	 * Each grant is its own entity, keyed by a fresh id: 20 random bytes Base64-encoded into a
	 * 28-character string. Any existing grant with the same role, permission and ItemSpace is
	 * removed first, so registering the same grant twice leaves one grant under a new id. Role,
	 * permission and ItemSpace are not checked for existence.
	 */
	public synchronized void registerGrant (String roleName,//
			String permission, String itemSpaceName, Authority authority) //
			throws IOException, RemoteItemSpaceException //
	{
		checkIsAdmin (authority);
		SecureRandom random = new SecureRandom ();
		byte[] buffer = new byte[20];
		random.nextBytes (buffer);
		String grantId = Base64.getEncoder ().encodeToString (buffer);
		unregisterGrant (roleName, permission, itemSpaceName, authority);
		relations.addRelation (grantClass, grantId, grantRoleAttribute, roleName);
		relations.addRelation (grantClass, grantId, grantPermissionAttribute, permission);
		relations.addRelation (grantClass, grantId, grantItemSpaceAttribute, itemSpaceName);
	}

	/**
	 * Among the role's grants, matches on ItemSpace and permission, and clears each matching grant
	 * entity whole so its inverse links go too. The permission is read before the match, so any
	 * examined grant with no permission makes readGrantPermission throw.
	 */
	public synchronized void unregisterGrant(String roleName, //
			String permission, String itemSpaceName, Authority authority) //
			throws IOException, RemoteItemSpaceException //
	{
		checkIsAdmin (authority);
		for (String grantId : getRoleGrantIds(roleName))
		{
			String grantItemSpaceName = readGrantItemSpace(grantId);
			String grantPermission = readGrantPermission(grantId);
			if (grantItemSpaceName != null && grantItemSpaceName.equals(itemSpaceName)
					&& grantPermission != null && grantPermission.equals(permission))
			{
				relations.clearEntity(grantClass, grantId);
			}
		}
	}

	/**
	 * Both the user and the ItemSpace must already be registered; a missing one comes back as a
	 * message and success as null. A linked user gets full access in checkItemSpaceAccess whatever
	 * grants exist.
	 */
	public synchronized String registerItemSpaceUser (String itemSpaceName, //
			String userName, Authority authority) //
			throws IOException, RemoteItemSpaceException //
	{
		Objects.nonNull (itemSpaceName);
		Objects.nonNull (userName);
		checkIsAdmin (authority);
		if ( ! getAllUserNames ().contains (userName))
		{
			return "User " + userName + " not found";
		}
		if ( ! getAllItemSpaceNames ().contains (itemSpaceName))
		{
			return "Database " + itemSpaceName + " not found";
		}
		relations.addRelation (itemSpaceClass, itemSpaceName, itemSpaceUserAttribute, userName);
		return null;
	}

	/**
	 * Mirror of registerItemSpaceUser. The same existence checks run, then one itemSpace_User link
	 * is removed, if present, together with its inverse.
	 */
	public synchronized String unregisterItemSpaceUser (String itemSpaceName, //
			String userName, Authority authority) //
			throws IOException, RemoteItemSpaceException //
	{
		Objects.nonNull(userName);
		checkIsAdmin (authority);
		if ( ! getAllUserNames ().contains (userName))
		{
			return "User " + userName + " not found";
		}
		if ( ! getAllItemSpaceNames ().contains (itemSpaceName))
		{
			return "Database " + itemSpaceName + " not found";
		}
		relations.removeRelation (itemSpaceClass, itemSpaceName, itemSpaceUserAttribute, userName);
		return null;
	}

	/**
	 * The user must exist, but the role need not. A user added to role 'admin' this way passes
	 * checkIsAdmin, which reads role_User.
	 */
	public synchronized String registerRoleUser (String roleName, //
			String userName, Authority authority) //
			throws IOException, RemoteItemSpaceException //
	{
		Objects.nonNull (roleName);
		Objects.nonNull (userName);
		checkIsAdmin (authority);
		if ( ! getAllUserNames ().contains (userName))
		{
			return "User " + userName + " does not exist";
		}
		relations.addRelation (roleClass, roleName, roleUserAttribute, userName);
		return null;
	}

	/**
	 * Returns a message for role 'admin' instead of removing anyone from it. Other roles need no
	 * existence check, and removing an absent pair changes nothing.
	 */
	public synchronized String unregisterRoleUser (String roleName, //
			String userName, //
			Authority authority) //
			throws IOException, RemoteItemSpaceException //
	{
		Objects.nonNull (roleName);
		Objects.nonNull (userName);
		checkIsAdmin (authority);
		if (roleName.equals("admin"))
			return "Cannot remove admin role";
		relations.removeRelation (roleClass, roleName, roleUserAttribute, userName);
		return null;
	}

	/**
	 * '/org/test3/etc' opens 'org/test3'. A path with fewer than two elements gives 404. The
	 * password is checked here and again inside openItemSpace.
	 */
	public ItemSpace getItemSpaceByPathInfo (String pathInfo, Authority authority, //
			ItemSpaceAccessPermissions permissions) //
			throws IOException, RemoteItemSpaceException //
	{
		checkUserPassWordMatch (authority);
		String itemSpaceName = getItemSpaceNameFromPathInfo (pathInfo);
		if (itemSpaceName == null)
		{
			throw new RemoteItemSpaceException (404, "No database found for '" + pathInfo + "'");
		}
		return openItemSpace (itemSpaceName, authority, permissions);
	}

	// The System Query definition stored inside each file ItemSpace
	static final EntityClass systemClass = new EntityClass ("System");
	static final EntityClass queryClass = new EntityClass ("Query");
	static final Attribute queryMessageAttribute = new Attribute ("message");
	static final Attribute queryEnableAttribute = new Attribute ("enable");
	/**
	 * The item System.Query.enable = true. Inserting exactly this item is what the System Query
	 * trigger treats as the signal to reload the query.
	 */
	static final Cu queryEnableCu = Cu.alloc (MetaData.systemClass) //
			.append (MetaData.queryClass).append (MetaData.queryEnableAttribute).append (true);

	/**
	 * Authentication and a full permission check run before the cache lookup; with
	 * isAnyPermissionEnough false, a missing permission throws 403. Because of this order, a
	 * cached instance is handed out only to a caller who passes the check on this call. A cache
	 * hit needs the same name, an equal Authority and equal permissions. IOExceptions while
	 * connecting become 404 and any other exception becomes 500, each keeping the cause.
	 */
	ItemSpace openItemSpace (String itemSpaceName, Authority authority, //
			ItemSpaceAccessPermissions permissions) //
			throws IOException, RemoteItemSpaceException //
	{
		Objects.nonNull (itemSpaceName);
		Objects.nonNull (authority);
		checkUserPassWordMatch (authority);
		checkItemSpaceAccess (authority, itemSpaceName, permissions, false);
		ItemSpace cached = itemSpaceCache.get (itemSpaceName, authority, permissions);
		if (cached != null)
			return cached;
		String urlString = readItemSpaceUrl (itemSpaceName);
		if (urlString == null)
			throw new RemoteItemSpaceException (404, "No database found for '" + itemSpaceName + "'");
		try
		{
			URL url = new URL (urlString);
			ItemSpace opened = connectItemSpace (url, itemSpaceName, authority, //
					new HashMap<> (), permissions);
			itemSpaceCache.put (itemSpaceName, url, opened, authority, permissions);
			return opened;
		}
		catch (IOException e)
		{
			throw new RemoteItemSpaceException (404, "Could not connect to database " //
					+ itemSpaceName + ": " + e.getMessage (), e);
		}
		catch (Exception e)
		{
			throw new RemoteItemSpaceException (500, "Could not connect to database " //
					+ itemSpaceName + ": " + e.getMessage (), e);
		}
	}

	// Wraps the base ItemSpace so that the stored System Query runs on it and is
	// reloaded when it is enabled
	private ItemSpace wrapWithSystemQuery (ItemSpace baseSpace)
	{
		PatternQuery query = loadSystemQuery (baseSpace);
		// The trigger space sits on top so it sees inserts. The query space beneath it is the one
		// whose query the trigger action replaces, and the base space is the opened file.
		ThreadedPatternQueryItemSpace querySpace = new ThreadedPatternQueryItemSpace (baseSpace, query);
		TriggerItemSpace triggerSpace = new TriggerItemSpace (querySpace);
		triggerSpace.addInsertTrigger (createSystemQueryTrigger ());
		return triggerSpace;
	}

	/**
	 * Reads the definition from System.Query in the base space; an empty map gives an empty query.
	 * On success, any earlier error text under 'message' is cleared. On any failure to build or
	 * compile, the error text is written there instead and an empty query is used, so a bad
	 * definition does not stop the database from opening.
	 */
	private PatternQuery loadSystemQuery (ItemSpace baseSpace)
	{
		DorsaVoMap queryMap = new DorsaVoMap<> (baseSpace).getMap (systemClass).getMap (queryClass);
		try
		{
			PatternQuery query = queryMap.isEmpty () ? new PatternQuery () : new PatternQuery (queryMap);
			query.compile ();
			queryMap.clear (queryMessageAttribute);
			return query;
		}
		catch (Exception e)
		{
			System.err.println ("Bad System Query definition, so defaulting to empty Query");
			e.printStackTrace ();
			queryMap.put (queryMessageAttribute, e.getMessage ());
			try
			{
				return new PatternQuery ();
			}
			catch (SyntaxException e1)
			{
				throw new RuntimeException (e1);
			}
		}
	}

	/**
	 * Inserting queryEnableCu reloads the query from the base space; any other mutation that
	 * reaches the action installs an empty query. The action always returns true. The cast relies
	 * on the mutated space being the ThreadedPatternQueryItemSpace that wrapWithSystemQuery places
	 * under the TriggerItemSpace.
	 */
	private Trigger createSystemQueryTrigger ()
	{
		TriggerAction action = new TriggerAction ()
		{
			@Override
			public boolean executeMutation (Cu cu, boolean isInsert, ItemSpace mutatedSpace, //
					TriggerItemSpace triggerSpace, Trigger trigger) throws IOException
			{
				PatternQueryItemSpace querySpace = (PatternQueryItemSpace) mutatedSpace;
				ItemSpace baseSpace = querySpace.getBaseSpace ();
				if (cu.equals (MetaData.queryEnableCu) && isInsert)
				{
					querySpace.setPatternQuery (MetaData.this.loadSystemQuery (baseSpace));
				}
				else
				{
					try
					{
						querySpace.setPatternQuery (new PatternQuery ());
					}
					catch (SyntaxException e)
					{
						throw new RuntimeException (e);
					}
				}
				return true;
			}
		};
		return new Trigger (queryEnableCu, true, action);
	}

	/**
	 * ItemSpaces the caller is linked to as a user, read from user_ItemSpace. ItemSpaces reached
	 * through role grants are not included; getGrantedItemSpacesForUser covers those.
	 */
	public Set<String> getItemSpaceNames (Authority authority) //
			throws IOException, RemoteItemSpaceException //
	{
		checkUserPassWordMatch (authority);
		return asReadOnly (getItemSpaceNamesOfUser (authority.getUserName ()));
	}

	/**
	 * The union, over all the caller's roles, of the ItemSpaces their grants name; sorted, with
	 * repeats removed, and read-only.
	 */
	public Set<String> getGrantedItemSpacesForUser (Authority authority) //
			throws IOException, RemoteItemSpaceException //
	{
		checkUserPassWordMatch (authority);
		Set<String> result = new TreeSet<> ();
		for (String roleName : getRolesOfUser (authority.getUserName ()))
		{
			for (String grantId : getRoleGrantIds (roleName))
			{
				String grantItemSpace = readGrantItemSpace (grantId);
				if (grantItemSpace != null)
					result.add (grantItemSpace);
			}
		}
		return asReadOnly (result);
	}

	/**
	 * Permissions granted to the caller's roles on one ItemSpace. User links and the 'admin' name
	 * add nothing here, unlike checkItemSpaceAccess. Every examined grant must have a permission,
	 * because it is read before the ItemSpace comparison.
	 */
	public Set<String> getItemSpacePermissionsForUser (String itemSpaceName, //
			Authority authority) throws IOException, RemoteItemSpaceException //
	{
		checkUserPassWordMatch (authority);
		Set<String> result = new TreeSet<> ();
		for (String roleName : getRolesOfUser (authority.getUserName ()))
		{
			for (String grantId : getRoleGrantIds (roleName))
			{
				String permission = readGrantPermission (grantId);
				String grantItemSpace = readGrantItemSpace (grantId);
				if (grantItemSpace != null && grantItemSpace.equals (itemSpaceName))
					result.add (permission);
			}
		}
		return asReadOnly (result);
	}

	/**
	 * Admin view of another user's linked ItemSpaces, returned without a read-only wrapper.
	 */
	public Set<String> getItemSpaceNames (String userName, Authority authority)
			throws IOException, RemoteItemSpaceException //
	{
		checkIsAdmin(authority);
		return getItemSpaceNamesOfUser(userName);
	}

	/**
	 * Returns null when no user is linked.
	 */
	public String getItemSpaceUser (Authority authority, String itemSpaceName) //
			throws IOException, RemoteItemSpaceException //
	{
		checkIsAdmin(authority);
		// registerItemSpaceUser may link several users; the first of them is returned.
		Set<String> users = getItemSpaceUsers(itemSpaceName);
		return users.isEmpty() ? null : users.iterator().next();
	}

	/**
	 * Any one of the READ_WRITE permissions is enough here (isAnyPermissionEnough true); a caller
	 * with none of them gets 403. A registered name without a URL makes readRequiredString throw a
	 * RuntimeException.
	 */
	public String getItemSpaceUrl (Authority authority, String itemSpaceName) //
			throws IOException, RemoteItemSpaceException //
	{
		checkUserPassWordMatch(authority);
		if (! checkItemSpaceAccess(authority, itemSpaceName, ItemSpaceAccessPermissions.READ_WRITE, true))
			throw new RemoteItemSpaceException (403, "user '" + authority.getUserName () //
					+ "' is forbidden access to database '" + itemSpaceName + "'");
		return readRequiredString(itemSpaceClass, itemSpaceName, //
				itemSpaceUrlAttribute, "ItemSpace URL");
	}

	/**
	 * Returns the file length in bytes for a file database that exists, and -1 for a missing file
	 * or an http(s) database. getItemSpaceUrl repeats the authentication and throws 403 when
	 * access is refused, so the boolean dropped on the line above does not let a refused caller
	 * through.
	 */
	public long getItemSpaceSize (Authority authority, String itemSpaceName) //
			throws IOException, RemoteItemSpaceException //
	{
		checkUserPassWordMatch(authority);
		checkItemSpaceAccess(authority, itemSpaceName, ItemSpaceAccessPermissions.READ_WRITE, true);

		String itemSpaceUrlString = getItemSpaceUrl(authority, itemSpaceName);
		
		URL itemSpaceUrl = new URL (itemSpaceUrlString);
		if (itemSpaceUrl.getProtocol().equalsIgnoreCase("file"))
		{
			File f = getDataBaseFile (itemSpaceUrl.getFile());
			if (f.exists ())
				return f.length ();
		}

		return -1;
	}

	/**
	 * Roles named by the grants in the ItemSpace's itemSpace_Grant set, sorted. Each such grant
	 * must have a role, otherwise readGrantRole throws.
	 */
	public Set<String> getItemSpaceRoles (String itemSpaceName, Authority authority) //
			throws IOException, RemoteItemSpaceException //
	{
		checkUserPassWordMatch (authority);
		if (! checkItemSpaceAccess (authority, itemSpaceName, ItemSpaceAccessPermissions.READ_WRITE, true))
			throw new RemoteItemSpaceException (403, "user '" + authority.getUserName () //
					+ "' is forbidden access to database '" + itemSpaceName + "'");
		Set<String> result = new TreeSet<> ();
		for (String grantId : getItemSpaceGrantIds (itemSpaceName))
		{
			result.add (readGrantRole (grantId));
		}
		return asReadOnly (result);
	}

	/**
	 * Every registered ItemSpace name, for admins only.
	 */
	public Set<String> getItemSpaces (Authority authority) throws RemoteItemSpaceException
	{
		checkIsAdmin (authority);
		return getAllItemSpaceNames ();
	}

	/**
	 * Requires exactly two non-empty parts separated by '/', each starting with an ASCII letter,
	 * and only ASCII letters, digits, '.', '-' and '_' in the parts. 'org/test3' passes; 'org/3x'
	 * fails at the start of the second part; 'a/b/c' has three parts; 'org/' splits into one part
	 * because trailing empty strings are dropped.
	 */
	public static boolean isValidItemSpaceName(String name)
	{
		String[] split = name.split("/");
		if ( (split.length != 2)
				|| (split[0].length() == 0)
				|| (split[1].length() == 0)
				|| ( ! isAsciiLetter (split[0].charAt(0)))
				|| ( ! isAsciiLetter (split[1].charAt(0))))
		{
			return false;
		}
		// '/' is allowed in this loop only because the split check above already limits the name
		// to a single separator.
		for (char c : name.toCharArray())
		{
			if ( ! (isAsciiLetter (c) || (c >= '0' && c <= '9')
					|| (c == '.' || c == '-' || c == '_' || c == '/')))
				return false;
		}
		return true;
	}

	void checkItemSpaceAvailable (String itemSpaceName, Authority authority) //
			throws RemoteItemSpaceException //
	{
	}

	void checkUserRoleChange (String userName, String roleName,//
			Authority authority) throws RemoteItemSpaceException //
	{
	}

	void checkAdminForRoleChange (String userName, String roleName,//
			Authority authority) throws RemoteItemSpaceException //
	{
		checkIsAdmin (authority);
	}

	void checkGrantChange (String roleName, String itemSpaceName,//
			Authority authority) throws RemoteItemSpaceException //
	{
	}

	static boolean isAsciiLetter(char c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	/**
	 * Passes for the user named 'admin' or any member of the 'admin' role as read from role_User;
	 * everyone else gets 403. The password is verified first, so a wrong password gives 401 before
	 * the admin test runs.
	 */
	public void checkIsAdmin (Authority authority) throws RemoteItemSpaceException //
	{
		Objects.nonNull (authority);
		checkUserPassWordMatch (authority);
		String userName = authority.getUserName ();
		if (userName.equals ("admin"))
			return;
		if (getRoleUserNames ("admin").contains (userName))
			return;
		throw new RemoteItemSpaceException (403, "User is not 'admin' or in an admin role");
	}

	/**
	 * Checks the user's access to an ItemSpace. The 'admin' user and the users of
	 * the ItemSpace always have access; others get the permissions granted to
	 * their roles.
	 * 
	 * @param isAnyPermissionEnough if true, returns whether any of the permissions
	 *            are granted instead of requiring all of them.
	 * @throws RemoteItemSpaceException if all permissions are required and not all
	 *             are granted.
	 */
	boolean checkItemSpaceAccess (Authority authority, String itemSpaceName, //
			ItemSpaceAccessPermissions permissions, boolean isAnyPermissionEnough) //
			throws RemoteItemSpaceException, IOException //
	{
		checkUserPassWordMatch (authority);
		String userName = authority.getUserName ();
		if (userName.equals ("admin"))
			return true;
		// Users linked through registerItemSpaceUser pass before any grant is examined, whatever
		// permissions are requested.
		if (getItemSpaceUsers (itemSpaceName).contains (authority.getUserName ()))
			return true;
		// Collects the permissions of every grant, across all the caller's roles, that names this
		// ItemSpace. Being in the 'admin' role does not bypass this step; only the 'admin' user
		// name does.
		ItemSpaceAccessPermissions granted = new ItemSpaceAccessPermissions ();
		for (String roleName : getRolesOfUser (userName))
		{
			for (String grantId : getRoleGrantIds (roleName))
			{
				String grantItemSpace = readGrantItemSpace (grantId);
				String permission = readGrantPermission (grantId);
				if (grantItemSpace != null && grantItemSpace.equals (itemSpaceName))
					granted.add (permission);
			}
		}
		// With isAnyPermissionEnough the answer is a plain boolean and nothing is thrown.
		// Otherwise every requested permission must be present.
		if (isAnyPermissionEnough)
			return granted.containsAny (permissions);
		if (! granted.containsAll (permissions))
		{
			throw new RemoteItemSpaceException (403, //
					"user '" + userName + "' is forbidden access to database '" + itemSpaceName //
					+ "' with permissions '" + permissions + "'");
		}
		return true;
	}

	/**
	 * Stores relations in the metadata map, keeping the inverse relations that
	 * the schema defines in step.
	 */
	static class RelationStore
	{
		/**
		 * The schema lives in the same map. Under DorsaVo.entity.class, then the class key,
		 * 'attribute' and the attribute key, it holds the target entity class under 'entity.class'
		 * and the inverse attribute under 'inverse'. The schema version is a long under its own
		 * class.
		 */
		static final EntityClass schemaVersionClass = new EntityClass ("DorsaVo.schema.version");
		static final EntityClass entityClassClass = new EntityClass ("DorsaVo.entity.class");
		static final Attribute attributeAttribute = new Attribute ("attribute");
		static final Attribute entityClassAttribute = new Attribute ("entity.class");
		static final Attribute inverseAttribute = new Attribute ("inverse");
		static final EntityClass stringClass = new EntityClass ("String");
		DorsaVoMap<EntityClass, Object[]> map;

		RelationStore (DorsaVoMap<EntityClass, Object[]> map)
		{
			this.map = map;
		}

		public long getSchemaVersion ()
		{
			return map.getLongWithDefault (0L, schemaVersionClass);
		}

		/**
		 * Writes key.attribute = value and, when the schema names an inverse, also writes
		 * value.inverse = key under the target class. For example, adding itemSpace_User 'bob' to
		 * ItemSpace 'org/x' also adds user_ItemSpace 'org/x' to User 'bob' if the schema pairs
		 * those attributes. The target-class lookup throws for an attribute the schema does not
		 * describe, even when no inverse is wanted.
		 */
		public void addRelation (EntityClass entityClass, Object key, Attribute attribute, Object value)
		{
			map.add (entityClass, key, attribute, value);
			EntityClass targetClass = getTargetEntityClass (entityClass, attribute);
			Attribute inverse = getInverseAttribute (entityClass, attribute);
			if (inverse != null)
				map.add (targetClass, value, inverse, key);
		}

		/**
		 * Mirror of addRelation. The forward value is cleared, then the inverse entry under the
		 * target class if the schema names one; the same schema lookup rules apply.
		 */
		public void removeRelation (EntityClass entityClass, Object key, Attribute attribute, Object value)
		{
			map.clear (entityClass, key, attribute, value);
			EntityClass targetClass = getTargetEntityClass (entityClass, attribute);
			Attribute inverse = getInverseAttribute (entityClass, attribute);
			if (inverse != null)
				map.clear (targetClass, value, inverse, key);
		}

		/**
		 * Goes through removeRelation for each stored tuple so the inverse side is cleared as
		 * well; clearing only the forward attribute would leave the inverse entries behind.
		 */
		public void clearRelations (EntityClass entityClass, Object key, Attribute attribute)
		{
			for (Object[] tuple : map.getTupleSet (entityClass, key, attribute))
			{
				removeRelation (entityClass, key, attribute, tuple);
			}
		}

		/**
		 * Only attributes the schema lists for the class are cleared, each through removeRelation
		 * so the inverses go too.
		 */
		public void clearEntity (EntityClass entityClass, Object key)
		{
			for (Attribute attribute : getAttributes (entityClass))
			{
				for (Object[] tuple : map.getTupleSet (entityClass, key, attribute))
				{
					removeRelation (entityClass, key, attribute, tuple);
				}
			}
		}

		/**
		 * The schema may store attribute keys as names or as numeric ids; toAttribute turns either
		 * form back into an Attribute.
		 */
		Set<Attribute> getAttributes (EntityClass entityClass)
		{
			HashSet<Attribute> attributes = new HashSet<> ();
			for (Object o : map.getSet (entityClassClass, entityClassKey (entityClass), attributeAttribute))
			{
				attributes.add (toAttribute (o));
			}
			return attributes;
		}

		EntityClass getTargetEntityClass (EntityClass entityClass, Attribute attribute)
		{
			EntityClass targetClass = toEntityClass (map.get (entityClassClass, entityClassKey (entityClass), //
					attributeAttribute, attributeKey (attribute), entityClassAttribute));
			if (targetClass == null)
				throw new RuntimeException ("attribute " + attribute + " has no entityclass");
			return targetClass;
		}

		Attribute getInverseAttribute (EntityClass entityClass, Attribute attribute)
		{
			return toAttribute (map.get (entityClassClass, entityClassKey (entityClass), //
					attributeAttribute, attributeKey (attribute), inverseAttribute));
		}

		/**
		 * A Long becomes an id-based Attribute, and anything else is cast to String, so a stored
		 * value of another type throws ClassCastException. Null maps to null, which
		 * getInverseAttribute returns to mean that no inverse is defined.
		 */
		static Attribute toAttribute (Object o)
		{
			if (o == null)
				return null;
			if (o instanceof Long)
				return new Attribute (((Long) o).longValue ());
			return new Attribute ((String) o);
		}

		/**
		 * Inverse of toAttribute: a named attribute is keyed by its name, an unnamed one by its id
		 * boxed as a Long.
		 */
		static Object attributeKey (Attribute attribute)
		{
			return attribute.getName () == null ? Long.valueOf (attribute.getId ()) : attribute.getName ();
		}

		static EntityClass toEntityClass (Object o)
		{
			if (o == null)
				return null;
			if (o instanceof Long)
				return new EntityClass (((Long) o).longValue ());
			return new EntityClass ((String) o);
		}

		/**
		 * Same rule as attributeKey, applied to entity classes, and the counterpart of
		 * toEntityClass.
		 */
		static Object entityClassKey (EntityClass entityClass)
		{
			return entityClass.getName () == null ? Long.valueOf (entityClass.getId ()) : entityClass.getName ();
		}
	}

	public synchronized void startRemoteItemSpaceServer (URL url, String serverName, //
			boolean isWriteable) throws ServletException
	{
		try
		{
			if (remoteServer != null)
				return;
			// A URL with no explicit port (getPort gives -1) listens on its protocol's default port.
			SocketAcceptor acceptor = new SocketAcceptor (url.getProtocol (), url.getHost (), //
					url.getPort () == -1 ? url.getDefaultPort () : url.getPort (), keyStoreAccessor);
			remoteServer = new RemoteItemSpaceServer (this, acceptor, url.getPath (), serverName, isWriteable);
		}
		catch (BindException e)
		{
			throw new ServletException ("DorsaVo RemoteItemSpaceServer: address already in use for " + url, e);
		}
		catch (MalformedURLException e)
		{
			throw new ServletException ("DorsaVo RemoteItemSpaceServer: malformed URL '" + url + "'", e);
		}
		catch (Exception e)
		{
			throw new ServletException ("DorsaVo RemoteItemSpaceServer exception on url '" + url //
					+ "'  isWriteable: '" + isWriteable + "'", e);
		}
	}

	/**
	 * Returns at once when reflectorFrontEnd is already set. Otherwise it resolves the port the
	 * same way as startRemoteItemSpaceServer and builds a SocketAcceptor, turning bind, URL and
	 * other failures into a ServletException.
	 */
	public synchronized void startReflectorFrontEnd (String urlString, String reflectorName, //
			boolean isWriteable) throws ServletException
	{
		try
		{
			if (reflectorFrontEnd != null)
				return;
			URL url = new URL (urlString);
			new SocketAcceptor (url.getProtocol (), url.getHost (), url.getPort () == -1 ? url.getDefaultPort () : url.getPort (), keyStoreAccessor);
		}
		catch (BindException e)
		{
			throw new ServletException ("DorsaVo ReflectorFrontEnd: address already in use for " + urlString, e);
		}
		catch (MalformedURLException e)
		{
			throw new ServletException ("DorsaVo ReflectorFrontEnd: malformed URL '" + urlString + "'", e);
		}
		catch (Exception e)
		{
			throw new ServletException ("DorsaVo ReflectorFrontEnd exception on url '" + urlString //
					+ "'  isWriteable: '" + isWriteable + "'", e);
		}
	}

	/**
	 * Caches opened ItemSpaces by name, Authority and permissions.
	 */
	private static class ItemSpaceCache
	{
		/**
		 * Equality needs all three parts equal, so the same ItemSpace opened by two Authorities,
		 * or with different permissions, gets separate entries; hashCode XORs the three hashes to
		 * stay consistent with that. The fields must be non-null, because equals and hashCode call
		 * methods on them.
		 */
		class CacheKey
		{
			String itemSpaceName;
			Authority authority;
			ItemSpaceAccessPermissions permissions;

			CacheKey (String itemSpaceName, Authority authority, ItemSpaceAccessPermissions permissions)
			{
				this.itemSpaceName = itemSpaceName;
				this.authority = authority;
				this.permissions = permissions;
			}

			@Override
			public boolean equals (Object o)
			{
				if (o != null && o instanceof CacheKey)
				{
					CacheKey other = (CacheKey) o;
					return itemSpaceName.equals (other.itemSpaceName) //
							&& authority.equals (other.authority) //
							&& permissions.equals (other.permissions);
				}
				return false;
			}

			@Override
			public int hashCode ()
			{
				return itemSpaceName.hashCode () ^ authority.hashCode () ^ permissions.hashCode ();
			}
		}

		private HashMap<CacheKey, ItemSpace> itemSpaces = new HashMap<> ();
		/**
		 * The URL each name was last opened from. It is written by put and dropped by
		 * removeItemSpaces.
		 */
		private HashMap<String, URL> urls = new HashMap<> ();

		synchronized ItemSpace get (String itemSpaceName, Authority authority, //
				ItemSpaceAccessPermissions permissions)
		{
			CacheKey key = new CacheKey (itemSpaceName, authority, permissions);
			return itemSpaces.get (key);
		}

		/**
		 * Linear scan of the keys. When several entries share the name, HashMap iteration order
		 * decides which instance is returned.
		 */
		synchronized ItemSpace findItemSpaceByName (String itemSpaceName)
		{
			for (CacheKey key : itemSpaces.keySet ())
			{
				if (key.itemSpaceName.equals (itemSpaceName))
					return itemSpaces.get (key);
			}
			return null;
		}

		synchronized void put (String itemSpaceName, URL url, ItemSpace itemSpace, //
				Authority authority, ItemSpaceAccessPermissions permissions)
		{
			CacheKey key = new CacheKey (itemSpaceName, authority, permissions);
			itemSpaces.put (key, itemSpace);
			urls.put (itemSpaceName, url);
		}

		/**
		 * Iterates over a copy of the keys, because removing from a HashMap while iterating its
		 * key set directly throws ConcurrentModificationException. Instances are only forgotten
		 * here, not closed.
		 */
		synchronized void removeItemSpaces (String itemSpaceName)
		{
			for (CacheKey key : new HashSet<> (itemSpaces.keySet ()))
			{
				if (key.itemSpaceName.equals (itemSpaceName))
					itemSpaces.remove (key);
			}
			urls.remove (itemSpaceName);
		}
	}

	/**
	 * For file URLs, one instance per File is opened and kept in the static itemSpaceByFile, so
	 * every later connect, for any Authority, gets the same wrapped object. The lookup and insert
	 * run under this object's lock, so one MetaData does not open a file twice. http and https get
	 * a new RemoteClientItemSpace on each call, with the Authority, permissions and properties
	 * passed to its connector. Other schemes throw an IOException, which openItemSpace reports as
	 * 404.
	 */
	private ItemSpace connectItemSpace (URL url, String itemSpaceName, Authority authority, //
			Map<String, String> properties, ItemSpaceAccessPermissions permissions) //
			throws IOException, RemoteItemSpaceException //
	{
		String protocol = url.getProtocol ();
		if (protocol.equalsIgnoreCase ("file"))
		{
			ItemSpace result;
			synchronized (this)
			{
				File dataBaseFile = getDataBaseFile (url.getFile ());
				// This existence check makes a missing file a 404 before any open is attempted.
				if (! dataBaseFile.exists ())
				{
					throw new RemoteItemSpaceException (404, "DorsaVo file not found: " + dataBaseFile);
				}
				ItemSpace opened = itemSpaceByFile.get (dataBaseFile);
				if (opened == null)
				{
					opened = wrapWithSystemQuery (DorsaVo.open (dataBaseFile.toString (), true));
					itemSpaceByFile.put (dataBaseFile, opened);
				}
				result = opened;
			}
			return result;
		}
		if (! protocol.equalsIgnoreCase ("http") && ! protocol.equalsIgnoreCase ("https"))
		{
			throw new IOException ("unrecognized ItemSpace protocol: " + protocol);
		}
		SocketConnector connector = new SocketConnector (url, authority, keyStoreAccessor, properties, permissions);
		return new RemoteClientItemSpace (connector);
	}

}
