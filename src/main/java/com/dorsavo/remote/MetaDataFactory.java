/*
 * Opens the metadata database for a data directory and keeps the resulting MetaData in a static
 * map keyed by the directory's path string. Later calls for the same directory return the cached
 * object. If the database file is missing, it is built from meta-data.json first. It is then
 * opened with the directory's metadata password when the file is encrypted, and without one
 * otherwise.
 */
package com.dorsavo.remote;

import com.dorsavo.DorsaVo;
import com.dorsavo.json.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

/**
 * Get <code>MetaData</code> for a data directory, opening it once and
 * caching it by directory.
 */
public class MetaDataFactory {
	/**
	 * Keyed by dataDirectory.toString(), so two spellings of the same directory give separate
	 * entries.
	 */
	private static Map<String, MetaData> metaDataByDirectory = new HashMap<String, MetaData>();

	public static MetaData getMetaData(DirectoryConfiguration dirConfig, boolean keepMetaData) throws IOException, GeneralSecurityException {
		File dataDirectory = dirConfig.getDataDirectory();

		MetaData metaData = metaDataByDirectory.get(dataDirectory.toString());

		// On a cache hit the keepMetaData argument is ignored; only the first call for a directory
		// decides it.
		if (metaData != null) return metaData;

		KeyStoreAccessor keyStoreAccessor = dirConfig.getKeyStoreAccessor();

		DorsaVo metaDataFile = null;
		File metaDataJsonFile = new File(dirConfig.getDataDirectory(), "meta-data.json");
		File metaDataIdbFile = new File(dirConfig.getDataDirectory(), "meta-data.infdb");

		try {
			// A missing database is created from the JSON that ships with the home directory.
			if (!metaDataIdbFile.exists()) {
				if (!metaDataJsonFile.exists()) {
					throw new IOException("Metadata not found");
				}
				System.out.println("Creating " + metaDataIdbFile + " from " + metaDataJsonFile);
				DorsaVo created = DorsaVo.create(metaDataIdbFile.getPath(), true);
				try {
					try (InputStream in = new FileInputStream(metaDataJsonFile)) {
						new JsonParser(in).parse(created);
					}
					created.commit();
				} catch (Exception e) {
					try {
						created.close();
					} catch (Exception ignored) {
					}
					metaDataIdbFile.delete();
					throw e;
				}
				created.close();
			}

			System.out.println("Loading " + metaDataIdbFile);
			char[] metaDataPassWord = dirConfig.getMetaDataPassWord();
			String metaDataIdbFilePath = metaDataIdbFile.getPath();

			// The file itself says whether it is encrypted, so metaDataPassWord is only used when
			// it is.
			if (DorsaVo.isEncryptedDorsaVoFile(metaDataIdbFilePath)) {
				metaDataFile = DorsaVo.open(metaDataIdbFilePath, true, metaDataPassWord);
			} else metaDataFile = DorsaVo.open(metaDataIdbFilePath, true);

		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof IOException) throw (IOException) e;
			if (e instanceof GeneralSecurityException) throw (GeneralSecurityException) e;
			if (e instanceof RuntimeException) throw (RuntimeException) e;
			throw new IOException(e);
		}

		metaData = new MetaData(metaDataFile, keepMetaData, keyStoreAccessor, dataDirectory);

		metaDataByDirectory.put(dataDirectory.toString(), metaData);

		return metaData;
	}
}
