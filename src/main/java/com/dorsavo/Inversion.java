/*
 * Links a forward EntityClass and Attribute with an inverse pair so that each reference is stored
 * twice: once under the referencing entity and once, mirrored, under the referenced one. The
 * constructor validates the inverse side and, when an Inversion already sits on the inverse
 * attribute, makes the two objects each other's partner. getInverseInversion builds the partner
 * lazily through the copy constructor, which swaps the two sides. insert, delete and clear each
 * touch both Items so the two directions stay in step.
 */
package com.dorsavo;

import java.io.IOException;

/**
 * This class associates two EntityClasses as being inverses of each
 * other. Each side of the association is represented as
 * an EntityClass and an Attribute, and inserting or deleting a
 * reference maintains the Items of both sides.
 */
public class Inversion extends Attachment {

  private EntityClass inverseEntityClass;
  private Attribute inverseAttribute;

  private Inversion inverseInversion;


  /** 
   * Constructor for Inversion which creates an Inversion between an
   * EntityClass and Attribute and the inverseEntityClass and inverseAttribute.
   * Problems found are recorded as the error of this Attachment.
   */
  public Inversion(Schema schema,
      EntityClass entityClass, 
      Attribute attribute,
      EntityClass inverseEntityClass,
      Attribute inverseAttribute)
  {

    // The superclass validates the forward side first; an error already recorded there stops the
    // inverse checks below.
    super(schema, entityClass, attribute);

    this.inverseEntityClass = inverseEntityClass;
    this.inverseAttribute = inverseAttribute;

    // Each failed check records its message and returns, so this constructor adds at most one
    // error and then skips linking.
    if (error != null) return;
    if (inverseEntityClass == null) {
      recordError("inverseEntityClass null");
      return;
    }
    if (inverseAttribute == null) {
      recordError("inverseAttribute null");
      return;
    }
    // Both sides must belong to the same Schema object as this Inversion, compared by identity.
    if (inverseEntityClass.getSchema() != schema) {
      recordError("inverseEntityClass' schema different");
      return;
    }
    if (inverseAttribute.getSchema() != schema) {
      recordError("inverseAttribute's schema different");
      return;
    }
    // It's OK for forward and inverse Attributes to be on different EntityClasses

    Attachment a = inverseEntityClass.findAttachment(inverseAttribute);
    // With no Attachment on the inverse side no partner is linked here; getInverseInversion can
    // build one later.
    if (a != null) {
      if (!(a instanceof Inversion)) {
        recordError("inverse EntityClass and inverse Attribute refer to non-Inversion");
        return;
      }
      inverseInversion = (Inversion) a;
      if (inverseInversion.inverseInversion != null) {
        // Already paired with this object, so construction ends; returning here also skips setting
        // attribute.inversion below.
        if (inverseInversion.inverseInversion == this) return;
        // BEGIN FIND INCONSISTENCIES
        else {
          // A candidate paired with another Inversion must mirror this one on all four sides, and
          // its own attribute must point back at it; any mismatch records an error and leaves both
          // objects unlinked.
          if  (inverseInversion.entityClass != inverseEntityClass) {
            recordError("inverseInversion's EntityClass not equal to inverseEntityClass");
            return;
          }

          if (inverseInversion.att != inverseAttribute) {
            recordError("inverseInversion's attribute not equal to inverseAttribute");
            return;
          }

          if (inverseInversion.inverseEntityClass != entityClass) {
            recordError("inverseInversion's inverseEntityClass not equal to entityClass");
            return;
          }

          if (inverseInversion.inverseAttribute != attribute) {
            recordError("inverseInversion's inverseAttribute not equal to attribute");
            return;
          }

          if (inverseInversion.att.inversion != inverseInversion) {
            recordError("inverseInversion's attribute's inverse not equal to inverseInversion");
            return;
          }
        }
        // END FIND INCONSISTENCIES
      }
      // Link the candidate back to this object; the forward link was set just above.
      inverseInversion.inverseInversion = this;
    }

    // Reached only when no error was recorded, so an invalid Inversion is never registered on the
    // attribute.
    attribute.inversion = this;
  }

  /**
   * Builds the mirror Inversion: the inverse class and attribute become the forward side and the
   * forward ones become the inverse.
   */
  public Inversion(Schema schema, Inversion copyFrom) {
    this(schema, 
        copyFrom.inverseEntityClass, 
        copyFrom.inverseAttribute, 
        copyFrom.entityClass, 
        copyFrom.att);
  }

  public Inversion getInverseInversion() {
    // Created on first request and cached in the field for later calls.
    if (inverseInversion == null) inverseInversion = new Inversion(schema, this);
    return inverseInversion;
  }

  public EntityClass getInverseEntityClass() {
    return inverseEntityClass;
  }

  public Attribute getInverseAttribute() {
    return inverseAttribute;
  }

  /**
   * Same value as getInverseEntityClass under another name.
   */
  public EntityClass getReference() {
    return inverseEntityClass;
  }

  public Attribute getInverse() {
    return inverseAttribute;
  }

  @Override
  public void insert(ItemSpace space, Cu referenceId, Cu inverseReferenceId) throws IOException {

    Cu key = null;
    try {
      // For a reference from entity A to entity B this Item is
      // inverseEntityClass+B+inverseAttribute+A, and the next one is entityClass+A+att+B.
      key = inverseEntityClass.getCu().append(inverseReferenceId).append(inverseAttribute).append(referenceId);
      space.insert(key);
    }
    finally {
      // Each key is disposed in its own finally, so the first Cu is released even if the second
      // insert fails.
      Cu.dispose(key);
    }

    try {
      key = entityClass.getCu().append(referenceId).append(att).append(inverseReferenceId);
      space.insert(key);
    }
    finally {
      Cu.dispose(key);
    }
  }

  @Override
  public void clear(ItemSpace db, Cu referenceId) throws IOException {
    Cu ecInverseCu = inverseEntityClass.getCu();
    int ecInverseCuLength=ecInverseCu.length();


    // Iteration starts at the forward prefix entityClass+referenceId+att, and each next call
    // bounded by that prefix length steps to another referenced id under it.
    Cu ecCu = entityClass.getCu().append(referenceId).append(att);
    int ecCuLength=ecCu.length();

    try {
      while(db.next(ecCu, ecCuLength)){

        // Rebuilds the mirrored key from the found Item's bytes past the forward prefix (the
        // referenced id), followed by the inverse attribute and this referenceId.
        ecInverseCu
        .setLength(ecInverseCuLength)
        .append(ecCu, ecCuLength)
        .append(inverseAttribute)
        .append(referenceId);

        // Remove the inverse Item before the forward one.
        db.delete(ecInverseCu);
        db.delete(ecCu);
      }
    }
    finally {
      // Both working Cus are released even when a delete throws.
      Cu.dispose(ecCu);
      Cu.dispose(ecInverseCu);
    }
  }


  @Override
  public void delete(ItemSpace space, Cu referenceId, Cu inverseReferenceId) throws IOException {
    Cu key = null;
    try {
      // Removes the same two Items that insert writes, in the same order: mirrored first, then
      // forward.
      key = inverseEntityClass.getCu().append(inverseReferenceId).append(inverseAttribute).append(referenceId);
      space.delete(key);
    }
    finally {
      Cu.dispose(key);
    }

    try {
      key = entityClass.getCu().append(referenceId).append(att).append(inverseReferenceId);
      space.delete(key);
    }
    finally {
      Cu.dispose(key);
    }
  }


  @Override
  public String toString() {
    return "Inversion[" + schema + "," + entityClass + "," + att + "," + inverseEntityClass + "," + inverseAttribute + "]";
  }


}
