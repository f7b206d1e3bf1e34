package com.dorsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EntityModelTest {

    @Test
    public void entitiesAttributesAndInversionsKeepBothSides() throws Exception {
        Schema schema = new Schema(null);
        EntityClass person = new EntityClass(1, schema), car = new EntityClass(2, schema);
        Attribute name = new Attribute(1, schema), owns = new Attribute(2, schema), ownedBy = new Attribute(3, schema);
        Inversion ownership = new Inversion(schema, person, owns, car, ownedBy);
        schema.checkConsistency();
        SortedItemSpace s = new SortedItemSpace();

        person.insert(s, Cu.alloc(1L), name, Cu.alloc("Ann"));
        person.update(s, Cu.alloc(1L), name, Cu.alloc("Anne"));
        assertEquals("Anne", person.getString(s, Cu.alloc(1L), name, null));
        assertTrue(person.exists(s, Cu.alloc(1L)));

        ownership.insert(s, Cu.alloc(1L), Cu.alloc(10L));
        ownership.insert(s, Cu.alloc(1L), Cu.alloc(11L));
        assertTrue(s.exists(car, 10L, ownedBy, 1L));
        assertTrue(s.exists(person, 1L, owns, 11L));
        ownership.getInverseInversion().delete(s, Cu.alloc(11L), Cu.alloc(1L));
        assertFalse(s.exists(person, 1L, owns, 11L));
        person.clear(s, Cu.alloc(1L), owns);
        assertFalse(s.exists(car, 10L, ownedBy, 1L));
        assertFalse(s.exists(person, 1L, owns, 10L));

        person.delete(s, Cu.alloc(1L));
        assertFalse(person.exists(s, Cu.alloc(1L)));
    }
}
