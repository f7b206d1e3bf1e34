package com.dorsavo;

import java.io.IOException;

/** 
 * An Attachment is a object that represents a extension dimension from 
 * an EntityClass for a specific Attribute.
 * Its values are stored in an ItemSpace under the EntityClass, a prefix
 * and the Attribute.
 */
public class Attachment {

    EntityClass entityClass;
    Attribute att;
    String error;
    Schema schema;
    //constructors 
    public Attachment(EntityClass sourceEC, Attribute a) {
        // With no schema, the attachment is not registered in any schema.
        this(null, sourceEC, a);
    }
    public Attachment(Schema schema, EntityClass sourceEC, Attribute a) {
        this.schema = schema;
        entityClass = sourceEC;
        att = a;
        // The attachment is added to the schema before the checks below, so it is added even when
        // a check records an error.
        if (schema != null)
            schema.addAttachment(this);
        // Problems are recorded in error rather than thrown. Only an attachment that passes every
        // check is added to its entity class.
        if (sourceEC == null)
            recordError("null entityClass");
        else if (a == null)
            recordError("null attribute");
        else if (sourceEC.findAttachment(a) != null)
            recordError("duplicate attachment");
        else if (a.getSchema() != sourceEC.getSchema())
            recordError("schemas different");
        else
            sourceEC.addAttachment(this);
    }

    //accessing
    Attribute getAttribute() { return att; }

    /**
     * Finds the next value after valuePattern for the given prefix.
     * If found, copies it into valuePattern and returns true;
     * otherwise returns false.
     */
    public boolean next(ItemSpace s, Cu prefix, Cu valuePattern) throws IOException {
        // Item layout: entity class, prefix, attribute, value. The built cursor is disposed in
        // finally.
        Cu pattern = entityClass.getCu().append(prefix).append(att);
        try {
            // plOffs marks where the value starts, which keeps next() within this entity and
            // attribute.
            int plOffs = pattern.length();
            pattern.append(valuePattern);
            if (!s.next(pattern, plOffs))
                return false;
            else {
                // Only the value part, from plOffs on, is copied back to the caller.
                valuePattern.copyFrom(pattern, plOffs);
                return true;
            }
        } finally {
            Cu.dispose(pattern);
        }
    }

    public boolean exists(ItemSpace s, Cu prefix, Cu value) throws IOException {
        Cu cu = entityClass.getCu().append(prefix).append(att).append(value);
        try {
            return s.exists(cu);
        } finally {
            Cu.dispose(cu);
        }
    }

    /** 
     * Returns whether an ItemSpace contains an entity and attribute on an 
     * Attachment at least twice.
     */
    public boolean isMultiValued(ItemSpace s, Cu prefix) throws IOException {
        Cu pattern = entityClass.getCu().append(prefix).append(att);
        try {
            int plOffs = pattern.length();
            // Two successful next() calls mean at least two values exist.
            if (!s.next(pattern, plOffs))
                return false;
            if (!s.next(pattern, plOffs))
                return false;
            return true;
        } finally {
            Cu.dispose(pattern);
        }
    }

    /** 
     * Returns the value of an attachment for the specified ItemSpace and key.
     * If no entity of that type and attribute exists in the space for the prefix, 
     * returns null.  This retains but does not dispose the prefix cursor.
     */
    public Cu getValueAsCu(ItemSpace s, Cu prefix) throws IOException {
        Cu cu = entityClass.getCu().append(prefix).append(att);
        try {
            int plOffs = cu.length();
            if (! s.next(cu, plOffs))
                return null;
            else
                return cu.cuAt(plOffs);
        } finally {
            Cu.dispose(cu);
        }
    }
    public Cu getValueAsCuAndDispose(ItemSpace s, Cu prefix) throws IOException {
        Cu cu = entityClass.getCu().append(prefix).append(att);
        try {
            int plOffs = cu.length();
            if (! s.next(cu, plOffs))
                return null;
            else
                return cu.cuAt(plOffs);
        } finally {
            Cu.dispose(cu);
            // Also disposes prefix, so the caller must not use it afterwards.
            Cu.dispose(prefix);
        }
    }
    /** 
     * Returns the value of an attachment for the specified ItemSpace and key.
     * If no entity of that type and attribute exists in the space for the prefix,
     * returns defaultValue.  This retains but does not dispose the prefix cursor.
     */
    public long getLong(ItemSpace s, Cu prefix, long defaultValue) throws IOException {
        Cu cu = entityClass.getCu().append(prefix).append(att);
        try {
            int plOffs = cu.length();
            if (!s.next(cu, plOffs))
                return defaultValue;
            else
                return cu.longAt(plOffs);
        } finally {
            Cu.dispose(cu);
        }
    }
    /** 
     * Returns the value of an attachment for the specified ItemSpace and key.
     * If no entity of that type and attribute exists in the space for the prefix, returns defaultValue.
     * Incidentally, disposes of the prefix cursor.
     */
    public long getLongAndDispose(ItemSpace s, Cu prefix, long defaultValue) throws IOException {
        Cu cu = entityClass.getCu().append(prefix).append(att);
        try {
            int plOffs = cu.length();
            if (!s.next(cu, plOffs))
                return defaultValue;
            else
                return cu.longAt(plOffs);
        } finally {
            Cu.dispose(cu);
            Cu.dispose(prefix);
        }
    }
    /** 
     * Returns the value of an attachment for the specified ItemSpace and key.
     * If no entity of that type and attribute exists in the space for the prefix, 
     * returns defaultValue.  This retains but does not dispose the prefix cursor.
     */
    public String getString(ItemSpace s, Cu prefix, String defaultValue) throws IOException {
        Cu cu = entityClass.getCu().append(prefix).append(att);
        try {
            int plOffs = cu.length();
            if (! s.next(cu, plOffs))
                return defaultValue;
            else
                return cu.stringAt(plOffs);
        } finally {
            Cu.dispose(cu);
        }
    }
    public String getStringAndDispose(ItemSpace s, Cu prefix, String defaultValue) throws IOException {
        Cu cu = entityClass.getCu().append(prefix).append(att);
        try {
            int plOffs = cu.length();
            if (!s.next(cu, plOffs))
                return defaultValue;
            else
                return cu.stringAt(plOffs);
        } finally {
            Cu.dispose(cu);
            Cu.dispose(prefix);
        }
    }

    //updating
    /**
     * Inserts the value for the given prefix into the ItemSpace.
     */
    public void insert(ItemSpace s, Cu prefix, Cu newValueCu) throws IOException {
        Cu cu = entityClass.getCu().append(prefix).append(att).append(newValueCu);
        try {
            s.insert(cu);
        } finally {
            Cu.dispose(cu);
        }
    }
    /**
     * Deletes the Item in an ItemSpace that corresponds to a certain value
     * for an attribute on an Attachment.  If the attribute is multi-valued,
     * effectively removes the specified value from the multi-value list.
     */
    public void delete(ItemSpace s, Cu prefix, Cu value) throws IOException {
        Cu cu = entityClass.getCu().append(prefix).append(att).append(value);
        try {
            s.delete(cu);
        } finally {
            Cu.dispose(cu);
        }
    }
    /**
     * Deletes all Items in an ItemSpace that correspond to a value
     * for an attribute on an Attachment.  If the attribute is multi-valued,
     * deletes all the copies.
     */
    public void clear(ItemSpace s, Cu prefix) throws IOException {
        Cu cu = entityClass.getCu().append(prefix).append(att);
        int plOffs = cu.length();
        try {
            // Each deleted item is followed by a search from that point. The loop ends once
            // nothing remains under the prefix.
            while (s.next(cu, plOffs)) {
                s.delete(cu);
            }
        } finally {
            Cu.dispose(cu);
        }
    }

    /**
     * Removes all current values for that attachment
     * and inserts the new one.
     */
    public void update(ItemSpace s, Cu prefix, Cu newValueCu) throws IOException {
        // Clearing first means only newValueCu remains afterwards, even for a multi-valued
        // attribute.
        clear(s, prefix);
        insert(s, prefix, newValueCu);
    }

    /**
     * Clears all current values for that attachment
     * and inserts the new one.
     */
    public void replace(ItemSpace s, Cu prefix, Cu newValueCu) throws IOException {
        // Same effect as update().
        clear(s, prefix);
        insert(s, prefix, newValueCu);
    }


    /** 
     * Returns a readable string representation of this instance: For debugging.
     */
    public String toString() {
        return "Attachment[" + schema + "," + entityClass + "," + att + "]";
    }


    void recordError(String msg) {
        // Called from the constructor after the fields are set, so the message shows them.
        error = "Error in constructor: " + msg + " " + this;
    }

}
