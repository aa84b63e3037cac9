/*
 * Defines the SQLite schema for three tables: offers, a table of offer ids, and downloads with a
 * completion column. Each nested table class holds its column names, a column array, and a
 * createTable method that builds and runs a CREATE TABLE statement from those same constants.
 * OfferTable also converts between the integer codes stored in the type and obj columns and the
 * text names used in server JSON.
 */
package com.wiyun.offer.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class DatabaseSchema {
	public static interface OfferColumns extends BaseColumns {}
	public static final class OfferTable implements OfferColumns {
		static final String PENDING = "pending";
		static final String STATUS = "status";
		/**
		 * Offer stores here the integer from parseObjective, which runs from 0 for download to 3
		 * for register.
		 */
		static final String OBJECTIVE = "obj"; //see download, install, launch, and register
		/**
		 * Holds 0 for app or 1 for web, as produced by parseType.
		 */
		static final String TYPE = "type"; //app or web
		static final String BONUS = "bonus";
		static final String PKG = "pkg";
		static final String URL = "url";
		static final String NAME = "name";
		static final String UID = "uid";
		static final String SK = "sk";
		static final String AK = "ak";
		static final String OFFER_ID = "oid";
		static final String TABLE = "offer";
		
		/**
		 * Lists the columns in the same order createTable declares them, with _ID first.
		 */
		public static final String[] columns = new String[] {
			_ID,
			OFFER_ID,
			AK,
			SK,
			UID,
			NAME,
			URL,
			PKG,
			BONUS,
			TYPE,
			OBJECTIVE,
			STATUS,
			PENDING,
		};
		/**
		 * Each column name comes from the constants above, so renaming a constant renames the
		 * column. Running this on a database that already has the table makes execSQL throw an
		 * SQLException.
		 */
		public static final void createTable(SQLiteDatabase db) {
			/*
			create table offer (
								_id INTEGER primary key autoincrement,
								oid TEXT,
								ak TEXT,
								sk TEXT,
								uid TEXT,
								name TEXT,
								url TEXT,
								pkg TEXT,
								bonus NUMBER,
								type INTEGER,
								obj INTEGER,
								status INTEGER,
								pending INTEGER
			);
			 */
		
			String comma = ",";
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE ").append(TABLE).append(" (")
			  .append(_ID).append(" INTEGER PRIMARY KEY autoincrement")    //pk
			  .append(comma).append(OFFER_ID).append(" TEXT")	  //uuid
			  .append(comma).append(AK).append(" TEXT")
			  .append(comma).append(SK).append(" TEXT")
			  .append(comma).append(UID).append(" TEXT")		  //uid
			  .append(comma).append(NAME).append(" TEXT")
			  .append(comma).append(URL).append(" TEXT")
			  .append(comma).append(PKG).append(" TEXT")
			  .append(comma).append(BONUS).append(" NUMBER")
			  .append(comma).append(TYPE).append(" INTEGER")				//app or web
			  .append(comma).append(OBJECTIVE).append(" INTEGER")			//download, install, launch, or register
			  .append(comma).append(STATUS).append(" INTEGER")
			  .append(comma).append(PENDING).append(" INTEGER")
			  .append(")");
			db.execSQL(sb.toString());
		}
		/**
		 * Uses a 1-based coding with 0 for an unknown or null name, unlike parseObjective and
		 * objectiveName, which use 0-based codes: "install" yields 2 here but 1 there.
		 */
		public static int parseObjectiveCode(String name) {
			return "download".equalsIgnoreCase(name) ? 1
				   : ("install".equalsIgnoreCase(name) ? 2
				   : ("launch".equalsIgnoreCase(name) ? 3
				   : ("register".equalsIgnoreCase(name) ? 4 : 0)));
		}
		/**
		 * Reverses parseObjective: codes 0 to 3 map back to names, and any other code gives an
		 * empty string.
		 */
		public static String objectiveName(int code) {
			String name = "";
			switch(code) {
				case 0:
					name = "download";
					break;
				case 1:
					name = "install";
					break;
				case 2:
					name = "launch";
					break;
				case 3:
					name = "register";
					break;
			}
			return name;
		}
		/**
		 * Returns -1 for an unknown or null event, which lets Offer.fromJson reject the record.
		 */
		public static int parseObjective(String completeEvent) {
			return "download".equalsIgnoreCase(completeEvent) ? 0
				   : ("install".equalsIgnoreCase(completeEvent) ? 1
				   : ("launch".equalsIgnoreCase(completeEvent) ? 2
				   : ("register".equalsIgnoreCase(completeEvent) ? 3 : -1))); 
		}
		/**
		 * Reverses parseType; any code other than 0 or 1 gives an empty string.
		 */
		public static String typeName(int code) {
			String name = "";
			switch(code) {
				case 0:
					name = "app";
					break;
				case 1:
					name = "web";
					break;
			}
			return name;
		}
		public static int parseType(String type) {
			return "app".equalsIgnoreCase(type) ? 0
				   : ("web".equalsIgnoreCase(type) ? 1 : -1);
		}
	}
	
	public static interface RecordColumns extends BaseColumns {}
	public static final class RecordTable implements RecordColumns {
		static final String TABLE = "pr";
		static final String OFFER_ID = "oid";
		
		public static final String[] columns = new String[] {
			_ID,
			OFFER_ID,
		};
		public static final void createTable(SQLiteDatabase db) {
			/*
			create table pr (
							 _id INTEGER primary key autoincrement,
							 oid TEXT
						    );
			*/
			String comma = ",";
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE ").append(TABLE).append(" (")
			  .append(_ID).append(" INTEGER PRIMARY KEY autoincrement")    //pk
			  .append(comma).append(OFFER_ID).append(" TEXT")			   //oid
			  .append(")");
			db.execSQL(sb.toString());
		}
	}
	
	public static interface DownloadColumns extends BaseColumns {}
	/**
	 * Records download ids with a completion value in table dl.
	 */
	public static final class DownloadTable implements DownloadColumns {
		static final String COMPLETE = "c";
		static final String DOWNLOAD_ID = "d";
		
		public static final String[] columns = new String[] {
			_ID,
			DOWNLOAD_ID,
			COMPLETE
		};
		public static final void createTable(SQLiteDatabase db) {
			/*
			create table dl (
							 _id INTEGER primary key autoincrement,
							 d INTEGER,
							 c INTEGER
							 );
			*/
			
			String comma = ",";
			StringBuilder sb = new StringBuilder();
			// Reads TABLE_NAME, which is declared below; because it is a compile-time constant,
			// its position in the class makes no difference.
			sb.append("CREATE TABLE ").append(DownloadTable.TABLE_NAME).append(" (")
			  .append(_ID).append(" INTEGER PRIMARY KEY autoincrement")	   //pk
			  .append(comma).append(DOWNLOAD_ID).append(" INTEGER")		   //download id
			  .append(comma).append(COMPLETE).append(" INTEGER")
			  .append(")");
			db.execSQL(sb.toString());
		}
		static final String TABLE_NAME = "dl";
	}
}
