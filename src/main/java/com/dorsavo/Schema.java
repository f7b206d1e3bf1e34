/*
 * Collects EntityClass and Attachment objects for one schema, identified by an optional key.
 * addEntityClass rejects a second class with the same id, and checkConsistency later fails on the
 * first attachment with a recorded error or an Inversion lacking its inverse. The key is appended
 * to a Cu by appendTo or returned by getCu.
 */
package com.dorsavo;

import java.util.Vector;

/**
 * Schema contains the definition of EntityClass and Attachments
 */
public class Schema implements CuAppendable {
	private Cu schemaKey;
	Vector pendingEntities = new Vector();

	Vector entityClasses = new Vector();
	Vector attachments = new Vector();

	public Schema(Cu key) {
		if (key != null)
			this.schemaKey = Cu.alloc(key);
	}

	void addEntityClass(EntityClass ec) {
		// Duplicates are found by a linear scan comparing ids with ==.
		if (hasEntityClass(ec))
			throw new RuntimeException("Double declaration of EntityClass with id " + ec.getId());
		entityClasses.addElement(ec);
	}

	void addAttachment(Attachment att) {
		attachments.addElement(att);
	}

	boolean hasEntityClass(EntityClass ec) {
		for (int i = 0; i < entityClasses.size(); i++)
			if (((EntityClass) entityClasses.elementAt(i)).getId() == ec.getId())
				return true;
		return false;
	}

	/**
	 * go through all Attachments, failing on a recorded error
	 * or on an Inversion without an inverse
	 */
	public void checkConsistency() {
		for (int i = 0; i < attachments.size(); i++) {
			Attachment att = (Attachment) attachments.elementAt(i);
			if (att.error != null)
				throw new RuntimeException(att.error);
			if (att instanceof Inversion && ((Inversion) att).getInverseInversion() == null)
				throw new RuntimeException("Missing inverse for " + att);
		}
	}

	public void appendTo(Cu cu) {
		// A schema without a key appends nothing.
		if (schemaKey != null)
			cu.append(schemaKey);
	}
	
	public Cu getCu() {
		// Without a key an empty Cu is returned instead of null.
		return schemaKey != null ? Cu.alloc(schemaKey) : Cu.alloc();
	}

	public String toString() {
		return "Schema[ " + schemaKey + "]";
	}
}
