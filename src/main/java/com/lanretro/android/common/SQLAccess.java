package com.lanretro.android.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * SQLAccess.java
 *
 * A class for accessing an SQL database.
 *
 * In most cases, simply passing in an init query to {@link #getDatabase(Context, String, int, String)}
 * should suffice for database access, but those who wish to adjust database-access methods
 * (e.g. onUpgrade) can extend this class.
 *
 * NOTE: In many cases, opening and closing the database can be time-consuming and is unnecessary. SQLAccess
 * caches access to databases to prevent upending the system with open/close calls.
 *
 */
public class SQLAccess extends SQLiteOpenHelper {

	private static final Logger _mySQLAccessLogger = Logger.getInstance(SQLAccess.class);

	private String _initSQL;

	/**
	 * Protected so callers go through getDatabase and share one cached helper per argument set;
	 * null selects the default cursor factory.
	 */
	protected SQLAccess(Context context, String dbName, int version, String initSQL) {
		super(context, dbName, null, version);
		_initSQL = initSQL;
	}

	/**
	 * Override onCreate to form the tables in the database. onCreate is called
	 * when initializing the database (i.e. on a fresh install)
	 * @param db a database access object
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created; execSQL executes a single statement,
		// so initSQL should hold one statement.
		db.execSQL(_initSQL);
	}

	/**
	 * Override onUpgrade to upgrade the database. onUpgrade is called when
	 * opening a database that is at a lower version than the requested version.
	 * @param db a database access object
	 * @param oldVersion the old version from which the database is being upgraded
	 * @param newVersion the new version to which the database is being upgraded
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// only warns; subclasses are expected to override this
		_mySQLAccessLogger.warning("*** UN-OVERRIDEN SQLAccess.onUpgrade(%s, %d, %d)", "" + db, oldVersion, newVersion);
	}





	/**
	 * Entries are only ever added, so each helper and the Context it was built with stay
	 * referenced for the life of the process.
	 */
	private static final Map<String, SQLAccess> _myCache = new HashMap<String, SQLAccess> ();

	private static String getCacheKey(Context context, String dbName, int version, String initSQL) {
		// Example key: "12345:app.db:1:-98765". Two Contexts with different hash codes get
		// separate helpers for the same file, and a null initSQL throws here.
		return context.hashCode() + ":" + dbName + ":" + version + ":" + initSQL.hashCode();
	}

	/**
	 * Return a database object that will undergo upgrade and/or creation as necessary
	 * @param context a Context in which the database will be accessed
	 * @param dbName the database name
	 * @param version a number by which to version this database e.g. "1" for the first version of your app
	 * @param initSQL the query to run to initialize the database, e.g. "CREATE TABLE app(PK INTEGER AUTOINCREMENT, key TEXT, value TEXT);"
	 * @return a database access object
	 */
	public static synchronized SQLAccess getDatabase(Context context, String dbName, int version, String initSQL) {
		// Identical arguments return the same helper instance instead of opening the database
		// again.
		String key = getCacheKey(context, dbName, version, initSQL);
		if (_myCache.containsKey(key)) {
			return _myCache.get(key);
		} else {
			SQLAccess db = new SQLAccess(context, dbName, version, initSQL);
			_myCache.put(key, db);
			return db;
		}
	}



	/**
	 * Reads the AUTOINCREMENT counter from sqlite_sequence, which is not a row count. A table has
	 * a row there only if it is declared AUTOINCREMENT and has had an insert; otherwise this
	 * throws "No such table".
	 */
	public static int getLastRowID(SQLiteDatabase db, String tableName) {
		Cursor c = db.rawQuery("SELECT seq FROM sqlite_sequence WHERE name=?", new String[] { tableName });
		if (c.moveToFirst()) {
			int ret = c.getInt(0);
			c.close();
			return ret;
		} else {
			c.close();
			throw new RuntimeException("No such table");
		}

	}

	public int getLastRowID(String tableName) {
		// Opening the readable database may first run onCreate or onUpgrade.
		return getLastRowID(getReadableDatabase(), tableName);
	}

	/**
	 * Maps column names to the values query() read: Long, Float, String, byte[] or null.
	 */
	public static class Row extends HashMap<String, Object> {

		public String getString(String name) {
			Object value = get(name);
			if (null == value) {
				return null;
			} else {
				// Uses the value's toString; a byte[] yields the array's identity string, not its
				// contents.
				return "" + value;
			}
		}

		public byte[] getBytes(String name) {
			Object value = get(name);
			if (null == value) {
				return null;
			} else if (value instanceof byte[]) {
				return (byte[]) value;
			} else if (value instanceof String) {
				// Encodes with the platform default charset.
				return ((String)value).getBytes();
			} else {
				// Any other type is Java-serialized, so an Integer gives a serialization stream
				// rather than four raw bytes. A value that isn't Serializable fails here and is
				// rethrown as RuntimeException.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = null;
				try {
					oos = new ObjectOutputStream(baos);
					oos.writeObject(value);
					return baos.toByteArray();
				} catch (IOException e) {
					_mySQLAccessLogger.error(e, "Error reading input");
					throw new RuntimeException(e);
				} finally {
					if (oos != null) {
						try {
							oos.close();
						} catch (IOException e) {
							_mySQLAccessLogger.warning("Got an error closing ObjectOutputStream: %s", e.toString());
						}
					}
					try {
						baos.close();
					} catch (IOException e) {
						_mySQLAccessLogger.warning("Got an error closing ByteArrayOutputStream: %s", e.toString());
					}
				}
			}
		}

		/**
		 * Null throws. A String must parse as a decimal int. A Float is truncated, so 2.9f gives
		 * 2.
		 */
		public int getInt(String name) {
			Object o = get(name);
			if (null == o) {
				throw new RuntimeException(name + " was null");
			} else if (o instanceof String) {
				return Integer.parseInt((String)o);
			} else if (o instanceof Integer) {
				return (Integer)o;
			} else if (o instanceof Number) {
				return ((Number)o).intValue();
			} else {
				throw new RuntimeException("Could not convert " + name + " to an integer");
			}
		}

	}


	/**
	 * Loads every row into memory. Starting before the first row, each pass moves forward once
	 * until the last row is read. For 3 rows, positions 0, 1 and 2 are read. An empty cursor
	 * reports isAfterLast, so the loop doesn't run.
	 */
	public static List<Row> query(SQLiteDatabase db, String query, String... args) {

		Cursor c = db.rawQuery(query, args);
		LinkedList<Row> allRows = new LinkedList<Row>();

		String[] columns = c.getColumnNames();

		while (!c.isLast() && !c.isAfterLast()) {
			Row r = new Row();
			c.moveToNext();
			for (int i = 0; i < columns.length; i++)  {
				int type = c.getType(i);

				switch (type) {
				case Cursor.FIELD_TYPE_NULL:
					r.put(columns[i], null);			break;
				case Cursor.FIELD_TYPE_INTEGER:
					// Stored as Long, so a 64-bit column value is kept whole.
					r.put(columns[i], c.getLong(i));		break;
				case Cursor.FIELD_TYPE_FLOAT:
					// SQLite REAL is double precision but is kept here as Float.
					r.put(columns[i], c.getFloat(i));	break;
				case Cursor.FIELD_TYPE_STRING:
					r.put(columns[i], c.getString(i));	break;
				case Cursor.FIELD_TYPE_BLOB:
					r.put(columns[i], c.getBlob(i));	break;
				default:
					throw new RuntimeException("Invalid cursor type '" + c.getType(i));
				}

			}
			allRows.add(r);
		}
		c.close();
		return allRows;
	}

	
	public List<Row> query(String query, String... args) {
		return query(getReadableDatabase(), query, args);
	}


}
