package com.dorsavo;

import com.jaltalio.parsing.Parser;

import java.io.IOException;
import java.util.ArrayList;

/**
 * An Entity in DorsaVo is a set of Attribute/Value pairs stored under the key prefix of an
 * EntityClass followed by the Entity's EID. An EntityClass is identified either by a name or by an
 * ID.
 */
public class EntityClass implements CuAppendable, Comparable<EntityClass> {
    /** The EntityClass with ID 0 and no name. */
    public static final EntityClass NULL = new EntityClass(0);

    /*
     * The id is -1 while the EntityClass is identified by name; getId() then computes it from the
     * name hash.
     */
    private long id;

    /**
     * The name, which defaults to null. If null, the EntityClass is identified by id.
     */
    private String name;

    private ArrayList attachments = new ArrayList();
    private ArrayList inversions = new ArrayList();

    /**
     * Build an EntityClass with the given EntityClass ID and no name. If the given id is -1, a
     * RuntimeException is thrown, as -1 is reserved for EntityClasses identified by name.
     *
     * @param eid
     *            The ID of the EntityClass.
     */
    public EntityClass(long eid) {
        // The eid must not be -1, which is used to denote an EntityClass that has no id, only a name.
        if (eid == -1) {
            throw new RuntimeException("EntityClass id must not be -1");
        }
        this.id = eid;
    }

    public EntityClass(long id, Schema schema) {
        this(id);
        this.schema = schema;
        schema.addEntityClass(this);
    }

    /**
     * Build an EntityClass identified by its name, rather than by an ID. If the name is legal, i.e.,
     * {@code isLegalEntityClassName()}, the EntityClass will have that name. If not, a runtime
     * exception will be thrown. The id is computed from the name hash when
     * {@code EntityClass.getId()} is first called.
     *
     * @param name
     *            The name of the EntityClass.
     * @throws RuntimeException Thrown if name is illegal.
     */
    public EntityClass(String name) {
        id = -1; // Set id's value to indicate that the name must be used to obtain the id.
        this.name = name;
        if (!isLegalEntityClassName(name)) {
            throw new RuntimeException("Illegal EntityClass name: '" + name + "'");
        }
    }

    /**
     * {@code return name.length() > 0 && Parser.isUpperCase(name.charAt(0)) &&
     * Attribute.isLegalName(name);} An EntityClass name is legal if Attribute.isLegalName() and it
     * has a capital letter as its first character.
     *
     * @param name
     *            The name on which the return value is based.
     * @return true iff the name is a legal EntityClass name.
     */
    public static boolean isLegalEntityClassName(String name) {
        return name.length() > 0 && Parser.isUpperCase(name.charAt(0)) && Attribute.isLegalName(name);
    }

    /**
     * The EntityClass is renamed, and any known id is cleared so that it is computed again from
     * the new name.
     *
     * @see #isLegalEntityClassName(String name)
     */
    public void setName(String name) {
        if (!isLegalEntityClassName(name)) {
            throw new RuntimeException("Illegal EntityClass name: '" + name + "'");
        }
        id = -1;
        this.name = name;
    }

    void addAttachment(Attachment attachment) {
        attachments.add(attachment);
        if (attachment instanceof Inversion) {
            inversions.add(attachment);
        }
    }

    Attachment findAttachment(Attribute attribute) {
        int count = attachments.size();
        for (int c = 0; c < count; c++) {
            Attachment attachment = (Attachment) attachments.get(c);
            if (attachment.getAttribute() == attribute) {
                return attachment;
            }
        }
        return null;
    }

    Inversion findInversion(Attribute attribute) {
        int count = inversions.size();
        for (int c = 0; c < count; c++) {
            Inversion inversion = (Inversion) inversions.get(c);
            if (inversion.getAttribute() == attribute) {
                return inversion;
            }
        }
        return null;
    }

    private Schema schema;

    public Schema getSchema() {
        return schema;
    }

    /**
     * Append to the given Cu the sequence of Unicodes that identifies this EntityClass.
     *
     * @param cu
     *            The Cu to be appended to.
     */
    @Override
    public void appendTo(Cu cu) {
        if (schema != null) {
            cu.append(schema);
        }
        cu.append('\u0002');
        // If name is null use the id, else use the name.
        if (name != null) {
            cu.append(name);
        } else {
            cu.append(id);
        }
    }

    /**
     * Get the EntityClass ID. If it's already in hand, that's returned. If not, it is computed
     * from the name hash and cached.
     *
     * @return The ID of this EntityClass.
     */
    public long getId() {
        if (id != -1) {
            return id;
        }
        // The id has not been set, so compute it from the name.
        id = Attribute.getNameHash(name);
        return id;
    }

    /**
     * Get the EntityClass name, if it has one.
     *
     * @return The name of this EntityClass, if it has one, or null if not.
     */
    public String getName() {
        return name;
    }

    /**
     * Get a new Cu holding the Unicodes of this EntityClass. Like {@code this.appendTo(Cu cu)}, but
     * more convenient. Note that {@code this.getCu().length() > 0}.
     *
     * @return The prefix cu identifying this EntityClass.
     */
    public Cu getCu() {
        Cu cu = Cu.alloc();
        if (schema != null) {
            cu.append(schema);
        }
        if (name != null) {
            return cu.append('\u0002').append(name);
        } else {
            return cu.append('\u0002').append(id);
        }
    }

    /**
     * Get a new Cu holding the Schema prefix of this EntityClass, if there is a Schema, else an
     * empty Cu.
     *
     * @return A Cu that can be used for prefix operations.
     */
    public Cu getPrefix() {
        Cu cu = Cu.alloc();
        if (schema != null) {
            cu.append(schema);
        }
        return cu;
    }

    /**
     * Get a new Cu holding the composite component of the given Cu that starts at the given index.
     *
     * @param itemSpace
     *            Not used.
     * @param cu
     *            The Cu from which the component is copied.
     * @param skip
     *            The index in cu at which the component starts.
     */
    public static Cu at(ItemSpace itemSpace, Cu cu, int skip) {
        Cu prefix = Cu.alloc();
        prefix.append(cu, skip, cu.skipComposite(skip));
        return prefix;
    }

    /**
     * Navigate to the first Entity of this EntityClass that follows the Entity given by cu, or to
     * the first Entity if cu is empty. On success, cu is set to the EID of that Entity.
     *
     * @param cu
     *            A Cu holding an EID, or empty.
     * @return True iff an Entity was found.
     */
    public boolean next(ItemSpace itemSpace, Cu cu) throws IOException {
        Cu tempCu = getCu();
        int ixPos = tempCu.length();
        tempCu.append(cu);
        try {
            if (tempCu.length() > ixPos) {
                // Keep only the initial EID and increment it past the current Entity:
                int length = tempCu.skipComposite(ixPos);
                tempCu.setLength(length).incrementSuffix(ixPos);
            }
            if (!itemSpace.first(tempCu, ixPos)) {
                return false;
            }

            cu.copyFrom(tempCu, ixPos);

            // Truncate cu at the end of the EID:
            int length = cu.skipComposite(0);
            cu.setLength(length);
            return true;
        } finally {
            Cu.dispose(tempCu);
        }
    }

    /**
     * Navigate to the next value of the given Attribute of the given Entity after cuVal.
     *
     * @param itemSpace
     *            The space of Items to be navigated, an ItemSubspace being one example.
     * @param cu
     *            A Cu holding the Entity ID.
     * @param attribute
     *            The Attribute to navigate on.
     * @param cuVal
     *            The current value, set to the next value if one is found.
     * @return true iff a next value was found.
     */
    public boolean next(ItemSpace itemSpace, Cu cu, Attribute attribute, Cu cuVal) throws IOException {
        Cu tempCu = getCu().append(cu).append(attribute);
        try {
            int ixPos = tempCu.length();
            tempCu.append(cuVal);
            if (!itemSpace.next(tempCu, ixPos)) {
                return false;
            }

            cuVal.copyFrom(tempCu, ixPos);
            return true;
        } finally {
            Cu.dispose(tempCu);
        }
    }

    /**
     * Get the value of a particular Attribute of an Entity of this EntityClass, or null if one
     * doesn't exist.
     *
     * @param itemSpace
     *            The space of Items to be navigated.
     * @param cu
     *            A Cu identifying the Entity whose attribute value is returned.
     * @param attribute
     *            An Attribute of this EntityClass.
     * @return the value associated with the given attribute of the Entity indicated by the given Cu, or null.
     */
    public Cu getValueAsCu(ItemSpace itemSpace, Cu cu, Attribute attribute) throws IOException {
        Cu tempCu = getCu().append(cu).append(attribute);
        try {
            int ixPos = tempCu.length();
            if (itemSpace.next(tempCu, ixPos)) {
                return tempCu.cuAt(ixPos);
            }
            return null;
        } finally {
            Cu.dispose(tempCu);
        }
    }

    /**
     * The same as {@code getValueAsCu()} but also disposes the given Cu.
     *
     * @param itemSpace
     *            The space of Items to be navigated.
     * @param cu
     *            A Cu identifying the Entity whose attribute value is returned.
     * @param attribute
     *            An Attribute of this EntityClass.
     * @return the value associated with the given attribute of the Entity indicated by the given Cu, or null.
     */
    public Cu getValueAsCuAndDispose(ItemSpace itemSpace, Cu cu, Attribute attribute) throws IOException {
        Cu tempCu = getCu().append(cu).append(attribute);
        try {
            int ixPos = tempCu.length();
            if (itemSpace.next(tempCu, ixPos)) {
                return tempCu.cuAt(ixPos);
            }
            return null;
        } finally {
            Cu.dispose(tempCu);
            Cu.dispose(cu);
        }
    }

    /**
     * Get the long value of a particular Attribute of an Entity of this EntityClass, or
     * defaultValue if none exists.
     *
     * @param itemSpace
     *            The space of Items to be navigated.
     * @param cu
     *            A Cu identifying the Entity whose attribute value is returned.
     * @param attribute
     *            An Attribute.
     * @param defaultValue
     *            The value to return if no value is found.
     * @return the value associated with the given attribute of the Entity indicated by the given Cu, or defaultValue.
     */
    public long getLong(ItemSpace itemSpace, Cu cu, Attribute attribute, long defaultValue) throws IOException {
        Cu tempCu = getCu().append(cu).append(attribute);
        try {
            int ixPos = tempCu.length();
            if (!itemSpace.next(tempCu, ixPos)) {
                return defaultValue;
            }
            return tempCu.longAt(ixPos);
        } finally {
            Cu.dispose(tempCu);
        }
    }

    /**
     * The same as {@code getLong()} but also disposes the given Cu.
     *
     * @param itemSpace
     *            The space of Items to be navigated.
     * @param cu
     *            A Cu identifying the Entity whose attribute value is returned.
     * @param attribute
     *            An Attribute.
     * @param defaultValue
     *            The value to return if no value is found.
     * @return the value associated with the given attribute of the Entity indicated by the given Cu, or defaultValue.
     */
    public long getLongAndDispose(ItemSpace itemSpace, Cu cu, Attribute attribute, long defaultValue)
            throws IOException {
        Cu tempCu = getCu().append(cu).append(attribute);
        try {
            int ixPos = tempCu.length();
            if (!itemSpace.next(tempCu, ixPos)) {
                return defaultValue;
            }
            return tempCu.longAt(ixPos);
        } finally {
            Cu.dispose(tempCu);
            Cu.dispose(cu);
        }
    }

    /**
     * Get the String value of a particular Attribute of an Entity of this EntityClass, or
     * defaultValue if none exists.
     *
     * @param itemSpace
     *            The space of Items to be navigated. 
     * @param cu
     *            A Cu identifying the Entity whose attribute value is returned.
     * @param attribute
     *            An Attribute.
     * @param defaultValue
     *            The value to return if no value is found.
     * @return the value associated with the given attribute of the Entity indicated by the given Cu, or defaultValue.
     */
    public String getString(ItemSpace itemSpace, Cu cu, Attribute attribute, String defaultValue) throws IOException {
        Cu tempCu = getCu().append(cu).append(attribute);
        try {
            int ixPos = tempCu.length();
            if (!itemSpace.next(tempCu, ixPos)) {
                return defaultValue;
            }
            return tempCu.stringAt(ixPos);
        } finally {
            Cu.dispose(tempCu);
        }
    }

    /**
     * The same as {@code getString()} but also disposes the given Cu.
     *
     * @param itemSpace
     *            The space of Items to be navigated.
     * @param cuEntity
     *            A Cu identifying the Entity whose attribute value is returned.
     * @param attribute
     *            An Attribute.
     * @param defaultValue
     *            The value to return if no value is found.
     * @return the value associated with the given attribute of the Entity indicated by the given Cu, or defaultValue.
     */
    public String getStringAndDispose(ItemSpace itemSpace, Cu cuEntity, Attribute attribute, String defaultValue)
            throws IOException {
        Cu tempCu = getCu().append(cuEntity).append(attribute);
        try {
            int ixPos = tempCu.length();
            if (!itemSpace.next(tempCu, ixPos)) {
                return defaultValue;
            }
            return tempCu.stringAt(ixPos);
        } finally {
            Cu.dispose(tempCu);
            Cu.dispose(cuEntity);
        }
    }

    /**
     * Insert an Entity consisting of the key EID.
     *
     * @param itemSpace
     *            The ItemSpace to be modified.
     * @param cu
     *            A Cu identifying an EID.
     */
    public void insert(ItemSpace itemSpace, Cu cu) throws IOException {
        Cu tempCu = getCu().append(cu);
        try {
            itemSpace.insert(tempCu);
        } finally {
            Cu.dispose(tempCu);
        }
    }

    /**
     * Insert the given Attribute/value pair for the Entity. If the Attribute has an
     * {@link Inversion}, the insert is done by the Inversion.
     *
     * @param itemSpace
     *            The ItemSpace to be modified.
     * @param cu
     *            A Cu identifying the EID.
     */
    public void insert(ItemSpace itemSpace, Cu cu, Attribute attribute, Cu cuVal) throws IOException {
        Inversion inversion = attribute.inversion;
        if (inversion != null) {
            inversion.insert(itemSpace, cu, cuVal);
        } else {
            Cu tempCu = getCu().append(cu).append(attribute).append(cuVal);
            try {
                itemSpace.insert(tempCu);
            } finally {
                Cu.dispose(tempCu);
            }
        }
    }

    /**
     * Replace the values of the given Attribute of the Entity with the given value. If the
     * Attribute has an Inversion, the update is done by the Inversion; otherwise the existing
     * values are deleted and the new value is inserted.
     *
     * @param itemSpace
     *            The ItemSpace where this operation is applied to the data.
     * @param cu
     *            A Cu identifying the Entity.
     * @param attribute
     *            An Attribute.
     * @param cuVal
     *            A Cu whose Unicodes are the updated value.
     */
    public void update(ItemSpace itemSpace, Cu cu, Attribute attribute, Cu cuVal) throws IOException {
        Inversion inversion = attribute.inversion;
        if (inversion != null) {
            inversion.update(itemSpace, cu, cuVal);
        } else {
            Cu tempCu = getCu().append(cu).append(attribute);
            try {
                itemSpace.deleteSubspace(tempCu);
                tempCu.append(cuVal);
                itemSpace.insert(tempCu);
            } finally {
                Cu.dispose(tempCu);
            }
        }
    }

    /**
     * Delete the Entity and all associated Attribute/value pairs, including the inverse references
     * to this Entity held by Entities reached through Inversion Attributes.
     *
     * @param cu
     *            A Cu identifying an Entity EID.
     */
    public void delete(ItemSpace itemSpace, Cu cu) throws IOException {
        Cu prefixCu1 = getCu().append(cu);
        try {
            // Identify Inverted Entities and delete all references to cu from them:
            int count = inversions.size();
            int ixPos1 = prefixCu1.length();
            for (int c = 0; c < count; c++) {
                Inversion inversion = (Inversion) inversions.get(c);
                EntityClass referenceEntityClass = inversion.getReference();
                if (referenceEntityClass == null) {
                    throw new RuntimeException("null reference for inversion: "
                            + " inversion=" + inversion);
                }
                Cu prefixCu2 = referenceEntityClass.getCu();
                Attribute predicateAttribute = inversion.getAttribute();
                try {
                    int ixPos2 = prefixCu2.length();
                    prefixCu1.setLength(ixPos1).append(predicateAttribute);
                    int ixPos0 = prefixCu1.length();
                    while (itemSpace.next(prefixCu1, ixPos0)) {
                        prefixCu2.setLength(ixPos2).append(prefixCu1, ixPos0).append(inversion.getInverse()).append(cu);
                        itemSpace.delete(prefixCu2);
                        itemSpace.delete(prefixCu1);
                    }
                } finally {
                    Cu.dispose(prefixCu2);
                }
            }
            prefixCu1.setLength(ixPos1);
            itemSpace.delete(prefixCu1);
            while (itemSpace.next(prefixCu1, ixPos1)) {
                itemSpace.delete(prefixCu1);
            }
        } finally {
            Cu.dispose(prefixCu1);
        }
    }

    /**
     * Move this Entity, all its attribute data, and all its inversions to a new EID, the "to" value, for this
     * EntityClass.
     *
     * @throws IOException Thrown if the new EID exists and allowDeletingExistingEntityTo is false.
     */
    public void changeEntity(ItemSpace itemSpace, Cu cuEntityFrom, Cu cuEntityTo, boolean allowDeletingExistingEntityTo) throws IOException {
        Cu tempCuFrom = getCu().append(cuEntityFrom);
        int ixPosFrom = tempCuFrom.length();
        Cu tempCuTo = getCu().append(cuEntityTo);
        int ixPosTo = tempCuTo.length();
        try {
            // Let's delete any Entity at "to":
            if (itemSpace.first(tempCuTo, ixPosTo)) {
                if (!allowDeletingExistingEntityTo) {
                    throw new IOException(
                            "Attempt to change to an existing Entity: cuEntityFrom=" + cuEntityFrom + " cuEntityTo=" + cuEntityTo);
                }
                delete(itemSpace, cuEntityTo);
                tempCuTo.setLength(ixPosTo);
            }

            // Identify all Inverted Entities and change the cuEntityFrom references in them:
            int count = inversions.size();
            for (int c = 0; c < count; c++) {
                Inversion inversion = (Inversion) inversions.get(c);
                EntityClass referenceEntityClass = inversion.getReference();
                if (referenceEntityClass == null) {
                    throw new RuntimeException("null reference for inversion: "
                            + " inversion=" + inversion);
                }
                Cu prefixCu = referenceEntityClass.getCu();
                int ixPos3 = prefixCu.length();
                Attribute inversionAttribute = inversion.getAttribute();
                try {
                    tempCuFrom.setLength(ixPosFrom).append(inversionAttribute);
                    int ixPos2 = tempCuFrom.length();
                    while (itemSpace.next(tempCuFrom, ixPos2)) {
                        prefixCu.setLength(ixPos3).append(tempCuFrom, ixPos2).append(inversion.getInverse());
                        int ixPos4 = prefixCu.length();
                        prefixCu.append(cuEntityFrom);
                        itemSpace.delete(prefixCu);
                        prefixCu.setLength(ixPos4).append(cuEntityTo);
                        itemSpace.insert(prefixCu);
                    }
                } finally {
                    Cu.dispose(prefixCu);
                }
            }

            tempCuFrom.setLength(ixPosFrom);

            // Copy all attribute values for this Entity to "to" and delete from "from":
            tempCuTo.setLength(ixPosTo);

            // If the bare "from" Entity key exists, move it to "to":
            if (itemSpace.exists(tempCuFrom)) {
                itemSpace.delete(tempCuFrom);

                // Insert the Entity id:
                itemSpace.insert(tempCuTo);
            }

            // Insert and delete all the "from" attribute values:
            while (itemSpace.next(tempCuFrom, ixPosFrom)) {
                itemSpace.delete(tempCuFrom);

                // Insert an attribute at the "to" Entity:
                tempCuTo.setLength(ixPosTo).append(tempCuFrom, ixPosFrom);
                itemSpace.insert(tempCuTo);
            }
        } finally {
            Cu.dispose(tempCuFrom);
            Cu.dispose(tempCuTo);
        }
    }

    /**
     * Delete all values of an Attribute of an Entity of this EntityClass. If the Attribute has an
     * Inversion, the Inversion does the clearing.
     *
     * @param cu
     *            A Cu identifying the Entity.
     * @param attribute
     *            The Attribute whose values are deleted.
     */
    public void clear(ItemSpace itemSpace, Cu cu, Attribute attribute) throws IOException {
        Inversion inversion = findInversion(attribute);
        if (inversion != null) {
            inversion.clear(itemSpace, cu);
        } else {
            Cu tempCu = getCu().append(cu).append(attribute);
            try {
                int ixPos = tempCu.length();
                while (itemSpace.first(tempCu, ixPos)) {
                    itemSpace.delete(tempCu);
                }
            } finally {
                Cu.dispose(tempCu);
            }
        }
    }

    /**
     * Test for the existence of an Entity with the given entity ID and EntityClass as specified in
     * this object.
     *
     * @param cu
     *            A Cu that holds the EID of the entity of interest.
     * @return true iff the Entity exists.
     */
    public boolean exists(ItemSpace itemSpace, Cu cu) throws IOException {
        Cu tempCu = getCu().append(cu);
        try {
            int ixPos = tempCu.length();
            if (!itemSpace.first(tempCu, ixPos)) {
                return false;
            }
            // The Entity exists if its bare key or a component of type 1 follows the EID.
            return tempCu.length() == ixPos || tempCu.typeAt(ixPos) == 1;
        } finally {
            Cu.dispose(tempCu);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this
                || obj instanceof EntityClass
                && (name != null
                        ? name.equals(((EntityClass) obj).name)
                        : ((EntityClass) obj).name == null
                                && id == (((EntityClass) obj).id));
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : (int) (id ^ (id >>> 32));
    }

    /**
     * For sorting EntityClasses: named EntityClasses sort before unnamed ones, named ones are
     * ordered by name and unnamed ones by id.
     *
     * @param ec
     * @return See above.
     */
    @Override
    public int compareTo(EntityClass ec) {
        if (name == null) {
            return (ec.name != null)
                    ? 1
                    : (id > ec.id
                            ? 1
                            : (id == ec.id
                                    ? 0
                                    : -1));
        } else {
            return (ec.name == null) ? -1 : name.compareTo(ec.name);
        }
    }

    @Override
    public String toString() {
        return name != null ? name : "EntityClass(" + id + ")";
    }
}
