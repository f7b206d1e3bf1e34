package com.dorsavo.examples;

import com.dorsavo.BinaryLongObjectInputStream;
import com.dorsavo.BinaryLongObjectOutputStream;
import com.dorsavo.Cu;
import com.dorsavo.DorsaVo;
import com.dorsavo.ItemSpace;
import com.dorsavo.ItemSubspace;

import java.io.File;
import java.io.IOException;

/*
 * This is the simplest example of an DorsaVo database.
 * An ItemSpace is a typeless container of Items.
 * An Item is an ordered sequence of components, such as longs and Strings.
 * Items are unique and are maintained in lexicographic order.
 * The operations shown are insert, delete, next, previous, first, and last.
 */
public class BasicItemSpaceExample {
	/*
	 * The database. The initial size gives us an initial file in the file system of about 100 megabytes.
	 */
	DorsaVo db;
	static long initialSize = 100000000l;

	File tempFile;

	public static void main(String... args) {
		new BasicItemSpaceExample();

	}

	/**
	 * Each demo after the first clears the database, so they do not see each other's Items. The
	 * temp file is deleted only if every step succeeds.
	 */
	BasicItemSpaceExample() {
		try {
			tempFile = File.createTempFile("BasicItemSpaceExample_", ".infdb");
			db = DorsaVo.create(tempFile.toString(), true, initialSize);
			runInsertAndNavigate();
			runComponents();
			runSuffixes();
			runTuples();
			runSubspace();
			runBlob();
			db.commit();
			db.close();
			tempFile.delete();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows insertion, deletion and navigation with next, previous,
	 * first and last.
	 * 
	 * An Item is greater than another if it has a greater value at the
	 * first position at which the two differ. If there is no such
	 * position, the shorter Item is lesser.
	 */
	void runInsertAndNavigate() throws IOException {
		/* The Cu holds the Item being built or retrieved.
		 */
		try (Cu b = Cu.alloc()) {
			b.append("hello world");
			db.insert(b);
			db.delete(b);
			db.insert(b);

			// The cursor now holds ("hello world", "again"), a second Item beside "hello world".
			b.append("again");
			db.insert(b);

			// An empty cursor sorts before every Item, so the first next() lands on the smallest
			// Item.
			b.clear();
			db.next(b);
			System.out.println("Nearest greater= " + b);

			db.next(b);
			System.out.println("Nearest greater= " + b);

			db.next(b);
			System.out.println("Nearest greater= " + b);

			// "h" sorts before "hello world", so first() moves up to it. The second first() finds
			// an exact match and stays there.
			b.clear().append("h");
			db.first(b);
			System.out.println("Nearest greater or equal: " + b);

			db.first(b);
			System.out.println("Nearest greater or equal: " + b);

			/* CAUTION: Because the cursor is a buffer that contains the current Item,
			 * it appends unless cleared.
			 */
			b.clear().append("hello world").append("again").append("yet again");
			// The three-component Item is absent. previous() yields ("hello world", "again") and
			// then "hello world".
			db.previous(b);
			System.out.println("Nearest lesser Item = " + b);

			db.previous(b);
			System.out.println("Nearest lesser Item = " + b);

			db.previous(b);
			System.out.println("Nearest lesser Item = " + b);

			b.clear().append("hello world").append("again").append("yet again");
			// last() on an absent Item gives the greatest lesser one. Repeating it keeps the same
			// Item because it now matches exactly.
			db.last(b);
			System.out.println("Nearest lesser or equal Item = " + b);

			db.last(b);
			System.out.println("Nearest lesser or equal Item = " + b);

			/* For information only: prints the internal encoding of the Item.
			 * The application never needs it.
			 */
			printEncoded(b);

		}
	}

	/**
	 * An Item is a sequence of components. This inserts a two-component Item
	 * and retrieves its long component.
	 */
	void runComponents() throws IOException {
		try (Cu b = Cu.alloc()) {
			db.clear();
			b.clear().append("hello world").append(1l);
			System.out.println("two component Item = " + b);
			db.insert(b);

			/* Truncate to the first component and retrieve the rest as its suffix.
			 */

			int nameLength = b.skipComponent(0);
			// skipComponent(0) returns the offset just past the first component, so this keeps
			// only the name. next(b, nameLength) returns false once no Item keeps that prefix.
			b.setLength(nameLength);

			if (db.next(b, nameLength)) {
				System.out.println("two component Item retrieved = " + b);
				System.out.println("the retrieved long by itself = " + b.componentAt(nameLength));
				long l = b.longAt(nameLength);
				System.out.println("the retrieved long by itself = " + l);
			}
		}
	}

	/**
	 * Inserts several suffixes under one prefix, iterates over them,
	 * and deletes them all with deleteSubspace.
	 */
	void runSuffixes() throws IOException {
		try (Cu b = Cu.alloc()) {
			db.clear();
			b.clear().append("hello world").append("suffix one");
			db.insert(b);
			b.clear().append("hello world").append("suffix two");
			db.insert(b);

			int nameLength = b.skipComponent(0);
			/* Truncate to the prefix so that next() iterates over its suffixes.
			 */
			b.setLength(nameLength);
			while (db.next(b, nameLength))
				System.out.println("Two suffixes = " + b.componentAt(nameLength));

			b.clear().append("hello world").append("suffix three");
			db.insert(b);

			// Reset to the bare prefix so iteration starts again from the first suffix.
			b.setLength(nameLength);
			while (db.next(b, nameLength))
				System.out.println("Three suffixes = " + b.componentAt(nameLength));

			// Starting at "suffix one" yields only later suffixes: "suffix three", then "suffix
			// two", in lexicographic order.
			b.setLength(nameLength).append("suffix one");
			while (db.next(b, nameLength))
				System.out.println("After suffix one = " + b.componentAt(nameLength));

			b.setLength(nameLength);
			// Removes every Item that begins with the prefix, so the next loop prints nothing.
			db.deleteSubspace(b);
			b.setLength(nameLength).append("suffix one");
			while (db.next(b, nameLength))
				System.out.println("No suffixes = " + b.componentAt(nameLength));
		}
	}

	/**
	 * Insert and index tuples.
	 */
	void runTuples() throws IOException {
		try (Cu b = Cu.alloc()) {
			/* Stores credit card tuples, updates one of them,
			 * and builds an index of the cards by name.
			 */

			db.clear();

			insertTuple("CreditCards", 7355147471553157l, "313 My street", 75933, "John Doe");
			insertTuple("CreditCards", 1756318518703185l, "12 Other street", 13579, "Jane Doe");

			b.clear().append("CreditCards").append(7355147471553157l);
			if (db.next(b, b.length()))
				System.out.println("retrieved tuple: " + b);
			// Components are 0 "CreditCards", 1 card number, 2 address, 3 zip code, 4 name.
			System.out.println("name=" + componentAt(b, 4));

			Object[] cardDetails = findTuple(
					"CreditCards", 7355147471553157l);

			// This is the same array, not a copy, so cardDetails is changed too. Index 2 is the
			// name because findTuple drops the two search terms.
			Object[] newDetails = cardDetails;
			newDetails[2] = "Jack Doe";

			// The old tuple is removed first, or it would remain beside the new one under the same
			// card number.
			deleteTupleSubspace("CreditCards", 7355147471553157l);
			insertTuple("CreditCards", 7355147471553157l, newDetails);

			// underTerm 2 selects component 4, the name, and indexes it as ("Names", name, card
			// number).
			copySubspaceTuples("CreditCards", "Names", 2);

			printItems(db, "indexed db ");

			addCard(9135169631568778l, "313 Yet Another street", 75933, "John Doe");
			removeCard(7355147471553157l);
			printItems(db, "updated db ");
			System.out.println("card by name: " + findCardByName("John Doe"));
		}
	}

	/**
	 * Every card is stored twice, as its tuple and as a Names entry, and both must change
	 * together.
	 */
	void addCard(Long cardNumber, Object... cardDetails) throws IOException {
		insertTuple("CreditCards", cardNumber, cardDetails);
		insertTuple("Names", cardDetails[2], cardNumber);
	}

	/**
	 * The tuple is read before deletion because the name is needed to drop the index entry. The
	 * card must exist, or cardDetails is null here.
	 */
	void removeCard(Long cardNumber) throws IOException {
		Object[] cardDetails = findTuple("CreditCards", cardNumber);
		deleteTupleSubspace("CreditCards", cardNumber);
		deleteTuple("Names", cardDetails[2], cardNumber);
	}

	/**
	 * With several cards under one name, only the first in order is returned.
	 */
	Long findCardByName(String name) throws IOException {
		Object[] d = findTuple("Names", name);
		return d == null ? null : (Long) d[0];
	}

	Object[] findTuple(Object... terms) throws IOException {
		try (Cu b = Cu.alloc(terms)) {
			int termsLength = b.length();
			return db.next(b, termsLength) ? b.compositeAt(termsLength) : null;
		}
	}

	void copySubspaceTuples(String oldTerm, String newTerm, int underTerm)
			throws IOException {
		try (Cu b = Cu.alloc(oldTerm)) {
			int prefixLength = b.length();
			while (db.next(b, prefixLength)) {
				insertTuple(newTerm, componentAt(b, 2 + underTerm),
						componentAt(b, 1));
			}
		}
	}

	void insertTuple(Object... values) throws IOException {
		db.insert((Object) values);
	}

	void deleteTuple(Object... values) throws IOException {
		db.delete((Object) values);
	}

	void deleteTupleSubspace(Object... values) throws IOException {
		db.deleteSubspace((Object) values);
	}

	/**
	 * Walks the components by offset. Returns null when the Item has no component at that index.
	 */
	static Object componentAt(Cu b, int index) {
		int valueIndex = 0;
		int position = 0;
		while (position < b.length()) {
			if (valueIndex == index)
				return b.componentAt(position);
			valueIndex++;
			position = b.skipComponent(position);
		}
		return null;
	}

	void runSubspace() throws IOException {
		try (Cu b = Cu.alloc()) {
			db.clear();
			insertTuple("locations", "Santa Cruz", "CA", "USA");
			insertTuple("locations", "San Jose", "CA", "USA");
			insertTuple("locations", "San Francisco", "CA", "USA");

			/* An ItemSubspace presents the Items under the "locations" prefix
			 * as a space of their own.
			 */
			printItems(new ItemSubspace(db, "locations"), "locations = ");
		}
	}

	static void printItems(ItemSpace db, String label) throws IOException {
		try (Cu b = Cu.alloc()) {
			// An empty cursor starts before every Item, so this visits them all in order.
			while (db.next(b))
				System.out.println(label + b);
		}
	}

	/**
	 * Writes a blob under a prefix with BinaryLongObjectOutputStream
	 * and reads it back with BinaryLongObjectInputStream.
	 */
	void runBlob() throws IOException {
		try (Cu b = Cu.alloc()) {
			db.clear();
			b.clear().append("the blob's prefix");
			BinaryLongObjectOutputStream blobWriter = new BinaryLongObjectOutputStream(
					db, b);
			blobWriter.write(42);
			blobWriter.close();
			BinaryLongObjectInputStream blobReader = new BinaryLongObjectInputStream(
					db, b);
			System.out.println("blob result = " + blobReader.read());
			blobReader.close();
		}
	}

	/* This method is for information only.
	 * It prints an Item as encoded for internal storage,
	 * and is not needed by the application.
	 */
	static void printEncoded(Cu b) {
		System.out.println("The Item in internal encoded form (never needed) = ");
		for (int i = 0; i < b.length(); i++) {
			System.out
					.print(Integer.toHexString(b.charAt(i)) + " ");
		}
		System.out.println();

	}
}
