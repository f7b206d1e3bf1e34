package com.dorsavo.examples;

import com.dorsavo.Attribute;
import com.dorsavo.EntityClass;
import com.dorsavo.DorsaVo;
import com.dorsavo.ItemSpace;
import com.dorsavo.map.db.DorsaVoMap;
import com.dorsavo.map.db.DorsaVoSet;
import com.dorsavo.remote.Authority;
import com.dorsavo.remote.ItemSpaceAccessPermissions;
import com.dorsavo.remote.KeyStoreAccessor;
import com.dorsavo.remote.RemoteClientItemSpace;
import com.dorsavo.remote.SSLCertificateNameVerifier;
import com.dorsavo.remote.SocketConnector;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Demonstrates DorsaVoMap on a local temporary database and on a remote
 * database reached through a socket connection.
 */

public class ClientServerExample
{

	final static EntityClass treeClass = new EntityClass("Trees");
	final static Attribute leafTypeAttribute = new Attribute("leafType");
	final static Attribute nurseryAttribute = new Attribute("nursery");
	final static EntityClass nurseryLocationClass = new EntityClass(
			"NurseryLocation");
	final static Attribute quantityAttribute = new Attribute("quantityOnHand");

	public static void main(String... args) throws IOException
	{
		try
		{
			//
			// Create a local temporary database.
			//
			try (DorsaVo db = DorsaVo.createTemporary(100_000))
			{

				db.insert(treeClass, "oak", leafTypeAttribute, "deciduous");
				db.insert(treeClass, "red fir", leafTypeAttribute, "conifer");
				db.insert(treeClass, "larch", leafTypeAttribute, "deciduous");
				// The two larch Items differ only in the last component, so both are kept and both
				// leaf types are listed.
				db.insert(treeClass, "larch", leafTypeAttribute, "conifer");

				//
				// Create an DorsaVoMap to provide a flexible view of the
				// database.
				//
				DorsaVoMap m = new DorsaVoMap(db);

				//
				// Get the set of tree names under the Trees class.
				//
				DorsaVoSet<String> treeNames = m.getSet(treeClass);
				// Each tree name appears once, although larch has two Items.
				for (String name : treeNames)
					System.out.println("treeName: " + name);

				//
				// Add an entry with the extra component "red" after the
				// tree name.
				//
				m.add(treeClass, "oak", "red", leafTypeAttribute, "deciduous");

				//
				// Get each tree entry as a tuple.
				//
				DorsaVoSet<Object[]> trees = m.getTupleSet(treeClass);
				for (Object[] tree : trees)
					System.out.println("tree: " + Arrays.toString(tree));

				//
				// Get the leaf types of "larch", here "deciduous" and
				// "conifer".
				//
				DorsaVoSet<String> leafTypes = m.getStringSet(treeClass,
						"larch", leafTypeAttribute);
				for (String leafType : leafTypes)
					System.out.println("larch leaf type: " + leafType);

				//
				// Nursery locations with quantities on hand.
				//
				m.add(treeClass, "oak", nurseryAttribute,
						nurseryLocationClass, "US", "California", "Aptos",
						quantityAttribute, 3);

				// The extra "red" component puts this nursery one level deeper than the Aptos one.
				// The sum below goes through each key tuple after "oak" to reach both.
				m.add(treeClass, "oak", "red", nurseryAttribute,
						nurseryLocationClass, "US", "California", "Capitola",
						quantityAttribute, 5);

				//
				// Sum the quantities of all oaks over their nursery locations.
				//
				int totalQuantity = 0;
				DorsaVoMap forOak = m.getStringMap(treeClass)
						.getTupleMap("oak");
				// With the two adds above, the total is 3 + 5 = 8.
				for (Object[] eachNurseryAttributeTerm : (DorsaVoSet<Object[]>) forOak
						.keyTupleSet())
				{
					DorsaVoMap forNurseryAttributeTerm = forOak
							.getAttributeMap((Object) eachNurseryAttributeTerm)
							.getEntityClassMap(nurseryAttribute)
							.getTupleMap(nurseryLocationClass);
					for (Object[] eachNurseryLocation : (DorsaVoSet<Object[]>) forNurseryAttributeTerm
							.keyTupleSet())
					{
						long quantity = forNurseryAttributeTerm
								.getAttributeMap((Object) eachNurseryLocation)
								.getLongWithDefault(0, quantityAttribute);
						// The compound assignment narrows the long to int without a check.
						totalQuantity += quantity;
					}
				}
				System.out.println("oak total quantity = " + totalQuantity);

				//
				// Commit all changes.
				//
				db.commit();

				String pathForHtmlForm;
				//
				// Path of the database on the server.
				//
				{
					pathForHtmlForm = "demo/writeable";
				}

				SSLCertificateNameVerifier nameVerifier = null;
				KeyStoreAccessor access = new KeyStoreAccessor(null, null,
						nameVerifier);
				// Server certificates are checked against the "cacerts" keystore.
				access.addTrustManager("cacerts", "changeit".toCharArray());

				Authority authority = new Authority("testUser",
						"PASSWORD".toCharArray());

				//
				// Connect to the remote database.
				//
				URL base = new URL("https", "db-server.example", 37412, "/"
						+ pathForHtmlForm);
				Map<String, String> options = new HashMap<String, String>();
				SocketConnector sc = new SocketConnector(base, authority,
						access, options, ItemSpaceAccessPermissions.READ_WRITE);

				// The remote space takes the same insert and map calls as the local database.
				ItemSpace rdb = new RemoteClientItemSpace(sc);

				rdb.insert(treeClass, "oak", leafTypeAttribute, "deciduous");
				rdb.insert(treeClass, "red fir", leafTypeAttribute, "conifer");

				m = new DorsaVoMap(rdb);
				for (String name : (DorsaVoSet<String>) m.getSet(treeClass))
					System.out.println("treeName: " + name);

			}

		}
		catch (Exception e)
		{
			// The local commit runs before the connection attempt, so a remote failure lands here
			// after the local changes are committed.
			e.printStackTrace();
		}

	}
}
