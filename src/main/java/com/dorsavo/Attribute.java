package com.dorsavo;

import com.jaltalio.parsing.Parser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An Attribute identifies an attribute either by a string name or by a
 * long id, and appends itself to cursors.
 * It can optionally have a Schema.
 */

public class Attribute
    implements CuAppendable, Comparable<Attribute>
{

    public static final Attribute BLOB =
	new Attribute("com.dorsavo.blob");
    public static final Attribute BLOB_MIME_TYPE =
	new Attribute("com.dorsavo.blob.mimeType");
    public static final Attribute BLOB_DATA =
	new Attribute("com.dorsavo.blob.bytes");
    public static final Attribute BLOB_TITLE =
	new Attribute("com.dorsavo.blob.title");
    public static final Attribute BLOB_FILE_NAME =
	new Attribute("com.dorsavo.blob.fileName");

    // primitive fields

    private Schema schema; 
    private long id;
    private String name;

    Inversion inversion;

    // static fields

    private static final MessageDigest digest = createDigest();

    private static MessageDigest createDigest() {
	try {
	    return MessageDigest.getInstance("SHA-256");
	} catch (NoSuchAlgorithmException ex) {
	    ex.printStackTrace();
	    return null;
	}
    }

    // constructors

    /**
     * Creates a new Attribute with the given id
     */
    public Attribute(long id) {
	if (id == -1)
	    throw new RuntimeException("Attribute id cannot be -1");
	this.id = id;
    }

    /**
     * Creates a new Attribute with the given id and Schema
     */
    public Attribute(long id, Schema s) {
	if (id == -1)
	    throw new RuntimeException("Attribute id cannot be -1");
	this.id = id;
	this.schema = s;
    }

    /**
     * Creates a new Attribute with the given name; its id is derived from the name
     */
    public Attribute(String name) {
	this.id = -1;
	this.name = name;
    }

    // a legal name that starts with a lower-case letter
    public static boolean isLegalAttributeName(String name) {
	return name.length() > 0 &&
	    Parser.isLowerCase(name.charAt(0)) &&
	    isLegalName(name);
    }

    // a letter followed by letters, digits, '.', '-' or '_'
    public static boolean isLegalName(String name) {
	if (name.length() == 0 ||
	    !Parser.isLetter(name.charAt(0)))
	    return false;
	for (int i = 1; i < name.length(); i++) {
	    char c = name.charAt(i);
	    if (!Parser.isLetter(c) && !Parser.isDigit(c) &&
		c != '.' && c != '-' && c != '_')
		return false;
	}
	return true;
    }

    // maps a string to a long using the first 8 bytes of its SHA-256 hash
    public static long getNameHash(String name) {
	synchronized (digest) {
	    byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
	    digest.reset();
	    byte[] hash64 = digest.digest(bytes);
	    long v = 0;
	    for (int i = 0; i < 8; i++) {
		v = (v << 8) | (hash64[i] & 0xFF);
	    }
	    return v;
	}
    }

    // accessing

    public Schema getSchema() {
	return schema;
    }
    public long getId() {
	if (id == -1)
	    id = getNameHash(name);
	return id;
    }
    public String getName() {
	return name;
    }

    public void setName(String name) {
	if (!Attribute.isLegalAttributeName(name))
	    throw new RuntimeException("Illegal Attribute name: '" + name + "'");
	this.id = -1;
	this.name = name;
    }

    // equality

    public boolean equals(Object other) {
	return other == this || other instanceof Attribute &&
	    (name == null ? 
		 ((Attribute)other).name == null && id == ((Attribute)other).id :
		 name.equals(((Attribute)other).name));
    }

    public int hashCode() {
	return name != null ? name.hashCode() : (int)(id ^ (id >>> 32));
    }

    // comparable
    public int compareTo(Attribute other) {
	if (name == null) {
	    return  other.name == null ? 
		id > other.id ? 1 : id == other.id ? 0 : -1 : 1;
	} else {
	    return other.name == null ? -1 : 
		name.compareTo(other.name);
	}
    }

    // CuAppendable -- appends the attribute type byte
    // and then the name or id of the Attribute
    public void appendTo(Cu cu) {
 	cu.append('\u0004');
	if (name != null) {
	    cu.append(name);
        } else {
	    cu.append(id);
	}
    }

    public String toString() {
	return name != null ? name : "Attribute(" + id + ")";
    }

}
