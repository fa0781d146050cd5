/*
 * Keeps the app's local SQLite store in one SQLiteOpenHelper subclass, which defines ten tables:
 * dolls, roster entries, chat groups, doll groups, chat rooms, chat messages, notices, and
 * audiobook categories, albums and tracks. It creates the latest schema for a new file and moves
 * older files forward through onUpgrade, one schema step after another. Every data method opens
 * the database through getReadableDatabase or getWritableDatabase, runs its SQL, and copies values
 * between rows and the model objects column by column. Rows refer to one another only by stored
 * ids or text values, such as a message's chatroom id or a room's whose and chatgroup values, with
 * no foreign keys, so related rows are added and removed by separate calls. Single-row lookups
 * return the first match or null, list queries return an empty list when nothing matches, and the
 * create methods that check for a duplicate first return -1 when one is found.
 */
package com.solrario.android.sqlite.helpter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrario.android.sqlite.model.AudioBookAlbum;
import com.solrario.android.sqlite.model.AudioBookCategory;
import com.solrario.android.sqlite.model.AudioBookTrack;
import com.solrario.android.sqlite.model.ChatGroup;
import com.solrario.android.sqlite.model.ChatMessage;
import com.solrario.android.sqlite.model.ChatRoom;
import com.solrario.android.sqlite.model.Doll;
import com.solrario.android.sqlite.model.DollGroup;
import com.solrario.android.sqlite.model.Notice;
import com.solrario.android.sqlite.model.Roster;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance is built per Context; SQLiteOpenHelper opens the file named DATABASE_NAME lazily on
 * the first getReadableDatabase or getWritableDatabase call, running onCreate for a new file or
 * onUpgrade when the stored version is lower than DATABASE_VERSION. Every method below goes
 * through one of those two calls, so the first data access of a process may also run the schema
 * work.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String LOG = "com.solrario.android.sqlite.helpter.DatabaseHelper";

	// Database Version
	private static final int DATABASE_VERSION = 5;

	// Schema versions handled in onUpgrade
	private static final int INITIAL_VERSION = 1;
	
	// dollgroup table and doll functions column
	private static final int DOLLGROUP_VERSION = 2;
	
	// audiobook tables and doll model column
	private static final int CATEGORY_AUDIOBOOK_VERSION = 3;
	
	// for notice, add type and visible flag
	private static final int NOTICE_VERSION = 4;
	
	// doll alertflag and cmpversion columns
	private static final int DOLL_ALERTFLAG_VERSION = 5;
	
	// Database Name
	public static final String DATABASE_NAME = "contactsManager";

	// Table Names
	private static final String TABLE_DOLL = "doll";
	/**
	 * Table names are joined straight into the SQL text, so each must stay a plain identifier.
	 * Existing database files keep tables under the names they were created with, so renaming a
	 * constant here also needs a matching step in onUpgrade.
	 */
	private static final String TABLE_ROSTER = "roster";
	/**
	 * The chat room table has a column whose name is the same text, chatgroup; SQL keeps the two
	 * apart because one is a table and the other a column.
	 */
	private static final String TABLE_GROUP = "chatgroup";
	/**
	 * Present only in schemas from version 2 on: onUpgrade creates it when leaving version 1, and
	 * resetDB neither drops nor empties it.
	 */
	private static final String TABLE_DOLLGROUP = "dollgroup";
	private static final String TABLE_CHATROOM = "chatroom";
	/**
	 * The message table and its message column share the name message; SQLite resolves them by
	 * position in each statement.
	 */
	private static final String TABLE_CHATMESSAGE = "message";
	/**
	 * The type and visible columns of this table were added at version 4, so files upgraded from
	 * earlier versions get them through ALTER TABLE with defaults 0 and 1.
	 */
	private static final String TABLE_NOTICE = "notice";
	/**
	 * The three audiobook tables exist from version 3 on; onUpgrade creates all of them when
	 * leaving version 2, and resetDB leaves their rows in place.
	 */
	private static final String TABLE_AUDIOBOOK_CATEGORY = "audiobook_category";
	private static final String TABLE_AUDIOBOOK_ALBUM = "audiobook_album";
	private static final String TABLE_AUDIOBOOK_TRACK = "audiobook_track";

	// Common column names
	private static final String KEY_ID = "id";
	/**
	 * Every table carries this column. The create methods fill it from Utilities.getDateTime() at
	 * insert time, and several queries sort on it, so those orderings depend on that method's
	 * values comparing in time order.
	 */
	private static final String KEY_CREATED_AT = "created_at";

	// Doll table - column names
	private static final String KEY_DOLL_JID = "jid";
	/**
	 * createDoll treats the MAC as the doll's identity: it refuses an insert when a row with the
	 * same value exists, and updateDollByMacAddress and updateDollJidByMacAddress find rows by it.
	 */
	private static final String KEY_DOLL_MAC_ADDRESS = "mac";
	/**
	 * Matched exactly and case-sensitively by getDollsByHardware, since SQLite's default
	 * comparison is byte by byte.
	 */
	private static final String KEY_DOLL_HW_VERSION = "hwver";
	private static final String KEY_DOLL_FW_VERSION = "fwver";
	/**
	 * Added at version 2 with a default of the empty string, so dolls stored under version 1 read
	 * back '' instead of null.
	 */
	private static final String KEY_DOLL_FUNCTIONS = "functions";
	/**
	 * Added at version 3, again defaulting to the empty string for rows that existed before the
	 * upgrade.
	 */
	private static final String KEY_DOLL_MODEL = "model";
	/**
	 * Integer flag written by createDoll, updateDollByJid and updateDollHasNewByJid and read back
	 * with getInt.
	 */
	private static final String KEY_DOLL_HAS_NEW_VERSION = "hasnew";
	/**
	 * Added at version 5 with default 1, so dolls stored before that upgrade start with the flag
	 * set rather than cleared.
	 */
	private static final String KEY_DOLL_HAS_SHOWALERT_FLAG = "alertflag";
	/**
	 * Added at version 5 with an empty-string default; updateDollCMPVersionByJid and both
	 * whole-row updates overwrite it.
	 */
	private static final String KEY_DOLL_CMP_VERSION = "cmpversion";
	private static final String KEY_DOLL_STATUS = "status";
	/**
	 * createDoll stores an empty string here; updateDollUpgradeTimeByJid and
	 * updateDollByMacAddress overwrite it with the current time, and the getters copy it into
	 * setLatestFWUpdate.
	 */
	private static final String KEY_DOLL_UPGRADE_TIME = "latest";

	// roster Table - column names
	private static final String KEY_ROSTER_NAME = "name";
	/**
	 * The same column name, displayname, is reused by the chat group table; each query reaches it
	 * only through its own table.
	 */
	private static final String KEY_ROSTER_DISPLAY_NAME = "displayname";
	private static final String KEY_ROSTER_PHOTO = "photo";
	/**
	 * The queries treat values 1 and 2 as two kinds of entry: getAllToyRostersByOwner and
	 * updateRostersOnlineStatus select type 1, and getAllFriendRostersByOwner selects type 2.
	 */
	private static final String KEY_ROSTER_TYPE = "type";
	/**
	 * Integer written per name by updateRosterOnlineStatus or for every type 1 row at once by
	 * updateRostersOnlineStatus.
	 */
	private static final String KEY_ROSTER_ONLINESTATUS = "onlinestatus";
	/**
	 * Owner of the entry. getMyRosterByName and isOwnersRoster match on name and owner together,
	 * yet createRoster refuses a second row with the same name whatever its owner, so in practice
	 * one name appears once in the table.
	 */
	private static final String KEY_ROSTER_WHOSE = "whose";

	// Group Table - column names
	private static final String KEY_GROUP_NAME = "name";
	/**
	 * Shares its column name with the roster table; updateGroup and updateGroupDisplayName write
	 * it by group name.
	 */
	private static final String KEY_GROUP_DISPLAY_NAME = "displayname";
	private static final String KEY_GROUP_PHOTO = "photo";
	/**
	 * getAllGroupsWithoutDoll selects rows where this is the empty string, so a group meant to
	 * have no doll must store '' rather than null to be found there.
	 */
	private static final String KEY_GROUP_DOLL = "doll";
	/**
	 * Members are kept as one text value; getGroupsUnnamedIncludeMember searches inside it with a
	 * substring LIKE, so this file enforces no separator or format for the list.
	 */
	private static final String KEY_GROUP_MEMBERS = "members";
	/**
	 * Stored as 1 or 0 from a boolean; the getters map it back to true only when the value is
	 * exactly 1.
	 */
	private static final String KEY_GROUP_NAMED = "named";
	
	// doll and roster Group Table - column names
	private static final String KEY_DOLLGROUP_NAME = "name";
	/**
	 * The whole member list of a doll group as one text value, replaced wholesale by
	 * updateDollGroupMembers.
	 */
	private static final String KEY_DOLLGROUP_MEMBERS = "members";
	/**
	 * Declared LONG, which under SQLite's type-name rules gives NUMERIC affinity, so whole numbers
	 * are stored as integers and read back with getLong.
	 */
	private static final String KEY_DOLLGROUP_SYNC_TIME = "time";
	
	// Chatroom Table - column names
	private static final String KEY_CHATROOM_NOTIFY = "notify";
	/**
	 * Identifies who a room belongs to; several room queries match a name against this column or
	 * the chatgroup column interchangeably.
	 */
	private static final String KEY_CHATROOM_WHOSE = "whose";
	/**
	 * Holds a group name, or the literal toy: getChatRoomsByDollGroup returns only rooms with toy
	 * here, while getChatRoomsByWhose and updateChatRoomGroup skip them.
	 */
	private static final String KEY_CHATROOM_GROUP = "chatgroup";

	// message Table - column names
	private static final String KEY_CHATMESSAGE_CHATROOM_ID = "chatroom";
	/**
	 * Sender name; the unread queries exclude rows sent by the owner by comparing against this
	 * column.
	 */
	private static final String KEY_CHATMESSAGE_FROMWHO = "fromwho";
	private static final String KEY_CHATMESSAGE_TOWHO = "towho";
	/**
	 * Stays the empty string until a message gets a sid: getChatMessageWhenSend and
	 * getChatMessageByFilePath only look at rows with sid '', updateChatMessageSidById fills it
	 * in, and most later per-message updates find rows by it.
	 */
	private static final String KEY_CHATMESSAGE_SID = "sid";
	/**
	 * The message text column; getLastChatMessageByRoom reads it together with the room's latest
	 * created_at.
	 */
	private static final String KEY_CHATMESSAGE_MESSAGE = "message";
	private static final String KEY_CHATMESSAGE_SENDMODE = "sendmode";
	private static final String KEY_CHATMESSAGE_NOTIFICATIONMODE = "notificationmode";
	private static final String KEY_CHATMESSAGE_PLAYMODE = "playmode";
	private static final String KEY_CHATMESSAGE_SOUNDEFFECT = "soundeffect";
	/**
	 * The Java name says handled but the column is received, and the model methods are getReceived
	 * and setReceived; the unread queries need it to be 1.
	 */
	private static final String KEY_CHATMESSAGE_HANDLED = "received";
	/**
	 * Integer flag; a message counts as unread only while this is 0 and received is 1.
	 */
	private static final String KEY_CHATMESSAGE_READ = "read";
	/**
	 * Integer flag changed by updateChatMessagePlayed, keyed by sid.
	 */
	private static final String KEY_CHATMESSAGE_PLAYED = "played";
	/**
	 * Declared LONG, so it has NUMERIC affinity; the single-row getters read it with getLong.
	 */
	private static final String KEY_CHATMESSAGE_FILESIZE = "filesize";
	/**
	 * Counterpart of filesize, changed alone by updateChatMessageHandledSize or together with
	 * filesize by updateChatMessageHandledSizeAndFileSize.
	 */
	private static final String KEY_CHATMESSAGE_HANDLEDSIZE = "handledsize";
	/**
	 * Exact-matched by getChatMessageWhenSend but substring-matched by getChatMessageByFilePath.
	 */
	private static final String KEY_CHATMESSAGE_FILEPATH = "filepath";
	private static final String KEY_CHATMESSAGE_URL = "url";
	
	// Notice Table - column names
	private static final String KEY_NOTICE_TITLE = "title";
	/**
	 * Type values used by the queries: 1 by the invitation methods, 2 by
	 * deleteAllMadeFriendNotices, 3 by the announcement methods and 4 by getMessageNoticesByTitle.
	 */
	private static final String KEY_NOTICE_TYPE = "type";
	/**
	 * For type 1 notices this holds the roster name that getInvitationNoticeByIntent and
	 * deleteInvitationNotice match.
	 */
	private static final String KEY_NOTICE_INTENT = "intent";
	/**
	 * Stored as 1 or 0 from a boolean; reads treat any value above 0 as visible.
	 */
	private static final String KEY_NOTICE_VISIBLE = "visible";
	
	// AudioBook Category Table - column names
	private static final String KEY_AUDIOBOOK_CATEGORY_MODEL = "model";
	/**
	 * Categories are always listed per model, so the same category key may appear once for each
	 * model.
	 */
	private static final String KEY_AUDIOBOOK_CATEGORY_CATEGORY_ID = "category";
	/**
	 * Text key of a category, matched together with the model by getAudioBookCategory.
	 */
	private static final String KEY_AUDIOBOOK_CATEGORY_NAME = "name";
	private static final String KEY_AUDIOBOOK_CATEGORY_PHOTO = "photo";
	/**
	 * Written only as 1 or 0 by createAudioBookCategory, so the builtin and cloud listings
	 * together cover every category of a model.
	 */
	private static final String KEY_AUDIOBOOK_CATEGORY_BUILTIN = "builtin";
	
	// AudioBook Album Table - column names
	private static final String KEY_AUDIOBOOK_ALBUM_CATEGORY_ID = "category";
	/**
	 * Text key of the album; tracks refer to albums through a text album value as well.
	 */
	private static final String KEY_AUDIOBOOK_ALBUM_ALBUM_ID = "album";
	private static final String KEY_AUDIOBOOK_ALBUM_NAME = "name";
	private static final String KEY_AUDIOBOOK_ALBUM_PHOTO = "photo";
	/**
	 * Free text copied as-is to and from the album model.
	 */
	private static final String KEY_AUDIOBOOK_ALBUM_NOTE = "note";
	
	// AudioBook Track Table - column names
	private static final String KEY_AUDIOBOOK_TRACK_ALBUM_ID = "ablum";
	/**
	 * Text key of a track within its album, stored without any uniqueness check.
	 */
	private static final String KEY_AUDIOBOOK_TRACK_TRACK_ID = "track";
	private static final String KEY_AUDIOBOOK_TRACK_NAME = "name";
	private static final String KEY_AUDIOBOOK_TRACK_URL = "url";
	private static final String KEY_AUDIOBOOK_TRACK_AUDITION = "audition";
	/**
	 * Integer column read back with getInt.
	 */
	private static final String KEY_AUDIOBOOK_TRACK_LENGTH = "length";
	
	// Table Create Statements
	// Doll jid table create statement
	private static final String CREATE_TABLE_DOLL = "CREATE TABLE "
			+ TABLE_DOLL + "(" + KEY_ID + " INTEGER PRIMARY KEY," 
			+ KEY_DOLL_JID + " TEXT," 
			+ KEY_DOLL_MAC_ADDRESS + " TEXT," 
			+ KEY_DOLL_HW_VERSION + " TEXT,"
			+ KEY_DOLL_FW_VERSION + " TEXT," 
			+ KEY_DOLL_STATUS + " TEXT,"
			+ KEY_DOLL_FUNCTIONS + " TEXT,"
			+ KEY_DOLL_MODEL + " TEXT,"
			+ KEY_DOLL_HAS_NEW_VERSION + " INTEGER,"
			+ KEY_DOLL_HAS_SHOWALERT_FLAG + " INTEGER,"
			+ KEY_DOLL_CMP_VERSION + " TEXT,"
			+ KEY_DOLL_UPGRADE_TIME + " DATETIME," 
			+ KEY_CREATED_AT + " DATETIME" + ")";

	// roster table create statement
	private static final String CREATE_TABLE_ROSTER = "CREATE TABLE "
			+ TABLE_ROSTER + "(" + KEY_ID + " INTEGER PRIMARY KEY," 
			+ KEY_ROSTER_NAME + " TEXT," 
			+ KEY_ROSTER_DISPLAY_NAME + " TEXT," 
			+ KEY_ROSTER_PHOTO + " TEXT," 
			+ KEY_ROSTER_TYPE + " INTEGER," 
			+ KEY_ROSTER_ONLINESTATUS + " INTEGER,"
			+ KEY_ROSTER_WHOSE + " TEXT,"
			+ KEY_CREATED_AT + " DATETIME" + ")";

	// group table create statement
	private static final String CREATE_TABLE_GROUP = "CREATE TABLE "
			+ TABLE_GROUP + "(" + KEY_ID + " INTEGER PRIMARY KEY," 
			+ KEY_GROUP_NAME + " TEXT," 
			+ KEY_GROUP_DISPLAY_NAME + " TEXT,"
			+ KEY_GROUP_PHOTO + " TEXT,"
			+ KEY_GROUP_MEMBERS + " TEXT," 
			+ KEY_GROUP_DOLL + " TEXT," 
			+ KEY_GROUP_NAMED + " INTEGER," 
			+ KEY_CREATED_AT
			+ " DATETIME" + ")";
	
	// doll group table create statement
	private static final String CREATE_TABLE_DOLLGROUP = "CREATE TABLE "
			+ TABLE_DOLLGROUP + "(" + KEY_ID + " INTEGER PRIMARY KEY," 
			+ KEY_DOLLGROUP_NAME + " TEXT," 
			+ KEY_DOLLGROUP_MEMBERS + " TEXT,"
			+ KEY_DOLLGROUP_SYNC_TIME + " LONG,"
			+ KEY_CREATED_AT
			+ " DATETIME" + ")";

	// chatroom table create statement
	private static final String CREATE_TABLE_CHATROOM = "CREATE TABLE "
			+ TABLE_CHATROOM + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_CHATROOM_NOTIFY + " INTEGER,"
			+ KEY_CHATROOM_WHOSE + " TEXT,"
			+ KEY_CHATROOM_GROUP + " TEXT," 
			+ KEY_CREATED_AT + " DATETIME" + ")";
	
	// message table create statement
	private static final String CREATE_TABLE_CHATMESSAGE = "CREATE TABLE "
			+ TABLE_CHATMESSAGE + "(" 
			+ KEY_ID + " INTEGER PRIMARY KEY," 
			+ KEY_CHATMESSAGE_CHATROOM_ID + " INTEGER," 
			+ KEY_CHATMESSAGE_FROMWHO + " TEXT," 
			+ KEY_CHATMESSAGE_TOWHO + " TEXT," 
			+ KEY_CHATMESSAGE_SID + " TEXT," 
			+ KEY_CHATMESSAGE_MESSAGE + " TEXT,"
			+ KEY_CHATMESSAGE_SENDMODE + " INTEGER,"
			+ KEY_CHATMESSAGE_NOTIFICATIONMODE + " INTEGER," 
			+ KEY_CHATMESSAGE_PLAYMODE + " INTEGER," 
			+ KEY_CHATMESSAGE_SOUNDEFFECT + " INTEGER," 
			+ KEY_CHATMESSAGE_HANDLED + " INTEGER," 
			+ KEY_CHATMESSAGE_READ + " INTEGER," 
			+ KEY_CHATMESSAGE_PLAYED + " INTEGER," 
			+ KEY_CHATMESSAGE_FILESIZE + " LONG," 
			+ KEY_CHATMESSAGE_HANDLEDSIZE + " LONG," 
			+ KEY_CHATMESSAGE_FILEPATH + " TEXT," 
			+ KEY_CHATMESSAGE_URL + " TEXT," 
			+ KEY_CREATED_AT + " DATETIME" + ")";
	
	// notice table create statement
	private static final String CREATE_TABLE_NOTICE = "CREATE TABLE "
			+ TABLE_NOTICE + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_NOTICE_TITLE + " TEXT,"
			+ KEY_NOTICE_TYPE + " INTEGER,"
			+ KEY_NOTICE_INTENT + " TEXT,"
			+ KEY_NOTICE_VISIBLE + " INTEGER,"
			+ KEY_CREATED_AT + " DATETIME" + ")";
	
	// Category table create statement
	private static final String CREATE_TABLE_AUDIOBOOK_CATEGORY = "CREATE TABLE "
			+ TABLE_AUDIOBOOK_CATEGORY + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_AUDIOBOOK_CATEGORY_MODEL + " TEXT,"
			+ KEY_AUDIOBOOK_CATEGORY_CATEGORY_ID + " TEXT,"
			+ KEY_AUDIOBOOK_CATEGORY_NAME + " TEXT,"
			+ KEY_AUDIOBOOK_CATEGORY_PHOTO + " TEXT,"
			+ KEY_AUDIOBOOK_CATEGORY_BUILTIN + " INTEGER,"
			+ KEY_CREATED_AT + " DATETIME" + ")";
	
	// Album table create statement
	private static final String CREATE_TABLE_AUDIOBOOK_ALBUM = "CREATE TABLE "
			+ TABLE_AUDIOBOOK_ALBUM + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_AUDIOBOOK_ALBUM_CATEGORY_ID + " TEXT,"
			+ KEY_AUDIOBOOK_ALBUM_ALBUM_ID + " TEXT,"
			+ KEY_AUDIOBOOK_ALBUM_NAME + " TEXT,"
			+ KEY_AUDIOBOOK_ALBUM_PHOTO + " TEXT,"
			+ KEY_AUDIOBOOK_ALBUM_NOTE + " TEXT,"
			+ KEY_CREATED_AT + " DATETIME" + ")";
	
	// Track table create statement
	private static final String CREATE_TABLE_AUDIOBOOK_TRACK = "CREATE TABLE "
			+ TABLE_AUDIOBOOK_TRACK + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_AUDIOBOOK_TRACK_ALBUM_ID + " TEXT,"
			+ KEY_AUDIOBOOK_TRACK_TRACK_ID + " TEXT,"
			+ KEY_AUDIOBOOK_TRACK_NAME + " TEXT,"
			+ KEY_AUDIOBOOK_TRACK_URL + " TEXT,"
			+ KEY_AUDIOBOOK_TRACK_AUDITION + " TEXT,"
			+ KEY_AUDIOBOOK_TRACK_LENGTH + " INTEGER,"
			+ KEY_CREATED_AT + " DATETIME" + ")";

	/**
	 * A null cursor factory gives the default cursors; DATABASE_VERSION here is what the file's
	 * stored version is compared against on first open.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// doubles single quotes so a value stays inside its SQL string literal
	private static String escape(String value) {
		// String.valueOf turns a null argument into the four-letter text null, so a null key
		// matches rows holding that word, never SQL NULL. Only quotes change: O'Neil becomes
		// O''Neil, while % and _ pass through and still act as wildcards inside the LIKE queries.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Runs only for a brand-new database file and builds the newest schema in one go, so every
	 * column that onUpgrade adds must also appear in the matching CREATE statement or new installs
	 * and upgraded files would differ.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// creating required tables
		db.execSQL(CREATE_TABLE_DOLL);
		db.execSQL(CREATE_TABLE_ROSTER);
		db.execSQL(CREATE_TABLE_GROUP);
		db.execSQL(CREATE_TABLE_DOLLGROUP);
		db.execSQL(CREATE_TABLE_CHATROOM);
		db.execSQL(CREATE_TABLE_CHATMESSAGE);
		db.execSQL(CREATE_TABLE_NOTICE);
		// The audiobook tables are created here as well, so a fresh install never runs the version
		// 3 upgrade step.
		db.execSQL(CREATE_TABLE_AUDIOBOOK_CATEGORY);
		db.execSQL(CREATE_TABLE_AUDIOBOOK_ALBUM);
		db.execSQL(CREATE_TABLE_AUDIOBOOK_TRACK);
	}

	/**
	 * The cases have no break on purpose: the switch enters at the stored version and falls
	 * through every later case, so each step runs once and in order. For a file at version 2 it
	 * creates the audiobook tables, adds the doll model column, adds the notice type and visible
	 * columns, then the alert flag and cmp version columns, and stops at the break under version
	 * 5.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// newVersion is not read; a stored version outside 1 to 5 matches no case, so nothing runs
		// for it.
		switch (oldVersion) {
		case INITIAL_VERSION :
			// Version 1 files lack the doll group table and the functions column; the ALTER that
			// follows gives existing doll rows an empty string for it.
			db.execSQL(CREATE_TABLE_DOLLGROUP);
			
			db.execSQL("ALTER TABLE " + TABLE_DOLL + " ADD COLUMN "
					+ KEY_DOLL_FUNCTIONS + " TEXT DEFAULT ''");
		case DOLLGROUP_VERSION :
			// Steps for leaving version 2: the three audiobook tables, then the doll model column
			// with an empty default.
			db.execSQL(CREATE_TABLE_AUDIOBOOK_CATEGORY);
			db.execSQL(CREATE_TABLE_AUDIOBOOK_ALBUM);
			db.execSQL(CREATE_TABLE_AUDIOBOOK_TRACK);
			
			db.execSQL("ALTER TABLE " + TABLE_DOLL + " ADD COLUMN "
					+ KEY_DOLL_MODEL + " TEXT DEFAULT ''");
		case CATEGORY_AUDIOBOOK_VERSION :
			// Existing notices become type 0 and visible, so getAllVisibleNotices still lists them
			// after the upgrade and none of the typed notice queries pick them up.
			db.execSQL("ALTER TABLE " + TABLE_NOTICE + " ADD COLUMN " + KEY_NOTICE_TYPE + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + TABLE_NOTICE + " ADD COLUMN " + KEY_NOTICE_VISIBLE + " INTEGER DEFAULT 1");
		case NOTICE_VERSION :
			// ALERTFLAG
			db.execSQL("ALTER TABLE " + TABLE_DOLL + " ADD COLUMN " + KEY_DOLL_HAS_SHOWALERT_FLAG + " INTEGER DEFAULT 1");
			// The two version 5 columns are added one ALTER at a time because SQLite's ALTER TABLE
			// adds a single column per statement.
			db.execSQL("ALTER TABLE " + TABLE_DOLL + " ADD COLUMN " + KEY_DOLL_CMP_VERSION + " TEXT DEFAULT ''");
		// A step for a later schema version belongs here before the break, together with a raised
		// DATABASE_VERSION and the same column in the CREATE statement.
		case DOLL_ALERTFLAG_VERSION :
			// nothing
			break;
		}
	}

	/**
	 * Drops and recreates six of the ten tables, emptying dolls, roster, chat groups, chat rooms,
	 * messages and notices; the doll group and the three audiobook tables keep their rows. All
	 * drops run before the creates, and IF EXISTS lets a missing table pass without error.
	 */
	public void resetDB() {
		// drop tables
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOLL);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROSTER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATROOM);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATMESSAGE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTICE);
		// recreate the dropped tables empty
		db.execSQL(CREATE_TABLE_DOLL);
		db.execSQL(CREATE_TABLE_ROSTER);
		db.execSQL(CREATE_TABLE_GROUP);
		db.execSQL(CREATE_TABLE_CHATROOM);
		db.execSQL(CREATE_TABLE_CHATMESSAGE);
		db.execSQL(CREATE_TABLE_NOTICE);
	}

	/*
	 * Creating a Doll
	 */
	public long createDoll(Doll doll) {
		// Opening the writable database first also runs onCreate or onUpgrade if needed before the
		// duplicate lookup reads the doll table.
		SQLiteDatabase db = this.getWritableDatabase();

		// make sure no same doll exists in db
		if (null != getDollByMacAddress(doll.getMacAddress()))
			return -1;
		
		// A doll whose MAC is already stored returns -1 before this point; db.insert also returns
		// -1 on failure, so a -1 result means no row was added either way.
		ContentValues values = new ContentValues();
		values.put(KEY_DOLL_JID, doll.getJid());
		values.put(KEY_DOLL_MAC_ADDRESS, doll.getMacAddress());
		values.put(KEY_DOLL_HW_VERSION, doll.getHardwareVersion());
		values.put(KEY_DOLL_FW_VERSION, doll.getFirmwareVersion());
		values.put(KEY_DOLL_STATUS, doll.getStatus());
		values.put(KEY_DOLL_FUNCTIONS, doll.getFunctions());
		values.put(KEY_DOLL_MODEL, doll.getModel());
		values.put(KEY_DOLL_HAS_NEW_VERSION, doll.getHasNewVersion());
		values.put(KEY_DOLL_HAS_SHOWALERT_FLAG, doll.getAlertFlag());
		values.put(KEY_DOLL_CMP_VERSION, doll.getCMPVersion());
		// A new doll has no recorded upgrade time yet, so the column gets an empty string rather
		// than null.
		values.put(KEY_DOLL_UPGRADE_TIME, "");
		// Creation time comes from Utilities.getDateTime and is never changed by the doll update
		// methods.
		values.put(KEY_CREATED_AT, Utilities.getDateTime());

		// insert row
		long doll_id = db.insert(TABLE_DOLL, null, values);

		// The id is the row id SQLite assigned, because an INTEGER PRIMARY KEY column is an alias
		// for the rowid.
		return doll_id;
	}

	/**
	 * Rewrites every field except jid, latest and created_at for all rows with the doll's jid;
	 * text values go through escape and the two flags are written as bare integers. A jid with no
	 * row changes nothing and raises no error.
	 */
	public void updateDollByJid(Doll doll) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		String updateQuery = "UPDATE " + TABLE_DOLL + " SET "
				+ KEY_DOLL_MAC_ADDRESS + " = '" + escape(doll.getMacAddress()) + "', "
				+ KEY_DOLL_HW_VERSION + " = '" + escape(doll.getHardwareVersion()) + "', "
				+ KEY_DOLL_FW_VERSION + " = '" + escape(doll.getFirmwareVersion()) + "', "
				+ KEY_DOLL_STATUS + " = '" + escape(doll.getStatus()) + "', "
				+ KEY_DOLL_FUNCTIONS + " = '" + escape(doll.getFunctions()) + "', "
				+ KEY_DOLL_MODEL + " = '" + escape(doll.getModel()) + "', "
				+ KEY_DOLL_HAS_SHOWALERT_FLAG + " = " + doll.getAlertFlag() + ", "
				+ KEY_DOLL_CMP_VERSION + " = '" + escape(doll.getCMPVersion()) + "', "
				+ KEY_DOLL_HAS_NEW_VERSION + " = " + doll.getHasNewVersion()
				+ " WHERE " + KEY_DOLL_JID + " = '" + escape(doll.getJid()) + "'";
		db.execSQL(updateQuery);
	}
	
	/**
	 * Changes only the hardware version of rows with this jid; the remaining single-field jid
	 * updates below follow the same pattern for one column each.
	 */
	public void updateDollHwVersion(String jid, String hw_version) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		String updateQuery = "UPDATE " + TABLE_DOLL + " SET "
				+ KEY_DOLL_HW_VERSION + " = '" + escape(hw_version) + "'"
				+ " WHERE " + KEY_DOLL_JID + " = '" + escape(jid) + "'";
		db.execSQL(updateQuery);
	}
	
	public void updateDollFwVersion(String jid, String fw_version) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		String updateQuery = "UPDATE " + TABLE_DOLL + " SET "
				+ KEY_DOLL_FW_VERSION + " = '" + escape(fw_version) + "'"
				+ " WHERE " + KEY_DOLL_JID + " = '" + escape(jid) + "'";
		db.execSQL(updateQuery);
	}
	
	/**
	 * Stamps the current time from Utilities.getDateTime into latest, the same column createDoll
	 * leaves empty.
	 */
	public void updateDollUpgradeTimeByJid(String jid) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		String updateQuery = "UPDATE " + TABLE_DOLL + " SET "
				+ KEY_DOLL_UPGRADE_TIME + " = '" + Utilities.getDateTime() + "'"
				+ " WHERE " + KEY_DOLL_JID + " = '" + escape(jid) + "'";
		db.execSQL(updateQuery);
	}
	
	public void updateDollStatusByJid(String jid, String status) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		String updateQuery = "UPDATE " + TABLE_DOLL + " SET "
				+ KEY_DOLL_STATUS + " = '" + escape(status) + "'"
				+ " WHERE " + KEY_DOLL_JID + " = '" + escape(jid) + "'";
		db.execSQL(updateQuery);
	}
	
	/**
	 * hasNew is written as a bare integer, so any int, not only 0 or 1, is stored as given.
	 */
	public void updateDollHasNewByJid(String jid, int hasNew) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		String updateQuery = "UPDATE " + TABLE_DOLL + " SET "
				+ KEY_DOLL_HAS_NEW_VERSION + " = " + hasNew
				+ " WHERE " + KEY_DOLL_JID + " = '" + escape(jid) + "'";
		db.execSQL(updateQuery);
	}
	
	/**
	 * Stores the alert flag as a bare integer for every row with this jid.
	 */
	public void updateDollAlertFlagByJid(String jid, int alertFlag) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		String updateQuery = "UPDATE " + TABLE_DOLL + " SET "
				+ KEY_DOLL_HAS_SHOWALERT_FLAG + " = " + alertFlag
				+ " WHERE " + KEY_DOLL_JID + " = '" + escape(jid) + "'";
		db.execSQL(updateQuery);
	}
	
	public void updateDollCMPVersionByJid(String jid, String cmpVersion) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		String updateQuery = "UPDATE " + TABLE_DOLL + " SET "
				+ KEY_DOLL_CMP_VERSION + " = '" + escape(cmpVersion) + "'"
				+ " WHERE " + KEY_DOLL_JID + " = '" + escape(jid) + "'";
		db.execSQL(updateQuery);
	}
	
	/**
	 * Finds rows by MAC and overwrites every other field, jid included, and also stamps latest
	 * with the current time, which updateDollByJid leaves alone. The has-new flag is written as a
	 * quoted literal, and the column's INTEGER affinity stores text such as '1' as the number 1.
	 */
	public void updateDollByMacAddress(Doll doll) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		String updateQuery = "UPDATE " + TABLE_DOLL + " SET "
				+ KEY_DOLL_JID + " = '" + escape(doll.getJid()) + "', "
				+ KEY_DOLL_HW_VERSION + " = '" + escape(doll.getHardwareVersion()) + "', "
				+ KEY_DOLL_FW_VERSION + " = '" + escape(doll.getFirmwareVersion()) + "', "
				+ KEY_DOLL_STATUS + " = '" + escape(doll.getStatus()) + "', "
				+ KEY_DOLL_FUNCTIONS + " = '" + escape(doll.getFunctions()) + "', "
				+ KEY_DOLL_MODEL + " = '" + escape(doll.getModel()) + "', "
				+ KEY_DOLL_HAS_NEW_VERSION + " = '" + doll.getHasNewVersion() + "', "
				+ KEY_DOLL_HAS_SHOWALERT_FLAG + " = " + doll.getAlertFlag() + ", "
				+ KEY_DOLL_CMP_VERSION + " = '" + escape(doll.getCMPVersion()) + "', "
				+ KEY_DOLL_UPGRADE_TIME + " = '" + Utilities.getDateTime() + "'"
				+ " WHERE " + KEY_DOLL_MAC_ADDRESS + " = '" + escape(doll.getMacAddress()) + "'";
		db.execSQL(updateQuery);
	}

	/**
	 * Moves a known MAC to a new jid; rows with other MACs are untouched even if they already
	 * carry the same jid.
	 */
	public void updateDollJidByMacAddress(String macAddress, String jid) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		String updateQuery = "UPDATE " + TABLE_DOLL + " SET "
				+ KEY_DOLL_JID + " = '" + escape(jid) + "'" +
				" WHERE " + KEY_DOLL_MAC_ADDRESS + " = '" + escape(macAddress) + "'";
		db.execSQL(updateQuery);
	}
	
	/*
	 * get doll by jid or mac_address
	 */
	public Doll getDollByJid(String jid) {
		// The doll getters below build the same Doll from all thirteen columns; only their WHERE
		// clause differs.
		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = "SELECT  * FROM " + TABLE_DOLL
				+ " WHERE " + KEY_DOLL_JID + " = '" + escape(jid) + "'";

		Cursor c = db.rawQuery(selectQuery, null);

		Doll doll = null;
		// Only the first matching row is read; if several rows share a jid, the one SQLite returns
		// first wins, and no match leaves doll null.
		if (c != null)
			if (c.moveToFirst()) {
				doll = new Doll();
				doll.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				doll.setJid((c.getString(c.getColumnIndex(KEY_DOLL_JID))));
				doll.setMacAddress(c.getString(c.getColumnIndex(KEY_DOLL_MAC_ADDRESS)));
				doll.setHardwareVersion(c.getString(c.getColumnIndex(KEY_DOLL_HW_VERSION)));
				doll.setFirmwareVersion(c.getString(c.getColumnIndex(KEY_DOLL_FW_VERSION)));
				doll.setStatus(c.getString(c.getColumnIndex(KEY_DOLL_STATUS)));
				doll.setFunctions(c.getString(c.getColumnIndex(KEY_DOLL_FUNCTIONS)));
				doll.setModel(c.getString(c.getColumnIndex(KEY_DOLL_MODEL)));
				doll.setAlertFlag(c.getInt(c.getColumnIndex(KEY_DOLL_HAS_SHOWALERT_FLAG)));
				doll.setHasNewVersion(c.getInt(c.getColumnIndex(KEY_DOLL_HAS_NEW_VERSION)));
				doll.setCMPVersion(c.getString(c.getColumnIndex(KEY_DOLL_CMP_VERSION)));
				doll.setLatestFWUpdate(c.getString(c.getColumnIndex(KEY_DOLL_UPGRADE_TIME)));
				doll.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
			}

		c.close();
		return doll;
	}
	
	/**
	 * createDoll relies on this lookup returning a doll for any stored MAC to refuse duplicates.
	 */
	public Doll getDollByMacAddress(String macAddress) {
		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = "SELECT  * FROM " + TABLE_DOLL
				+ " WHERE " + KEY_DOLL_MAC_ADDRESS + " = '" + escape(macAddress) + "'";

		Cursor c = db.rawQuery(selectQuery, null);

		Doll doll = null;
		if (c != null)
			if (c.moveToFirst()) {
				doll = new Doll();
				doll.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				doll.setJid(c.getString(c.getColumnIndex(KEY_DOLL_JID)));
				doll.setMacAddress(c.getString(c.getColumnIndex(KEY_DOLL_MAC_ADDRESS)));
				doll.setHardwareVersion(c.getString(c.getColumnIndex(KEY_DOLL_HW_VERSION)));
				doll.setFirmwareVersion(c.getString(c.getColumnIndex(KEY_DOLL_FW_VERSION)));
				doll.setStatus(c.getString(c.getColumnIndex(KEY_DOLL_STATUS)));
				doll.setFunctions(c.getString(c.getColumnIndex(KEY_DOLL_FUNCTIONS)));
				doll.setModel(c.getString(c.getColumnIndex(KEY_DOLL_MODEL)));
				doll.setAlertFlag(c.getInt(c.getColumnIndex(KEY_DOLL_HAS_SHOWALERT_FLAG)));
				doll.setHasNewVersion(c.getInt(c.getColumnIndex(KEY_DOLL_HAS_NEW_VERSION)));
				doll.setCMPVersion(c.getString(c.getColumnIndex(KEY_DOLL_CMP_VERSION)));
				doll.setLatestFWUpdate(c.getString(c.getColumnIndex(KEY_DOLL_UPGRADE_TIME)));
				doll.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
			}

		c.close();
		return doll;
	}

	/*
	 * getting dolls by hardware version
	 */
	public List<Doll> getDollsByHardware(String hardware) {
		// Exact, case-sensitive match on the hardware version text; an empty list comes back when
		// nothing matches.
		List<Doll> dolls = new ArrayList<Doll>();
		String selectQuery = "SELECT * FROM " + TABLE_DOLL +
				" WHERE " + KEY_DOLL_HW_VERSION + " = '" + escape(hardware) + "'";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			// moveToFirst already placed the cursor on row one, so the do-while reads it before
			// advancing and stops when moveToNext finds no further row.
			do {
				Doll doll = new Doll();
				doll.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				doll.setJid(c.getString(c.getColumnIndex(KEY_DOLL_JID)));
				doll.setMacAddress(c.getString(c.getColumnIndex(KEY_DOLL_MAC_ADDRESS)));
				doll.setHardwareVersion(c.getString(c.getColumnIndex(KEY_DOLL_HW_VERSION)));
				doll.setFirmwareVersion(c.getString(c.getColumnIndex(KEY_DOLL_FW_VERSION)));
				doll.setAlertFlag(c.getInt(c.getColumnIndex(KEY_DOLL_HAS_SHOWALERT_FLAG)));
				doll.setCMPVersion(c.getString(c.getColumnIndex(KEY_DOLL_CMP_VERSION)));
				doll.setHasNewVersion(c.getInt(c.getColumnIndex(KEY_DOLL_HAS_NEW_VERSION)));
				doll.setStatus(c.getString(c.getColumnIndex(KEY_DOLL_STATUS)));
				doll.setFunctions(c.getString(c.getColumnIndex(KEY_DOLL_FUNCTIONS)));
				doll.setModel(c.getString(c.getColumnIndex(KEY_DOLL_MODEL)));
				doll.setLatestFWUpdate(c.getString(c.getColumnIndex(KEY_DOLL_UPGRADE_TIME)));
				doll.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));

				// adding to dolls list
				dolls.add(doll);
			} while (c.moveToNext());
		}

		c.close();
		return dolls;
	}
	
	/*
	 * getting all dolls
	 */
	public List<Doll> getAllDolls() {
		List<Doll> dolls = new ArrayList<Doll>();
		// No ORDER BY, so the list follows whatever order SQLite returns the rows in.
		String selectQuery = "SELECT * FROM " + TABLE_DOLL;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				Doll doll = new Doll();
				doll.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				doll.setJid(c.getString(c.getColumnIndex(KEY_DOLL_JID)));
				doll.setMacAddress(c.getString(c.getColumnIndex(KEY_DOLL_MAC_ADDRESS)));
				doll.setHardwareVersion(c.getString(c.getColumnIndex(KEY_DOLL_HW_VERSION)));
				doll.setFirmwareVersion(c.getString(c.getColumnIndex(KEY_DOLL_FW_VERSION)));
				doll.setHasNewVersion(c.getInt(c.getColumnIndex(KEY_DOLL_HAS_NEW_VERSION)));
				doll.setAlertFlag(c.getInt(c.getColumnIndex(KEY_DOLL_HAS_SHOWALERT_FLAG)));
				doll.setCMPVersion(c.getString(c.getColumnIndex(KEY_DOLL_CMP_VERSION)));
				doll.setStatus(c.getString(c.getColumnIndex(KEY_DOLL_STATUS)));
				doll.setFunctions(c.getString(c.getColumnIndex(KEY_DOLL_FUNCTIONS)));
				doll.setModel(c.getString(c.getColumnIndex(KEY_DOLL_MODEL)));
				doll.setLatestFWUpdate(c.getString(c.getColumnIndex(KEY_DOLL_UPGRADE_TIME)));
				doll.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));

				// adding to dolls list
				dolls.add(doll);
			} while (c.moveToNext());
		}

		c.close();
		return dolls;
	}

	/*
	 * Deleting a doll
	 */
	public void deleteDollByJid(String jid) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Uses a bound argument instead of escape; only the doll row goes, and groups, doll groups
		// and chat rooms tied to it are left in their tables.
		db.delete(TABLE_DOLL, KEY_DOLL_JID + " = ?",
				new String[] { jid });
	}


	/*
	 * Creating a roster
	 */
	public long createRoster(Roster roster) {
		// The writable database is opened before the duplicate check, so the lookup sees the
		// upgraded schema.
		SQLiteDatabase db = this.getWritableDatabase();

		// make sure no same roster exists in db
		if (null != getRosterByName(roster.getName()))
			return -1;
		
		// The duplicate check above is by name alone, across all owners, so a second roster entry
		// with the same name but a different whose is refused with -1.
		ContentValues values = new ContentValues();
		// inserting row
		values.put(KEY_ROSTER_NAME, roster.getName());
		values.put(KEY_ROSTER_DISPLAY_NAME, roster.getDisplayName());
		values.put(KEY_ROSTER_PHOTO, roster.getPhotoPath());
		values.put(KEY_ROSTER_TYPE, roster.getType());
		values.put(KEY_ROSTER_ONLINESTATUS, roster.getOnlineStatus());
		values.put(KEY_ROSTER_WHOSE, roster.getWhose());
		values.put(KEY_CREATED_AT, Utilities.getDateTime());

		long roster_id = db.insert(TABLE_ROSTER, null, values);

		return roster_id;
	}

	/*
	 * get roster by id
	 */
	public Roster getRoster(int roster_id) {
		SQLiteDatabase db = this.getReadableDatabase();

		// The id is an int joined in as a bare number, so no quoting or escaping is needed here.
		String selectQuery = "SELECT  * FROM " + TABLE_ROSTER + " WHERE "
				+ KEY_ID + " = " + roster_id;

		Cursor c = db.rawQuery(selectQuery, null);

		Roster roster = null;
		// Only the first row is read; a missing id returns null.
		if (c != null) {
			if (c.moveToFirst()) {
				roster = new Roster();
				roster.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				roster.setName((c.getString(c.getColumnIndex(KEY_ROSTER_NAME))));
				roster.setDisplayName((c.getString(c
						.getColumnIndex(KEY_ROSTER_DISPLAY_NAME))));
				roster.setPhotoPath(c.getString(c
						.getColumnIndex(KEY_ROSTER_PHOTO)));
				roster.setType(c.getInt(c.getColumnIndex(KEY_ROSTER_TYPE)));
				roster.setOnlineStatus(c.getInt(c
						.getColumnIndex(KEY_ROSTER_ONLINESTATUS)));
				roster.setWhose((c.getString(c.getColumnIndex(KEY_ROSTER_WHOSE))));
				roster.setCreatedAt(c.getString(c
						.getColumnIndex(KEY_CREATED_AT)));
			}
		}

		c.close();
		return roster;
	}

	/*
	 * get roster by name
	 */
	public Roster getRosterByName(String name) {
		SQLiteDatabase db = this.getReadableDatabase();

		// Returns the first row with this name regardless of owner; createRoster uses it as its
		// duplicate test.
		String selectQuery = "SELECT  * FROM " + TABLE_ROSTER + " WHERE "
				+ KEY_ROSTER_NAME + " = '" + escape(name) + "'";

		Cursor c = db.rawQuery(selectQuery, null);

		Roster roster = null;
		if (c != null) {
			if (c.moveToFirst()) {
				roster = new Roster();
				roster.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				roster.setName(c.getString(c.getColumnIndex(KEY_ROSTER_NAME)));
				roster.setDisplayName((c.getString(c
						.getColumnIndex(KEY_ROSTER_DISPLAY_NAME))));
				roster.setPhotoPath(c.getString(c
						.getColumnIndex(KEY_ROSTER_PHOTO)));
				roster.setType(c.getInt(c.getColumnIndex(KEY_ROSTER_TYPE)));
				roster.setOnlineStatus(c.getInt(c
						.getColumnIndex(KEY_ROSTER_ONLINESTATUS)));
				roster.setWhose(c.getString(c.getColumnIndex(KEY_ROSTER_WHOSE)));
				roster.setCreatedAt(c.getString(c
						.getColumnIndex(KEY_CREATED_AT)));
			}
		}

		c.close();
		return roster;
	}

	/*
	 * get roster by name and owner
	 */
	public Roster getMyRosterByName(String whose, String name) {
		SQLiteDatabase db = this.getReadableDatabase();

		// Both name and owner must match, so an entry stored under another owner returns null here
		// even though getRosterByName would find it.
		String selectQuery = "SELECT  * FROM " + TABLE_ROSTER + " WHERE "
				+ KEY_ROSTER_NAME + " = '" + escape(name) + "' AND " + KEY_ROSTER_WHOSE
				+ " = '" + escape(whose) + "'";

		Cursor c = db.rawQuery(selectQuery, null);

		Roster roster = null;
		if (c != null) {
			if (c.moveToFirst()) {
				roster = new Roster();
				roster.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				roster.setName(c.getString(c.getColumnIndex(KEY_ROSTER_NAME)));
				roster.setDisplayName((c.getString(c
						.getColumnIndex(KEY_ROSTER_DISPLAY_NAME))));
				roster.setPhotoPath(c.getString(c
						.getColumnIndex(KEY_ROSTER_PHOTO)));
				roster.setType(c.getInt(c.getColumnIndex(KEY_ROSTER_TYPE)));
				roster.setOnlineStatus(c.getInt(c
						.getColumnIndex(KEY_ROSTER_ONLINESTATUS)));
				roster.setWhose(c.getString(c.getColumnIndex(KEY_ROSTER_WHOSE)));
				roster.setCreatedAt(c.getString(c
						.getColumnIndex(KEY_CREATED_AT)));
			}
		}

		c.close();
		return roster;
	}
	
	/**
	 * get all roster by user, skipping the owner itself and "ftp"
	 */
	public List<Roster> getRosterByUser(String owner) {
		// Selects all entries of one owner, then drops some of them in the loop below rather than
		// in SQL.
		String selectQuery = "SELECT  * FROM " + TABLE_ROSTER + " WHERE "
				+ KEY_ROSTER_WHOSE + " = '" + escape(owner) + "'";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		Roster roster = null;
		List<Roster> rosters = new ArrayList<Roster>();

		if (c.moveToFirst()) {
			do {
				String rosterName = c.getString(c
						.getColumnIndex(KEY_ROSTER_NAME));
				// continue inside a do-while jumps to the while test, so a skipped row still
				// advances the cursor. With owner alice and rows alice, ftp and bob only bob is
				// returned. owner must not be null here, since equals is called on it.
				if (owner.equals(rosterName) || "ftp".equals(rosterName))
					continue;

				roster = new Roster();
				roster.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				roster.setName(rosterName);
				roster.setDisplayName((c.getString(c
						.getColumnIndex(KEY_ROSTER_DISPLAY_NAME))));
				roster.setPhotoPath(c.getString(c
						.getColumnIndex(KEY_ROSTER_PHOTO)));
				roster.setType(c.getInt(c.getColumnIndex(KEY_ROSTER_TYPE)));
				roster.setOnlineStatus(c.getInt(c
						.getColumnIndex(KEY_ROSTER_ONLINESTATUS)));
				roster.setWhose(c.getString(c.getColumnIndex(KEY_ROSTER_WHOSE)));
				roster.setCreatedAt(c.getString(c
						.getColumnIndex(KEY_CREATED_AT)));

				// adding to roster list
				rosters.add(roster);
			} while (c.moveToNext());
		}

		c.close();
		return rosters;
	}

	/**
	 * getting all rosters
	 */
	public List<Roster> getAllRosters() {
		// Every roster row of every owner, in no set order.
		String selectQuery = "SELECT  * FROM " + TABLE_ROSTER;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		List<Roster> rosters = new ArrayList<Roster>();
		if (c.moveToFirst()) {
			do {
				Roster roster = new Roster();
				roster.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				roster.setName(c.getString(c.getColumnIndex(KEY_ROSTER_NAME)));
				roster.setDisplayName((c.getString(c
						.getColumnIndex(KEY_ROSTER_DISPLAY_NAME))));
				roster.setPhotoPath(c.getString(c
						.getColumnIndex(KEY_ROSTER_PHOTO)));
				roster.setType(c.getInt(c.getColumnIndex(KEY_ROSTER_TYPE)));
				roster.setOnlineStatus(c.getInt(c
						.getColumnIndex(KEY_ROSTER_ONLINESTATUS)));
				roster.setWhose(c.getString(c.getColumnIndex(KEY_ROSTER_WHOSE)));
				roster.setCreatedAt(c.getString(c
						.getColumnIndex(KEY_CREATED_AT)));

				// adding to rosters list
				rosters.add(roster);
			} while (c.moveToNext());
		}

		c.close();
		return rosters;
	}
	
	/**
	 * getting all toys rosters by owner, DESC order
	 */
	public List<Roster> getAllToyRostersByOwner(String owner) {
		// Type 1 entries of one owner, newest created_at first.
		String selectQuery = "SELECT  * FROM " + TABLE_ROSTER + " WHERE "
				+ KEY_ROSTER_TYPE + " = 1 AND " + KEY_ROSTER_WHOSE + " = '" 
				+ escape(owner) + "' ORDER BY " + KEY_CREATED_AT + " DESC";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		List<Roster> rosters = new ArrayList<Roster>();
		if (c.moveToFirst()) {
			do {
				Roster roster = new Roster();
				roster.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				roster.setName(c.getString(c.getColumnIndex(KEY_ROSTER_NAME)));
				roster.setDisplayName((c.getString(c
						.getColumnIndex(KEY_ROSTER_DISPLAY_NAME))));
				roster.setPhotoPath(c.getString(c
						.getColumnIndex(KEY_ROSTER_PHOTO)));
				roster.setType(c.getInt(c.getColumnIndex(KEY_ROSTER_TYPE)));
				roster.setOnlineStatus(c.getInt(c
						.getColumnIndex(KEY_ROSTER_ONLINESTATUS)));
				roster.setWhose(c.getString(c.getColumnIndex(KEY_ROSTER_WHOSE)));
				roster.setCreatedAt(c.getString(c
						.getColumnIndex(KEY_CREATED_AT)));

				// adding to rosters list
				rosters.add(roster);
			} while (c.moveToNext());
		}

		c.close();
		return rosters;
	}

	/**
	 * getting all friends rosters by owner
	 */
	public List<Roster> getAllFriendRostersByOwner(String owner) {
		// Type 2 entries of one owner sorted by display name with SQLite's default byte-wise
		// collation, so Zoe sorts before adam because uppercase letters come first.
		String selectQuery = "SELECT  * FROM " + TABLE_ROSTER + " WHERE "
				+ KEY_ROSTER_TYPE + " = 2 AND " + KEY_ROSTER_WHOSE + " = '" 
				+ escape(owner) + "' ORDER BY " + KEY_ROSTER_DISPLAY_NAME + " ASC";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		List<Roster> rosters = new ArrayList<Roster>();
		if (c.moveToFirst()) {
			do {
				Roster roster = new Roster();
				roster.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				roster.setName(c.getString(c.getColumnIndex(KEY_ROSTER_NAME)));
				roster.setDisplayName((c.getString(c
						.getColumnIndex(KEY_ROSTER_DISPLAY_NAME))));
				roster.setPhotoPath(c.getString(c
						.getColumnIndex(KEY_ROSTER_PHOTO)));
				roster.setType(c.getInt(c.getColumnIndex(KEY_ROSTER_TYPE)));
				roster.setOnlineStatus(c.getInt(c
						.getColumnIndex(KEY_ROSTER_ONLINESTATUS)));
				roster.setWhose(c.getString(c.getColumnIndex(KEY_ROSTER_WHOSE)));
				roster.setCreatedAt(c.getString(c
						.getColumnIndex(KEY_CREATED_AT)));

				// adding to rosters list
				rosters.add(roster);
			} while (c.moveToNext());
		}

		c.close();
		return rosters;
	}
	
	/**
	 * getting rosters count
	 */
	public int getRosterCount() {
		// Counts by loading every row and reading the cursor size rather than running COUNT(*);
		// the number is the same.
		String countQuery = "SELECT * FROM " + TABLE_ROSTER;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(countQuery, null);

		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Changes every row with this name whatever its owner; status is written as a bare integer.
	 */
	public void updateRosterOnlineStatus(String name, int status) {
		SQLiteDatabase db = this.getWritableDatabase();

		// updating row
		String updateQuery = "UPDATE " + TABLE_ROSTER + " SET "
				+ KEY_ROSTER_ONLINESTATUS + " = " + status + " WHERE "
				+ KEY_ROSTER_NAME + " = '" + escape(name) + "'";
		db.execSQL(updateQuery);
	}
	
	/**
	 * Sets one status on every type 1 entry of every owner at once, leaving other types untouched.
	 */
	public void updateRostersOnlineStatus(int status) {
		SQLiteDatabase db = this.getWritableDatabase();

		// updating row
		String updateQuery = "UPDATE " + TABLE_ROSTER + " SET "
				+ KEY_ROSTER_ONLINESTATUS + " = " + status + " WHERE "
				+ KEY_ROSTER_TYPE + " = 1";
		db.execSQL(updateQuery);
	}

	/**
	 * Photo path and name both go through escape; rows are found by name only.
	 */
	public void updateRosterPhotoPath(String name, String path) {
		SQLiteDatabase db = this.getWritableDatabase();

		// updating row
		String updateQuery = "UPDATE " + TABLE_ROSTER + " SET "
				+ KEY_ROSTER_PHOTO + " = '" + escape(path) + "' WHERE "
				+ KEY_ROSTER_NAME + " = '" + escape(name) + "'";
		db.execSQL(updateQuery);
	}
	
	public void updateRosterDisplayName(String name, String dname) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		String updateQuery = "UPDATE " + TABLE_ROSTER + " SET "
				+ KEY_ROSTER_DISPLAY_NAME + " = '" + escape(dname) + "' WHERE "
				+ KEY_ROSTER_NAME + " = '" + escape(name) + "'";
		db.execSQL(updateQuery);
	}
	
	/*
	 * Updating a roster
	 */
	public int updateRoster(Roster roster) {
		// Finds the row by name, not id, so this call cannot rename an entry; created_at is left
		// unchanged.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ROSTER_NAME, roster.getName());
		values.put(KEY_ROSTER_DISPLAY_NAME, roster.getDisplayName());
		values.put(KEY_ROSTER_PHOTO, roster.getPhotoPath());
		values.put(KEY_ROSTER_TYPE, roster.getType());
		values.put(KEY_ROSTER_ONLINESTATUS, roster.getOnlineStatus());
		values.put(KEY_ROSTER_WHOSE, roster.getWhose());

		// updating row
		return db.update(TABLE_ROSTER, values, KEY_ROSTER_NAME + " = ?",
				new String[] { roster.getName() });
	}

	/*
	 * Deleting a roster
	 */
	public void deleteRosterByID(int roster_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_ROSTER, KEY_ID + " = ?",
				new String[] { String.valueOf(roster_id) });
	}
	
	/**
	 * Removes the entry with this name for every owner.
	 */
	public void deleteRosterByName(String name) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_ROSTER, KEY_ROSTER_NAME + " = ?",
						new String[] { name });
	}
	
	/*
	 * remove all roster
	 */
	public void deleteAllRoster() {
		SQLiteDatabase db = this.getWritableDatabase();
		// A null WHERE clause deletes every roster row.
		db.delete(TABLE_ROSTER, null, null);
	}
	
	/**
	 * check owner's roster
	 */
	public boolean isOwnersRoster(String name, String owner) {
		String selectQuery = "SELECT  * FROM " + TABLE_ROSTER + " WHERE "
				+ KEY_ROSTER_NAME + " = '" + escape(name) + "' AND " + KEY_ROSTER_WHOSE
				+ " = '" + escape(owner) + "'";

		boolean same = false;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// True as soon as one row matches name and owner together.
		if (c.moveToFirst()) {
			same = true;
		}

		c.close();
		return same;
	}

	/*
	 * Creating a Chatgroup
	 */
	public long createGroup(ChatGroup group) {
		// Opening the writable database first also prepares the schema before the duplicate
		// lookup.
		SQLiteDatabase db = this.getWritableDatabase();

		// make sure no same group exists in db
		if (null != getGroupByName(group.getName()))
			return -1;

		// A group whose name already exists returns -1 above; the boolean named flag is stored as
		// 1 or 0.
		ContentValues values = new ContentValues();
		values.put(KEY_GROUP_NAME, group.getName());
		values.put(KEY_GROUP_DISPLAY_NAME, group.getDisplayName());
		values.put(KEY_GROUP_PHOTO, group.getPhotoPath());
		values.put(KEY_GROUP_MEMBERS, group.getMembers());
		values.put(KEY_GROUP_DOLL, group.getDoll());
		values.put(KEY_GROUP_NAMED, group.isNamed() ? 1 : 0);
		values.put(KEY_CREATED_AT, Utilities.getDateTime());

		// insert row
		long todo_id = db.insert(TABLE_GROUP, null, values);

		return todo_id;
	}

	/*
	 * Updating a group
	 */
	public void updateGroup(ChatGroup group) {
		// The database is opened before the null check, so a null group still opens it but writes
		// nothing.
		SQLiteDatabase db = this.getWritableDatabase();

		if (null == group)
			return;

		String updateQuery = "";
		// Display name, photo, members and named are rewritten for rows with this name; doll and
		// created_at are kept.
		int named = group.isNamed() ? 1 : 0;
		// updating row
		updateQuery = "UPDATE " + TABLE_GROUP + " SET "
				+ KEY_GROUP_DISPLAY_NAME + " = '" + escape(group.getDisplayName())
				+ "', " + KEY_GROUP_PHOTO + " = '" + escape(group.getPhotoPath())
				+ "', " + KEY_GROUP_MEMBERS + " = '" + escape(group.getMembers())
				+ "', " + KEY_GROUP_NAMED + " = " + named + " WHERE "
				+ KEY_GROUP_NAME + " = '" + escape(group.getName()) + "'";
		db.execSQL(updateQuery);
	}
	
	/**
	 * Replaces the whole member text; callers pass the complete new list, not an addition.
	 */
	public void updateGroupMembers(String name, String newMembers) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		String updateQuery = "UPDATE " + TABLE_GROUP + " SET "
				+ KEY_GROUP_MEMBERS + " = '" + escape(newMembers) + "' WHERE "
				+ KEY_GROUP_NAME + " = '" + escape(name) + "'";
		db.execSQL(updateQuery);
	}

	/**
	 * Marks a group as named, which removes it from getGroupsUnnamed and
	 * getGroupsUnnamedIncludeMember.
	 */
	public void updateGroupAsNamed(String name) {
		SQLiteDatabase db = this.getWritableDatabase();

		// updating row
		String updateQuery = "UPDATE " + TABLE_GROUP + " SET "
				+ KEY_GROUP_NAMED + " = 1 WHERE " + KEY_GROUP_NAME + " = '"
				+ escape(name) + "'";
		db.execSQL(updateQuery);
	}

	/**
	 * Changes only the display name; the name used for lookups stays the same.
	 */
	public void updateGroupDisplayName(String name, String dname) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		String updateQuery = "UPDATE " + TABLE_GROUP + " SET "
				+ KEY_GROUP_DISPLAY_NAME + " = '" + escape(dname) + "' WHERE "
				+ KEY_GROUP_NAME + " = '" + escape(name) + "'";
		db.execSQL(updateQuery);
	}
	
	/**
	 * get group by name
	 */
	public ChatGroup getGroupByName(String group) {
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_GROUP + " WHERE "
				+ KEY_GROUP_NAME + " = '" + escape(group) + "'";

		Cursor c = db.rawQuery(selectQuery, null);

		ChatGroup group_ins = null;
		// The check covers both a missing cursor and an empty result, returning null in either
		// case.
		if (c != null && c.moveToFirst()) {
			group_ins = new ChatGroup();

			group_ins.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			group_ins.setName((c.getString(c.getColumnIndex(KEY_GROUP_NAME))));
			group_ins.setDisplayName(c.getString(c
					.getColumnIndex(KEY_GROUP_DISPLAY_NAME)));
			group_ins.setPhotoPath((c.getString(c
					.getColumnIndex(KEY_GROUP_PHOTO))));
			group_ins.setMembers((c
					.getString(c.getColumnIndex(KEY_GROUP_MEMBERS))));
			group_ins.setDoll((c.getString(c.getColumnIndex(KEY_GROUP_DOLL))));
			// named becomes true only when the stored value is exactly 1.
			group_ins.setNamed((1 == (c.getInt(c.getColumnIndex(KEY_GROUP_NAMED)))));
			group_ins.setCreatedAt((c.getString(c.getColumnIndex(KEY_CREATED_AT))));
		}

		c.close();
		return group_ins;
	}

	/**
	 * get group by doll
	 */
	public ChatGroup getGroupByDoll(String doll) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns the first group whose doll column equals this text; createGroup does not stop
		// two groups sharing a doll.
		String selectQuery = "SELECT * FROM " + TABLE_GROUP + " WHERE "
				+ KEY_GROUP_DOLL + " = '" + escape(doll) + "'";

		Cursor c = db.rawQuery(selectQuery, null);

		ChatGroup group_ins = null;
		if (c != null && c.moveToFirst()) {
			group_ins = new ChatGroup();

			group_ins.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			group_ins.setName((c.getString(c.getColumnIndex(KEY_GROUP_NAME))));
			group_ins.setDisplayName(c.getString(c
					.getColumnIndex(KEY_GROUP_DISPLAY_NAME)));
			group_ins.setPhotoPath((c.getString(c
					.getColumnIndex(KEY_GROUP_PHOTO))));
			group_ins.setMembers((c
					.getString(c.getColumnIndex(KEY_GROUP_MEMBERS))));
			group_ins.setDoll((c.getString(c.getColumnIndex(KEY_GROUP_DOLL))));
			group_ins.setNamed((1 == (c.getInt(c.getColumnIndex(KEY_GROUP_NAMED)))));
			group_ins.setCreatedAt((c.getString(c.getColumnIndex(KEY_CREATED_AT))));
		}

		c.close();
		return group_ins;
	}

	/**
	 * get all groups
	 */
	public List<ChatGroup> getAllGroups() {
		SQLiteDatabase db = this.getWritableDatabase();

		// Select All Query
		String selectQuery = "SELECT * FROM " + TABLE_GROUP + " ORDER BY "
				+ KEY_CREATED_AT + " DESC";

		// Sorted by created_at, newest first.
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		List<ChatGroup> groups = new ArrayList<ChatGroup>();
		if (c.moveToFirst()) {
			do {
				ChatGroup group = new ChatGroup();
				group.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				group.setName((c.getString(c.getColumnIndex(KEY_GROUP_NAME))));
				group.setDisplayName(c.getString(c
						.getColumnIndex(KEY_GROUP_DISPLAY_NAME)));
				group.setPhotoPath((c.getString(c
						.getColumnIndex(KEY_GROUP_PHOTO))));
				group.setMembers((c.getString(c
						.getColumnIndex(KEY_GROUP_MEMBERS))));
				group.setDoll((c.getString(c.getColumnIndex(KEY_GROUP_DOLL))));
				group.setNamed((1 == (c.getInt(c.getColumnIndex(KEY_GROUP_NAMED)))));
				group.setCreatedAt((c.getString(c.getColumnIndex(KEY_CREATED_AT))));

				// adding to groups list
				groups.add(group);
			} while (c.moveToNext());
		}

		c.close();
		return groups;
	}
	
	/**
	 * get all groups() without doll.
	 */
	public List<ChatGroup> getAllGroupsWithoutDoll() {
		SQLiteDatabase db = this.getWritableDatabase();

		// Select All Query
		String selectQuery = "SELECT * FROM " + TABLE_GROUP
				+ " WHERE " + KEY_GROUP_DOLL + " = ''";

		// Matches only doll = ''; rows whose doll is NULL are left out because a comparison with
		// NULL is never true in SQL.
		Cursor c = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		List<ChatGroup> groups = new ArrayList<ChatGroup>();
		if (c.moveToFirst()) {
			do {
				ChatGroup group = new ChatGroup();
				group.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				group.setName((c.getString(c.getColumnIndex(KEY_GROUP_NAME))));
				group.setDisplayName(c.getString(c
						.getColumnIndex(KEY_GROUP_DISPLAY_NAME)));
				group.setPhotoPath((c.getString(c
						.getColumnIndex(KEY_GROUP_PHOTO))));
				group.setMembers((c.getString(c
						.getColumnIndex(KEY_GROUP_MEMBERS))));
				group.setDoll((c.getString(c.getColumnIndex(KEY_GROUP_DOLL))));
				group.setNamed((1 == (c.getInt(c.getColumnIndex(KEY_GROUP_NAMED)))));
				group.setCreatedAt((c.getString(c.getColumnIndex(KEY_CREATED_AT))));

				// adding to groups list
				groups.add(group);
			} while (c.moveToNext());
		}

		c.close();
		return groups;
	}

	/**
	 * get chat groups unnamed
	 */
	public List<ChatGroup> getGroupsUnnamed() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Only groups stored with named 0, which updateGroupAsNamed turns to 1.
		String selectQuery = "SELECT * FROM " + TABLE_GROUP + " WHERE "
				+ KEY_GROUP_NAMED + " = 0";

		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		List<ChatGroup> groups = new ArrayList<ChatGroup>();
		if (c.moveToFirst()) {
			do {
				ChatGroup group = new ChatGroup();
				group.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				group.setName((c.getString(c.getColumnIndex(KEY_GROUP_NAME))));
				group.setDisplayName(c.getString(c
						.getColumnIndex(KEY_GROUP_DISPLAY_NAME)));
				group.setPhotoPath((c.getString(c
						.getColumnIndex(KEY_GROUP_PHOTO))));
				group.setMembers((c.getString(c
						.getColumnIndex(KEY_GROUP_MEMBERS))));
				group.setDoll((c.getString(c.getColumnIndex(KEY_GROUP_DOLL))));
				group.setNamed((1 == (c.getInt(c.getColumnIndex(KEY_GROUP_NAMED)))));
				group.setCreatedAt((c.getString(c.getColumnIndex(KEY_CREATED_AT))));

				// adding to groups list
				groups.add(group);
			} while (c.moveToNext());
		}

		c.close();
		return groups;
	}
	
	/**
	 * get chat groups unnamed and include member
	 */
	public List<ChatGroup> getGroupsUnnamedIncludeMember(String name) {
		SQLiteDatabase db = this.getWritableDatabase();
		// LIKE with % on both sides is a substring test, and SQLite's LIKE ignores ASCII case, so
		// ann also matches a member Joanne; a % or _ in name acts as a wildcard.
		String selectQuery = "SELECT * FROM " + TABLE_GROUP + " WHERE "
				+ KEY_GROUP_NAMED + " = 0 AND " + KEY_GROUP_MEMBERS
				+ " LIKE '%" + escape(name) + "%'";

		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		List<ChatGroup> groups = new ArrayList<ChatGroup>();
		if (c.moveToFirst()) {
			do {
				ChatGroup group = new ChatGroup();
				group.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				group.setName((c.getString(c.getColumnIndex(KEY_GROUP_NAME))));
				group.setDisplayName(c.getString(c
						.getColumnIndex(KEY_GROUP_DISPLAY_NAME)));
				group.setPhotoPath((c.getString(c
						.getColumnIndex(KEY_GROUP_PHOTO))));
				group.setMembers((c.getString(c
						.getColumnIndex(KEY_GROUP_MEMBERS))));
				group.setDoll((c.getString(c.getColumnIndex(KEY_GROUP_DOLL))));
				group.setNamed((1 == (c.getInt(c.getColumnIndex(KEY_GROUP_NAMED)))));
				group.setCreatedAt((c.getString(c.getColumnIndex(KEY_CREATED_AT))));

				// adding to groups list
				groups.add(group);
			} while (c.moveToNext());
		}

		c.close();
		return groups;
	}

	/*
	 * Deleting a group by doll
	 */
	public void deleteGroupByDoll(String doll) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes every group tied to this doll; chat rooms that name the group are not touched.
		db.delete(TABLE_GROUP, KEY_GROUP_DOLL + " = ?", new String[] { doll });
	}

	/*
	 * Deleting a group by name
	 */
	public void deleteGroupByName(String name) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes by exact name through a bound argument; chat rooms and messages for the group
		// stay.
		db.delete(TABLE_GROUP, KEY_GROUP_NAME + " = ?", new String[] { name });
	}
	
	
	/*
	 * Creating a DollGroup
	 */
	public long createDollGroup(DollGroup dollGroup) {
		// Opening the writable database first also prepares the schema before the duplicate
		// lookup.
		SQLiteDatabase db = this.getWritableDatabase();

		// make sure no same group exists in db
		if (null != getDollGroupByName(dollGroup.getJid()))
			return -1;

		// The doll group's jid is stored in the name column, and an existing jid returns -1 above.
		ContentValues values = new ContentValues();
		values.put(KEY_DOLLGROUP_NAME, dollGroup.getJid());
		values.put(KEY_DOLLGROUP_MEMBERS, dollGroup.getMember());
		// Sync time is a long and lands in the NUMERIC-affinity time column as an integer.
		values.put(KEY_DOLLGROUP_SYNC_TIME, dollGroup.getSyncTime());
		values.put(KEY_CREATED_AT, Utilities.getDateTime());

		// insert row
		long todo_id = db.insert(TABLE_DOLLGROUP, null, values);

		return todo_id;
	}

	/*
	 * Updating a group
	 */
	public void updateDollGroupMembers(String name, String newMembers) {
		// Replaces the whole member text of the doll group whose name equals this value.
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		String updateQuery = "UPDATE " + TABLE_DOLLGROUP + " SET "
				+ KEY_DOLLGROUP_MEMBERS + " = '" + escape(newMembers) + "' WHERE "
				+ KEY_DOLLGROUP_NAME + " = '" + escape(name) + "'";
		db.execSQL(updateQuery);
	}
	
	/**
	 * syncTime is joined in as a bare number, so no quoting is needed.
	 */
	public void updateDollGroupSyncTime(String name, long syncTime) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		String updateQuery = "UPDATE " + TABLE_DOLLGROUP + " SET "
			+ KEY_DOLLGROUP_SYNC_TIME + " = " + syncTime + " WHERE "
			+ KEY_DOLLGROUP_NAME + " = '" + escape(name) + "'";
		db.execSQL(updateQuery);
	}
	
	/**
	 * get all dollGroups
	 */
	public List<DollGroup> getAllDollGroups() {
		String selectQuery = "SELECT * FROM " + TABLE_DOLLGROUP;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		List<DollGroup> dollGroups = new ArrayList<DollGroup>();
		if (c.moveToFirst()) {
			do {
				DollGroup dollGroup = new DollGroup();
				dollGroup.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				// getLong is used because the time column can hold values beyond int range.
				dollGroup.setSyncTime(c.getLong(c.getColumnIndex(KEY_DOLLGROUP_SYNC_TIME)));
				dollGroup.setJid((c.getString(c.getColumnIndex(KEY_DOLLGROUP_NAME))));
				dollGroup.setMember((c.getString(c.getColumnIndex(KEY_DOLLGROUP_MEMBERS))));
				dollGroup.setCreatedAt((c.getString(c.getColumnIndex(KEY_CREATED_AT))));

				// adding to dollGroups list
				dollGroups.add(dollGroup);
			} while (c.moveToNext());
		}

		c.close();
		return dollGroups;
	}
	
	/**
	 * get dollGroup by name
	 */
	public DollGroup getDollGroupByName(String groupName) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Matches the jid against the name column; createDollGroup uses this as its duplicate
		// test.
		String selectQuery = "SELECT * FROM " + TABLE_DOLLGROUP + " WHERE "
				+ KEY_DOLLGROUP_NAME + " = '" + escape(groupName) + "'";

		Cursor c = db.rawQuery(selectQuery, null);

		DollGroup dollGroup = null;
		if (c != null && c.moveToFirst()) {
			dollGroup = new DollGroup();

			dollGroup.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			dollGroup.setSyncTime(c.getLong(c.getColumnIndex(KEY_DOLLGROUP_SYNC_TIME)));
			dollGroup.setJid((c.getString(c.getColumnIndex(KEY_DOLLGROUP_NAME))));
			dollGroup.setMember((c.getString(c.getColumnIndex(KEY_DOLLGROUP_MEMBERS))));
			dollGroup.setCreatedAt((c.getString(c.getColumnIndex(KEY_CREATED_AT))));
		}

		c.close();
		return dollGroup;
	}
	
	/*
	 * Deleting a dollGroup by name
	 */
	public void deleteDollGroupByJid(String jid) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The jid is matched against the name column, where createDollGroup stored it.
		db.delete(TABLE_DOLLGROUP, KEY_DOLLGROUP_NAME + " = ?", new String[] { jid });
	}
	
	
	/*
	 * Creating a Chatroom for other group(roster, chatgroup...)
	 */
	public long createChatRoom(ChatRoom room) {
		// The writable database is opened before the duplicate check, preparing the schema first.
		SQLiteDatabase db = this.getWritableDatabase();

		// make sure no same room exists in db
		String whose = room.getWhose();
		// A room with an empty whose is treated as a group room and deduplicated by its group name
		// instead.
		if ("".equals(whose))
			// chatroom for group
			whose = room.getGroup();
		// getChatRoomsByWhose matches the key in either whose or chatgroup and ignores toy rooms;
		// it returns null for a null or empty key, so a room with neither whose nor group set is
		// always inserted.
		if (null != getChatRoomsByWhose(whose))
			return -1;

		ContentValues values = new ContentValues();
		values.put(KEY_CHATROOM_NOTIFY, room.getNotify());
		// The room's own whose is stored, not the fallback key, so a group room keeps its empty
		// whose.
		values.put(KEY_CHATROOM_WHOSE, room.getWhose());
		values.put(KEY_CHATROOM_GROUP, room.getGroup());
		values.put(KEY_CREATED_AT, Utilities.getDateTime());

		// insert row
		long todo_id = db.insert(TABLE_CHATROOM, null, values);

		return todo_id;
	}
	
	/*
	 * Creating a Chatroom for dollGroup
	 */
	public long createChatRoomForDollGroup(ChatRoom room) {
		SQLiteDatabase db = this.getWritableDatabase();

		// make sure no same room exists in db
		String whose = room.getWhose();
		if ("".equals(whose))
			// chatroom for group
			whose = room.getGroup();
		
		// The duplicate test only looks at toy rooms with this value in whose; when whose was
		// empty, the group name is the value looked up in the whose column.
		if (null != getChatRoomsByDollGroup(whose))
			return -1;
		
		// The row is stored with whatever group the caller set; getChatRoomsByDollGroup finds it
		// only when that group is toy.
		ContentValues values = new ContentValues();
		values.put(KEY_CHATROOM_NOTIFY, room.getNotify());
		values.put(KEY_CHATROOM_WHOSE, room.getWhose());
		values.put(KEY_CHATROOM_GROUP, room.getGroup());
		values.put(KEY_CREATED_AT, Utilities.getDateTime());
		
		// insert row
		long todo_id = db.insert(TABLE_CHATROOM, null, values);
		
		return todo_id;
	}

	/*
	 * Updating a room notify by whose or group
	 */
	public void updateChatRoomNotifies(String name, int notify) {
		String updateQuery;
		SQLiteDatabase db = this.getWritableDatabase();

		// updating row
		updateQuery = "UPDATE " + TABLE_CHATROOM + " SET " + KEY_CHATROOM_NOTIFY
				+ " = " + notify + " WHERE " + KEY_CHATROOM_WHOSE + " = '"
				+ escape(name) + "' OR " + KEY_CHATROOM_GROUP + " = '" + escape(name) + "'";
		// Matches the name in either column, so a name that is both someone's whose and a group
		// name updates both rooms, toy rooms included.
		db.execSQL(updateQuery);
	}

	public void updateChatRoomNotifies(int id, int notify) {
		String updateQuery;
		SQLiteDatabase db = this.getWritableDatabase();

		// updating row
		updateQuery = "UPDATE " + TABLE_CHATROOM + " SET " + KEY_CHATROOM_NOTIFY
				+ " = " + notify + " WHERE " + KEY_ID + " = " + id;
		// Changes exactly one room, the one with this id.
		db.execSQL(updateQuery);
	}
	
	/**
	 * Updating the notify and chatgroup properties of a chatroom
	 */
	public void updateChatRoom(ChatRoom room) {
		//  update notify
		SQLiteDatabase db = this.getWritableDatabase();
		// Finds rooms by whose only and overwrites notify and chatgroup; with an empty whose every
		// group room stored with '' in whose is changed.
		String updateQuery = "UPDATE " + TABLE_CHATROOM
				+ " SET " + KEY_CHATROOM_NOTIFY + " = " + room.getNotify() 
				+ ", " + KEY_CHATROOM_GROUP + " = '" + escape(room.getGroup()) + "'"
				+ " WHERE " + KEY_CHATROOM_WHOSE + " = '" + escape(room.getWhose()) + "'";
		Log.e("DbgTag7", "clear notify updateQuery=" + updateQuery);
		db.execSQL(updateQuery);
	}
	
	/**
	 * Updating the chatgroup property of a chatroom
	 * only for roster's whose
	 */
	public void updateChatRoomGroup(String whose, String newGroup) {
		//  update group
		SQLiteDatabase db = this.getWritableDatabase();
		// Toy rooms are excluded, so a doll group room with the same whose keeps its group value.
		String updateQuery = "UPDATE " + TABLE_CHATROOM
				+ " SET " + KEY_CHATROOM_GROUP + " = '" + escape(newGroup) + "'"
				+ " WHERE " + KEY_CHATROOM_WHOSE + " = '" + escape(whose) + "' AND " 
				+ KEY_CHATROOM_GROUP + " <> 'toy'";
		db.execSQL(updateQuery);
	}
	
	public void updateChatRoomGroupById(int id, String newGroup) {
		//  update group
		SQLiteDatabase db = getWritableDatabase();
		// Changes one room by id with no toy check, so it can also change a toy room's group.
		String updateQuery = "UPDATE " + TABLE_CHATROOM
				+ " SET " + KEY_CHATROOM_GROUP + " = '" + escape(newGroup) + "'"
				+ " WHERE " + KEY_ID + " = " + id;
		db.execSQL(updateQuery);
	}
	
	/**
	 * get chatroom by id
	 */
	public ChatRoom getChatRoom(int id) {
		// The id is a bare number in the SQL; a missing room returns null.
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_CHATROOM + " WHERE "
				+ KEY_ID + " = " + id;

		Cursor c = db.rawQuery(selectQuery, null);

		ChatRoom room = null;
		if (c != null && c.moveToFirst()) {
			room = new ChatRoom();

			room.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			room.setNotify((c.getInt(c.getColumnIndex(KEY_CHATROOM_NOTIFY))));
			room.setWhose((c.getString(c.getColumnIndex(KEY_CHATROOM_WHOSE))));
			room.setGroup((c.getString(c.getColumnIndex(KEY_CHATROOM_GROUP))));
			room.setCreatedAt((c.getString(c.getColumnIndex(KEY_CREATED_AT))));
		}

		c.close();
		return room;
	}
	
	/**
	 * get rooms by whose
	 */
	public ChatRoom getChatRoomsByWhose(String whose) {
		// An empty or null key returns null before any query, which also lets createChatRoom
		// insert rooms without a key.
		if (whose == null || "".equals(whose))
			return null;
		
		SQLiteDatabase db = this.getReadableDatabase();
		// The parentheses matter because AND binds tighter than OR; without them a toy room
		// matching on whose would be returned.
		String selectQuery = "SELECT * FROM " + TABLE_CHATROOM
				+ " WHERE (" + KEY_CHATROOM_WHOSE + " = '" + escape(whose) + "'"
				+ " OR " + KEY_CHATROOM_GROUP + " = '" + escape(whose) + "') AND "
				+ KEY_CHATROOM_GROUP + " <> 'toy'";

		Cursor c = db.rawQuery(selectQuery, null);

		ChatRoom room = null;
		if (c != null && c.moveToFirst()) {
			room = new ChatRoom();

			room.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			room.setNotify((c.getInt(c.getColumnIndex(KEY_CHATROOM_NOTIFY))));
			room.setWhose((c.getString(c.getColumnIndex(KEY_CHATROOM_WHOSE))));
			room.setGroup((c.getString(c.getColumnIndex(KEY_CHATROOM_GROUP))));
			room.setCreatedAt((c.getString(c.getColumnIndex(KEY_CREATED_AT))));
		}

		c.close();
		return room;
	}
	
	/**
	 * get dollgroup room by whose
	 */
	public ChatRoom getChatRoomsByDollGroup(String whose) {
		if (whose == null || "".equals(whose))
			return null;
		
		SQLiteDatabase db = this.getReadableDatabase();
		// Only rooms with toy as their group and this exact whose are returned.
		String selectQuery = "SELECT * FROM " + TABLE_CHATROOM
				+ " WHERE " + KEY_CHATROOM_WHOSE + " = '" + escape(whose)
				+ "' AND " + KEY_CHATROOM_GROUP + " = 'toy'";
		
		Cursor c = db.rawQuery(selectQuery, null);
		
		ChatRoom room = null;
		if (c != null && c.moveToFirst()) {
			room = new ChatRoom();
			
			room.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			room.setNotify((c.getInt(c.getColumnIndex(KEY_CHATROOM_NOTIFY))));
			room.setWhose((c.getString(c.getColumnIndex(KEY_CHATROOM_WHOSE))));
			room.setGroup((c.getString(c.getColumnIndex(KEY_CHATROOM_GROUP))));
			room.setCreatedAt((c.getString(c.getColumnIndex(KEY_CREATED_AT))));
		}
		
		c.close();
		return room;
	}
	
	/**
	 * get all chatrooms
	 */
	public List<ChatRoom> getAllChatRooms() {
		// Every room of every kind, in no set order.
		String selectQuery = "SELECT * FROM " + TABLE_CHATROOM;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		List<ChatRoom> rooms = new ArrayList<ChatRoom>();
		if (c.moveToFirst()) {
			do {
				ChatRoom room = new ChatRoom();
				room.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				room.setNotify((c.getInt(c.getColumnIndex(KEY_CHATROOM_NOTIFY))));
				room.setWhose((c.getString(c
						.getColumnIndex(KEY_CHATROOM_WHOSE))));
				room.setGroup((c.getString(c
						.getColumnIndex(KEY_CHATROOM_GROUP))));
				room.setCreatedAt((c.getString(c
						.getColumnIndex(KEY_CREATED_AT))));

				// adding to chatrooms list
				rooms.add(room);
			} while (c.moveToNext());
		}

		c.close();
		return rooms;
	}
	
	/**
	 * getting chatroom count
	 */
	public int getChatRoomCount() {
		// Counts all rooms by cursor size; the tab in the SQL is ordinary whitespace.
		String countQuery = "SELECT\t* FROM " + TABLE_CHATROOM;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(countQuery, null);

		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Deleting a chatroom
	 */
	public void deleteChatRoomByName(String name) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes rooms matching in either column, toy rooms included; their messages stay until
		// deleteChatMessagesByRoomId runs with the room id.
		String deleteQuery = "DELETE FROM " + TABLE_CHATROOM + " WHERE "
				+ KEY_CHATROOM_WHOSE + " = '" + escape(name) + "' OR "
				+ KEY_CHATROOM_GROUP + " = '" + escape(name) + "'";
		db.execSQL(deleteQuery);
	}
	
	/**
	 * Deleting a chatroom
	 */
	public void deleteChatRoomById(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes one room by id; messages stored with that room id remain.
		String deleteQuery = "DELETE FROM " + TABLE_CHATROOM + " WHERE "
				+ KEY_ID + " = " + id;
		db.execSQL(deleteQuery);
	}
	

	/*
	 * Creating a chatmessage
	 */
	public long createChatMessage(ChatMessage message) {
		SQLiteDatabase db = this.getWritableDatabase();

		// There is no duplicate check, so the same sid can be stored twice, and later sid lookups
		// and updates then act on every such row.
		ContentValues values = new ContentValues();
		values.put(KEY_CHATMESSAGE_CHATROOM_ID, message.getChatRoom());
		values.put(KEY_CHATMESSAGE_FROMWHO, message.getFromWho());
		values.put(KEY_CHATMESSAGE_TOWHO, message.getToWho());
		// sid may be the empty string when the message is stored; updateChatMessageSidById fills
		// it in later using the returned id.
		values.put(KEY_CHATMESSAGE_SID, message.getSid());
		values.put(KEY_CHATMESSAGE_MESSAGE, message.getMessage());
		values.put(KEY_CHATMESSAGE_SENDMODE, message.getSendMode());
		values.put(KEY_CHATMESSAGE_NOTIFICATIONMODE, message.getNotificationMode());
		values.put(KEY_CHATMESSAGE_PLAYMODE, message.getPlayMode());
		values.put(KEY_CHATMESSAGE_SOUNDEFFECT, message.getSoundEffect());
		values.put(KEY_CHATMESSAGE_HANDLED, message.getReceived());
		values.put(KEY_CHATMESSAGE_READ, message.getRead());
		values.put(KEY_CHATMESSAGE_PLAYED, message.getPlayed());
		values.put(KEY_CHATMESSAGE_FILESIZE, message.getFileSize());
		values.put(KEY_CHATMESSAGE_HANDLEDSIZE, message.getHandledSize());
		values.put(KEY_CHATMESSAGE_FILEPATH, message.getFilePath());
		values.put(KEY_CHATMESSAGE_URL, message.getUrl());
		values.put(KEY_CREATED_AT, Utilities.getDateTime());

		// inserting row
		long todo_id = db.insert(TABLE_CHATMESSAGE, null, values);

		// Returns the new row id, or -1 when the insert fails.
		return todo_id;
	}

	/**
	 * get message by id
	 */
	public ChatMessage getChatMessageById(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The id is a bare number in the SQL; a missing message returns null.
		String selectQuery = "SELECT * FROM " + TABLE_CHATMESSAGE
				+ " WHERE " + KEY_ID + " = " + id;

		Cursor c = db.rawQuery(selectQuery, null);

		ChatMessage message = null;
		if (c != null && c.moveToFirst()) {
			message = new ChatMessage();
			message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			message.setChatRoom((c
					.getInt(c.getColumnIndex(KEY_CHATMESSAGE_CHATROOM_ID))));
			message.setFromWho((c.getString(c
					.getColumnIndex(KEY_CHATMESSAGE_FROMWHO))));
			message.setToWho((c.getString(c
					.getColumnIndex(KEY_CHATMESSAGE_TOWHO))));
			message.setSid((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_SID))));
			message.setMessage((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_MESSAGE))));
			message.setSendMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_SENDMODE))));
			message.setNotificationMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_NOTIFICATIONMODE))));
			message.setPlayMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_PLAYMODE))));
			message.setSoundEffect((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_SOUNDEFFECT))));
			message.setReceived((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_HANDLED))));
			message.setRead((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_READ))));
			message.setPlayed((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_PLAYED))));
			message.setFileSize(c.getLong(c.getColumnIndex(KEY_CHATMESSAGE_FILESIZE)));
			message.setHandledSize(c.getLong(c.getColumnIndex(KEY_CHATMESSAGE_HANDLEDSIZE)));
			message.setFilePath(c.getString(c.getColumnIndex(KEY_CHATMESSAGE_FILEPATH)));
			message.setUrl(c.getString(c.getColumnIndex(KEY_CHATMESSAGE_URL)));
			message.setCreatedAt(c.getString(c
					.getColumnIndex(KEY_CREATED_AT)));
		}

		c.close();
		return message;
	}
	
	/**
	 * get latest message by chatroom id
	 */
	public ChatMessage getLastChatMessageByRoom(int roomId) {
		SQLiteDatabase db = this.getReadableDatabase();
		// In SQLite a bare column next to MAX takes its value from the row holding that maximum,
		// so the message text belongs to the newest created_at in the room.
		String selectQuery = "SELECT MAX(" + KEY_CREATED_AT + "), "
				+ KEY_CHATMESSAGE_MESSAGE + " FROM " + TABLE_CHATMESSAGE
				+ " WHERE " + KEY_CHATMESSAGE_CHATROOM_ID + " = " + roomId;

		Cursor c = db.rawQuery(selectQuery, null);

		ChatMessage message = null;
		// An aggregate always yields one row, so an empty room gives a message with null text and
		// time here rather than null.
		if (c != null && c.moveToFirst()) {
			message = new ChatMessage();
			message.setMessage((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_MESSAGE))));
			// first column holds MAX(created_at)
			message.setCreatedAt(c.getString(c
					.getColumnIndex(c.getColumnName(0))));
		}

		c.close();
		return message;
	}
	
	/**
	 * get message when send
	 */
	public ChatMessage getChatMessageWhenSend(String towho, String filePath) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Picks rows sent to towho with this exact file path that have no sid yet, newest first,
		// so the first row is the latest unsent match.
		String selectQuery = "SELECT * FROM " + TABLE_CHATMESSAGE
				+ " WHERE " + KEY_CHATMESSAGE_TOWHO + " = '" + escape(towho) + "'"
				+ " AND " + KEY_CHATMESSAGE_FILEPATH + " = '" + escape(filePath) + "'"
				+ " AND " + KEY_CHATMESSAGE_SID + " = '' ORDER BY "
				+ KEY_CREATED_AT + " DESC";
		Log.e("DbgTag8", "getChatMessageWhenSend=" + selectQuery);

		// Several matches can exist; only the first row, the newest, is read.
		Cursor c = db.rawQuery(selectQuery, null);

		ChatMessage message = null;
		if (c != null && c.moveToFirst()) {
			Log.e("DbgTag9", "c.getCount()=" + c.getCount());
			message = new ChatMessage();
			message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			message.setChatRoom((c
					.getInt(c.getColumnIndex(KEY_CHATMESSAGE_CHATROOM_ID))));
			message.setFromWho((c.getString(c
					.getColumnIndex(KEY_CHATMESSAGE_FROMWHO))));
			message.setToWho((c.getString(c
					.getColumnIndex(KEY_CHATMESSAGE_TOWHO))));
			message.setSid((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_SID))));
			message.setMessage((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_MESSAGE))));
			message.setSendMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_SENDMODE))));
			message.setNotificationMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_NOTIFICATIONMODE))));
			message.setPlayMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_PLAYMODE))));
			message.setSoundEffect((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_SOUNDEFFECT))));
			message.setReceived((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_HANDLED))));
			message.setRead((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_READ))));
			message.setPlayed((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_PLAYED))));
			message.setFileSize(c.getLong(c.getColumnIndex(KEY_CHATMESSAGE_FILESIZE)));
			message.setHandledSize(c.getLong(c.getColumnIndex(KEY_CHATMESSAGE_HANDLEDSIZE)));
			message.setFilePath(c.getString(c.getColumnIndex(KEY_CHATMESSAGE_FILEPATH)));
			message.setUrl(c.getString(c.getColumnIndex(KEY_CHATMESSAGE_URL)));
			message.setCreatedAt(c.getString(c
					.getColumnIndex(KEY_CREATED_AT)));
		}
		
		c.close();
		return message;
	}
	
	/**
	 * get message by sid
	 */
	public ChatMessage getChatMessageBySid(String sid) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Exact sid match; if a sid was stored twice, only the first row SQLite returns is read.
		String selectQuery = "SELECT * FROM " + TABLE_CHATMESSAGE
				+ " WHERE " + KEY_CHATMESSAGE_SID
				+ " = '" + escape(sid) + "'";
		
		Cursor c = db.rawQuery(selectQuery, null);
		
		ChatMessage message = null;
		if (c != null && c.moveToFirst()) {
			message = new ChatMessage();
			message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			message.setChatRoom((c
					.getInt(c.getColumnIndex(KEY_CHATMESSAGE_CHATROOM_ID))));
			message.setFromWho((c.getString(c
					.getColumnIndex(KEY_CHATMESSAGE_FROMWHO))));
			message.setToWho((c.getString(c
					.getColumnIndex(KEY_CHATMESSAGE_TOWHO))));
			message.setSid((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_SID))));
			message.setMessage((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_MESSAGE))));
			message.setSendMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_SENDMODE))));
			message.setNotificationMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_NOTIFICATIONMODE))));
			message.setPlayMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_PLAYMODE))));
			message.setSoundEffect((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_SOUNDEFFECT))));
			message.setReceived((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_HANDLED))));
			message.setRead((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_READ))));
			message.setPlayed((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_PLAYED))));
			message.setFileSize(c.getLong(c.getColumnIndex(KEY_CHATMESSAGE_FILESIZE)));
			message.setHandledSize(c.getLong(c.getColumnIndex(KEY_CHATMESSAGE_HANDLEDSIZE)));
			message.setFilePath(c.getString(c.getColumnIndex(KEY_CHATMESSAGE_FILEPATH)));
			message.setUrl(c.getString(c.getColumnIndex(KEY_CHATMESSAGE_URL)));
			message.setCreatedAt(c.getString(c
					.getColumnIndex(KEY_CREATED_AT)));
		}
		
		c.close();
		return message;
	}
	
	/**
	 * get message by filepath
	 */
	public ChatMessage getChatMessageByFilePath(String filePath) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Substring LIKE on the path among rows with no sid, newest first; SQLite's LIKE ignores
		// ASCII case, so an upper- or lowercase spelling of the same path matches.
		String selectQuery = "SELECT * FROM " + TABLE_CHATMESSAGE
				+ " WHERE " + KEY_CHATMESSAGE_FILEPATH
				+ " LIKE '%" + escape(filePath) + "%'"
				+ " AND " + KEY_CHATMESSAGE_SID + " = ''"
				+ " ORDER BY " + KEY_CREATED_AT + " DESC";
		Log.e("DbgTag9", "getChatMessageByFilePath=" + selectQuery);
		
		Cursor c = db.rawQuery(selectQuery, null);
		
		ChatMessage message = null;
		if (c != null && c.moveToFirst()) {
			message = new ChatMessage();
			message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			message.setChatRoom((c
					.getInt(c.getColumnIndex(KEY_CHATMESSAGE_CHATROOM_ID))));
			message.setFromWho((c.getString(c
					.getColumnIndex(KEY_CHATMESSAGE_FROMWHO))));
			message.setToWho((c.getString(c
					.getColumnIndex(KEY_CHATMESSAGE_TOWHO))));
			message.setSid((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_SID))));
			message.setMessage((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_MESSAGE))));
			message.setSendMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_SENDMODE))));
			message.setNotificationMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_NOTIFICATIONMODE))));
			message.setPlayMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_PLAYMODE))));
			message.setSoundEffect((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_SOUNDEFFECT))));
			message.setReceived((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_HANDLED))));
			message.setRead((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_READ))));
			message.setPlayed((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_PLAYED))));
			message.setFileSize(c.getLong(c.getColumnIndex(KEY_CHATMESSAGE_FILESIZE)));
			message.setHandledSize(c.getLong(c.getColumnIndex(KEY_CHATMESSAGE_HANDLEDSIZE)));
			message.setFilePath(c.getString(c.getColumnIndex(KEY_CHATMESSAGE_FILEPATH)));
			message.setUrl(c.getString(c.getColumnIndex(KEY_CHATMESSAGE_URL)));
			message.setCreatedAt(c.getString(c
					.getColumnIndex(KEY_CREATED_AT)));
		}
		
		c.close();
		return message;
	}

	/*
	 * get messages by fromWho
	 */
	public List<ChatMessage> getAllChatMessagesByFromWho(String name) {
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		// All messages from one sender, across every room, in no set order.
		String selectQuery = "SELECT * FROM " + TABLE_CHATMESSAGE
				+ " WHERE " + KEY_CHATMESSAGE_FROMWHO + " = '" + escape(name) + "'";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				ChatMessage message = new ChatMessage();
				message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				message.setChatRoom((c.getInt(c
						.getColumnIndex(KEY_CHATMESSAGE_CHATROOM_ID))));
				message.setFromWho((c.getString(c
						.getColumnIndex(KEY_CHATMESSAGE_FROMWHO))));
				message.setToWho((c.getString(c
						.getColumnIndex(KEY_CHATMESSAGE_TOWHO))));
				message.setSid((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_SID))));
				message.setMessage((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_MESSAGE))));
				message.setSendMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_SENDMODE))));
				message.setNotificationMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_NOTIFICATIONMODE))));
				message.setPlayMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_PLAYMODE))));
				message.setSoundEffect((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_SOUNDEFFECT))));
				message.setReceived((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_HANDLED))));
				message.setRead((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_READ))));
				message.setPlayed((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_PLAYED))));
				// The list getters read file sizes with getInt, while the single-message getters
				// above use getLong.
				message.setFileSize((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_FILESIZE))));
				message.setHandledSize((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_HANDLEDSIZE))));
				message.setFilePath(c.getString(c.getColumnIndex(KEY_CHATMESSAGE_FILEPATH)));
				message.setUrl(c.getString(c.getColumnIndex(KEY_CHATMESSAGE_URL)));
				message.setCreatedAt((c.getString(c.getColumnIndex(KEY_CREATED_AT))));

				// adding to chatmessage list
				messages.add(message);
			} while (c.moveToNext());
		}

		c.close();
		return messages;
	}

	/**
	 * get the latest chatmessages of a room, ASC order by id
	 */
	public List<ChatMessage> getTopChatMessagesByRoomId(int roomId, int top) {
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		// The inner query takes the top newest rows by id and the outer one flips them to
		// ascending. With ids 1 to 10 in a room and top 3, the inner part gives 10, 9, 8 and the
		// result is 8, 9, 10; top 0 gives an empty list.
		String selectQuery = "SELECT * FROM (SELECT * FROM " + TABLE_CHATMESSAGE
				+ " WHERE " + KEY_CHATMESSAGE_CHATROOM_ID + " = " + roomId +
				" ORDER BY " + KEY_ID + " DESC LIMIT " + top + ")" +
				" ORDER BY " + KEY_ID + " ASC";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				ChatMessage message = new ChatMessage();
				message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				message.setChatRoom((c
						.getInt(c.getColumnIndex(KEY_CHATMESSAGE_CHATROOM_ID))));
				message.setFromWho((c.getString(c
						.getColumnIndex(KEY_CHATMESSAGE_FROMWHO))));
				message.setToWho((c.getString(c
						.getColumnIndex(KEY_CHATMESSAGE_TOWHO))));
				message.setSid((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_SID))));
				message.setMessage((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_MESSAGE))));
				message.setSendMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_SENDMODE))));
				message.setNotificationMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_NOTIFICATIONMODE))));
				message.setPlayMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_PLAYMODE))));
				message.setSoundEffect((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_SOUNDEFFECT))));
				message.setReceived((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_HANDLED))));
				message.setRead((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_READ))));
				message.setPlayed((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_PLAYED))));
				message.setFileSize((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_FILESIZE))));
				message.setHandledSize((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_HANDLEDSIZE))));
				message.setFilePath(c.getString(c.getColumnIndex(KEY_CHATMESSAGE_FILEPATH)));
				message.setUrl(c.getString(c.getColumnIndex(KEY_CHATMESSAGE_URL)));
				message.setCreatedAt(c.getString(c
						.getColumnIndex(KEY_CREATED_AT)));

				// adding to chatmessage list
				messages.add(message);
			} while (c.moveToNext());
		}

		c.close();
		return messages;
	}
	
	/**
	 * get chatmessages by room id
	 */
	public List<ChatMessage> getAllChatMessagesByRoomId(int roomId) {
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		// All messages of one room, with no ORDER BY.
		String selectQuery = "SELECT * FROM " + TABLE_CHATMESSAGE
				+ " WHERE " + KEY_CHATMESSAGE_CHATROOM_ID + " = " + roomId;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				ChatMessage message = new ChatMessage();
				message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				message.setChatRoom((c
						.getInt(c.getColumnIndex(KEY_CHATMESSAGE_CHATROOM_ID))));
				message.setFromWho((c.getString(c
						.getColumnIndex(KEY_CHATMESSAGE_FROMWHO))));
				message.setToWho((c.getString(c
						.getColumnIndex(KEY_CHATMESSAGE_TOWHO))));
				message.setSid((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_SID))));
				message.setMessage((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_MESSAGE))));
				message.setSendMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_SENDMODE))));
				message.setNotificationMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_NOTIFICATIONMODE))));
				message.setPlayMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_PLAYMODE))));
				message.setSoundEffect((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_SOUNDEFFECT))));
				message.setReceived((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_HANDLED))));
				message.setRead((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_READ))));
				message.setPlayed((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_PLAYED))));
				message.setFileSize((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_FILESIZE))));
				message.setHandledSize((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_HANDLEDSIZE))));
				message.setFilePath(c.getString(c.getColumnIndex(KEY_CHATMESSAGE_FILEPATH)));
				message.setUrl(c.getString(c.getColumnIndex(KEY_CHATMESSAGE_URL)));
				message.setCreatedAt(c.getString(c
						.getColumnIndex(KEY_CREATED_AT)));

				// adding to chatmessage list
				messages.add(message);
			} while (c.moveToNext());
		}

		c.close();
		return messages;
	}
	
	/*
	 * get unread received messages of a room not sent by owner
	 */
	public List<ChatMessage> getAllChatMessagesByRoomIdWithUnread(int roomId, String owner) {
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		// Counts as unread a message in this room that was received, is not yet read and was not
		// sent by owner; a NULL fromwho is also left out, since comparing NULL with <> is never
		// true.
		String selectQuery = "SELECT * FROM " + TABLE_CHATMESSAGE
				+ " WHERE " + KEY_CHATMESSAGE_CHATROOM_ID + " = " + roomId
				+ " AND " + KEY_CHATMESSAGE_FROMWHO + " <> '" + escape(owner) + "'"
				+ " AND " + KEY_CHATMESSAGE_HANDLED + " = 1"
				+ " AND " + KEY_CHATMESSAGE_READ + " = 0";
		Log.e("DbgTag9", "selectQuery=" + selectQuery);
				
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				ChatMessage message = new ChatMessage();
				message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				message.setChatRoom((c
						.getInt(c.getColumnIndex(KEY_CHATMESSAGE_CHATROOM_ID))));
				message.setFromWho((c.getString(c
						.getColumnIndex(KEY_CHATMESSAGE_FROMWHO))));
				message.setToWho((c.getString(c
						.getColumnIndex(KEY_CHATMESSAGE_TOWHO))));
				message.setSid((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_SID))));
				message.setMessage((c.getString(c.getColumnIndex(KEY_CHATMESSAGE_MESSAGE))));
				message.setSendMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_SENDMODE))));
				message.setNotificationMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_NOTIFICATIONMODE))));
				message.setPlayMode((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_PLAYMODE))));
				message.setSoundEffect((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_SOUNDEFFECT))));
				message.setReceived((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_HANDLED))));
				message.setRead((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_READ))));
				message.setPlayed((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_PLAYED))));
				message.setFileSize((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_FILESIZE))));
				message.setHandledSize((c.getInt(c.getColumnIndex(KEY_CHATMESSAGE_HANDLEDSIZE))));
				message.setFilePath(c.getString(c.getColumnIndex(KEY_CHATMESSAGE_FILEPATH)));
				message.setUrl(c.getString(c.getColumnIndex(KEY_CHATMESSAGE_URL)));
				message.setCreatedAt(c.getString(c
						.getColumnIndex(KEY_CREATED_AT)));
				
				// adding to chatmessage list
				messages.add(message);
			} while (c.moveToNext());
		}
		
		c.close();
		return messages;
	}
		
	/*
	 * count unread received messages not sent by owner
	 */
	public int getAllChatMessagesCountWithUnread(String owner) {
		// Same unread rule as the per-room query, but across every room, returning only the row
		// count.
		String selectQuery = "SELECT * FROM " + TABLE_CHATMESSAGE
				+ " WHERE " + KEY_CHATMESSAGE_FROMWHO + " <> '" + escape(owner) + "'" 
				+ " AND " + KEY_CHATMESSAGE_HANDLED + " = 1 AND " + KEY_CHATMESSAGE_READ + " = 0";
				
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		int count = c.getCount();
		
		c.close();
		return count;
	}

	/**
	 * getting chatmessage count
	 */
	public int getChatMessageCount() {
		// Counts every message by cursor size.
		String countQuery = "SELECT\t* FROM " + TABLE_CHATMESSAGE;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(countQuery, null);

		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Only rows still at received 0 change, so messages already marked keep their value.
	 */
	public void updateAllChatMessageHandledWhenReceiving(int handled) {
		SQLiteDatabase db = this.getWritableDatabase();

		// updating row
		String updateQuery = "UPDATE " + TABLE_CHATMESSAGE + " SET "
				+ KEY_CHATMESSAGE_HANDLED + " = " + handled
				+ " WHERE " + KEY_CHATMESSAGE_HANDLED + " = 0";
		db.execSQL(updateQuery);
	}
	
	/**
	 * Sets received for exactly one message by id.
	 */
	public void updateChatMessageHandledById(int id, int handled) {
		SQLiteDatabase db = this.getWritableDatabase();

		// updating row
		String updateQuery = "UPDATE " + TABLE_CHATMESSAGE + " SET "
				+ KEY_CHATMESSAGE_HANDLED + " = " + handled
				+ " WHERE " + KEY_ID + " = " + id;
		db.execSQL(updateQuery);
	}
	
	/**
	 * Every row with this sid changes; passing an empty sid updates all messages that have no sid
	 * yet.
	 */
	public void updateChatMessageHandled(String sid, int handled) {
		SQLiteDatabase db = this.getWritableDatabase();

		// updating row
		String updateQuery = "UPDATE " + TABLE_CHATMESSAGE + " SET "
				+ KEY_CHATMESSAGE_HANDLED + " = " + handled
				+ " WHERE " + KEY_CHATMESSAGE_SID + " = '" + escape(sid) + "'";
		Log.e("DbgTag8", "updateChatMessageHandled=" + updateQuery);
		db.execSQL(updateQuery);
	}
	
	/**
	 * Attaches a sid to a message created without one, which removes it from the sid '' lookups.
	 */
	public void updateChatMessageSidById(int id, String new_sid) {
		SQLiteDatabase db = this.getWritableDatabase();

		// updating row
		String updateQuery = "UPDATE " + TABLE_CHATMESSAGE + " SET "
				+ KEY_CHATMESSAGE_SID + " = '" + escape(new_sid) + "'"
				+ " WHERE " + KEY_ID + " = " + id;
		db.execSQL(updateQuery);
	}
	
	public int updateChatMessageFilePath(String sid, String newFilePath) {
		SQLiteDatabase db = this.getWritableDatabase();

		// A bound argument is used here instead of escape; the return value is the number of rows
		// changed, 0 for an unknown sid.
		ContentValues values = new ContentValues();
		values.put(KEY_CHATMESSAGE_FILEPATH, newFilePath);

		// updating row
		int result = db.update(TABLE_CHATMESSAGE, values, KEY_CHATMESSAGE_SID
				+ " = ?", new String[] { sid });
		
		return result;
	}
	
	public int updateChatMessageUrl(String sid, String newUrl) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Same pattern as the file path update: bound sid, rows changed returned.
		ContentValues values = new ContentValues();
		values.put(KEY_CHATMESSAGE_URL, newUrl);
		
		// updating row
		int result = db.update(TABLE_CHATMESSAGE, values, KEY_CHATMESSAGE_SID
				+ " = ?", new String[] { sid });
		
		return result;
	}
	
	/**
	 * read is a bare integer; setting it to 1 removes the message from the unread queries.
	 */
	public void updateChatMessageRead(String sid, int read) {
		SQLiteDatabase db = this.getWritableDatabase();

		// updating row
		String updateQuery = "UPDATE " + TABLE_CHATMESSAGE + " SET "
				+ KEY_CHATMESSAGE_READ + " = " + read 
				+ " WHERE " + KEY_CHATMESSAGE_SID + " = '" + escape(sid) + "'";
		Log.e("DbgTag8", "updateChatMessageRead=" + updateQuery);
		db.execSQL(updateQuery);
	}
	
	/**
	 * Every row with this sid gets the played value.
	 */
	public void updateChatMessagePlayed(String sid, int played) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		String updateQuery = "UPDATE " + TABLE_CHATMESSAGE + " SET "
				+ KEY_CHATMESSAGE_PLAYED + " = " + played 
				+ " WHERE " + KEY_CHATMESSAGE_SID + " = '" + escape(sid) + "'";
		Log.e("DbgTag8", "updateChatMessageRead=" + updateQuery);
		db.execSQL(updateQuery);
	}
	
	public int updateChatMessageHandledSize(String sid, int newFileSize) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// The int value is stored through ContentValues into the NUMERIC-affinity column as an
		// integer.
		values.put(KEY_CHATMESSAGE_HANDLEDSIZE, newFileSize);
				
		// updating row
		return db.update(TABLE_CHATMESSAGE, values, KEY_CHATMESSAGE_SID + " = ?",
						new String[] { sid });
	}
	
	public int updateChatMessageFileSize(String sid, int newFileSize) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// Same as the handled size update but for filesize; callers get the number of rows
		// changed.
		values.put(KEY_CHATMESSAGE_FILESIZE, newFileSize);
		
		// updating row
		return db.update(TABLE_CHATMESSAGE, values, KEY_CHATMESSAGE_SID + " = ?",
				new String[] { sid });
	}
	
	/**
	 * Takes longs and updates both counters in one statement so a reader never sees one changed
	 * without the other.
	 */
	public int updateChatMessageHandledSizeAndFileSize(String sid, long newHandledSize, long newFileSize) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_CHATMESSAGE_HANDLEDSIZE, newHandledSize);
		values.put(KEY_CHATMESSAGE_FILESIZE, newFileSize);

		// updating row
		return db.update(TABLE_CHATMESSAGE, values, KEY_CHATMESSAGE_SID + " = ?",
				new String[] { sid });
	}
	
	/**
	 * Deleting a chatmessage
	 */
	public void deleteChatMessage(int id) {
		// Deletes one message by id through a bound argument.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_CHATMESSAGE, KEY_ID + " = ?",
				new String[] { String.valueOf(id) });
	}
	
	/**
	 * Deleting a chatmessage by sid
	 */
	public void deleteChatMessageBySid(String sid) {
		SQLiteDatabase db = this.getWritableDatabase();
		// String.valueOf turns a null sid into the text null, which then matches only rows holding
		// that word.
		db.delete(TABLE_CHATMESSAGE, KEY_CHATMESSAGE_SID + " = ?",
				new String[] { String.valueOf(sid) });
	}
	

	/**
	 * Deleting all chatmessages of a room
	 */
	public void deleteChatMessagesByRoomId(int roomId) {
		// Removes every message of a room; the room row itself stays.
		SQLiteDatabase db = this.getWritableDatabase();
		String deleteQuery = "DELETE FROM " + TABLE_CHATMESSAGE + " WHERE "
				+ KEY_CHATMESSAGE_CHATROOM_ID + " = " + roomId;
		db.execSQL(deleteQuery);
	}
	
	
	/*
	 * Creating a Notice
	 */
	public long createNotice(Notice notice) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// No duplicate check; type goes in as an integer and created_at is stamped now.
		ContentValues values = new ContentValues();
		values.put(KEY_NOTICE_TITLE, notice.getTitle());
		values.put(KEY_NOTICE_TYPE, notice.getType());
		values.put(KEY_NOTICE_INTENT, notice.getIntent());
		values.put(KEY_NOTICE_VISIBLE, notice.getVisible() ? 1 : 0);
		values.put(KEY_CREATED_AT, Utilities.getDateTime());
		
		// inserting row
		long todo_id = db.insert(TABLE_NOTICE, null, values);
		
		return todo_id;
	}
	
	/**
	 * Creating a Message Notice
	 */
	public long createMessageNotice(Notice notice) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_NOTICE_TITLE, notice.getTitle());
		// Type goes in as text, but the column's INTEGER affinity stores '4' as the number 4, so
		// these rows compare equal to rows from createNotice.
		values.put(KEY_NOTICE_TYPE, String.valueOf(notice.getType()));
		values.put(KEY_NOTICE_INTENT, notice.getIntent());
		values.put(KEY_NOTICE_VISIBLE, notice.getVisible() ? 1 : 0);
		values.put(KEY_CREATED_AT, Utilities.getDateTime());
		
		// inserting row
		long todo_id = db.insert(TABLE_NOTICE, null, values);
		
		return todo_id;
	}
	
	/*
	 * getting all Notices
	 */
	public List<Notice> getAllNotices() {
		// Every notice of every type; visible becomes true for any value above 0.
		String selectQuery = "SELECT * FROM " + TABLE_NOTICE;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		List<Notice> notices = new ArrayList<Notice>();
		if (c.moveToFirst()) {
			do {
				Notice notice = new Notice();
				notice.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				notice.setTitle(c.getString(c
						.getColumnIndex(KEY_NOTICE_TITLE)));
				notice.setType(c.getInt(c.getColumnIndex(KEY_NOTICE_TYPE)));
				notice.setIntent(c.getString(c.getColumnIndex(KEY_NOTICE_INTENT)));
				notice.setVisible((c.getInt(c.getColumnIndex(KEY_NOTICE_VISIBLE)) > 0));
				notice.setTime(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				
				// adding to notices list
				notices.add(notice);
			} while (c.moveToNext());
		}
		
		c.close();
		return notices;
	}
	
	/*
	 * getting all Visible Notices
	 */
	public List<Notice> getAllVisibleNotices() {
		// Lists only notices with visible above 0, which includes old rows given the default 1
		// during the version 4 upgrade.
		String selectQuery = "SELECT * FROM " + TABLE_NOTICE + " WHERE "
				+ KEY_NOTICE_VISIBLE + " > 0";
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		List<Notice> notices = new ArrayList<Notice>();
		if (c.moveToFirst()) {
			do {
				Notice notice = new Notice();
				notice.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				notice.setTitle(c.getString(c
						.getColumnIndex(KEY_NOTICE_TITLE)));
				notice.setType(c.getInt(c.getColumnIndex(KEY_NOTICE_TYPE)));
				notice.setIntent(c.getString(c.getColumnIndex(KEY_NOTICE_INTENT)));
				notice.setVisible((c.getInt(c.getColumnIndex(KEY_NOTICE_VISIBLE)) > 0));
				notice.setTime(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				
				// adding to notices list
				notices.add(notice);
			} while (c.moveToNext());
		}
		
		c.close();
		return notices;
	}
	
	/**
	 * get number of all visible notices
	 */
	public int getAllVisibleNoticesCount() {
		// Counts the same rows getAllVisibleNotices lists, by cursor size.
		String countQuery = "SELECT * FROM " + TABLE_NOTICE
				+ " WHERE " + KEY_NOTICE_VISIBLE + " > 0";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(countQuery, null);
		
		int count = c.getCount();
		c.close();
		return count;
	}
	
	/*
	 * getting all Invitation Notices
	 */
	public List<Notice> getInvitationNotices() {
		// Type 1 notices, the kind the invitation lookup and delete methods use.
		String selectQuery = "SELECT * FROM " + TABLE_NOTICE
				+ " WHERE " + KEY_NOTICE_TYPE + " = 1";
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		List<Notice> notices = new ArrayList<Notice>();
		if (c.moveToFirst()) {
			do {
				Notice notice = new Notice();
				notice.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				notice.setTitle(c.getString(c
						.getColumnIndex(KEY_NOTICE_TITLE)));
				notice.setType(c.getInt(c.getColumnIndex(KEY_NOTICE_TYPE)));
				notice.setIntent(c.getString(c.getColumnIndex(KEY_NOTICE_INTENT)));
				notice.setVisible((c.getInt(c.getColumnIndex(KEY_NOTICE_VISIBLE)) > 0));
				notice.setTime(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				
				// adding to notices list
				notices.add(notice);
			} while (c.moveToNext());
		}
		
		c.close();
		return notices;
	}
	
	public Notice getInvitationNoticeByIntent(String roster) {
		// First type 1 notice whose intent equals this roster name, or null.
		String selectQuery = "SELECT * FROM " + TABLE_NOTICE + " WHERE "
				+ KEY_NOTICE_TYPE + " = 1 AND "
				+ KEY_NOTICE_INTENT + " = '" + escape(roster) + "'";
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		
		Notice notice = null;
		if (c.moveToFirst()) {
			notice = new Notice();
			notice.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			notice.setTitle(c.getString(c.getColumnIndex(KEY_NOTICE_TITLE)));
			notice.setType(c.getInt(c.getColumnIndex(KEY_NOTICE_TYPE)));
			notice.setIntent(c.getString(c.getColumnIndex(KEY_NOTICE_INTENT)));
			notice.setVisible((c.getInt(c.getColumnIndex(KEY_NOTICE_VISIBLE)) > 0));
			notice.setTime(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
		}
		
		c.close();
		return notice;
	}
	
	public List<Notice> getMessageNoticesByTitle(String fileName) {
		// Comparing the integer column with the text '4' applies numeric affinity to the literal,
		// so it matches rows stored as the number 4.
		String selectQuery = "SELECT * FROM " + TABLE_NOTICE + " WHERE "
				+ KEY_NOTICE_TYPE + " = '4' AND "
				+ KEY_NOTICE_TITLE + " = '" + escape(fileName) + "'";
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		List<Notice> notices = new ArrayList<Notice>();
		if (c.moveToFirst()) {
			do {
				Notice notice = new Notice();
				notice.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				notice.setTitle(c.getString(c
						.getColumnIndex(KEY_NOTICE_TITLE)));
				// Type and visible are read as strings and parsed; a row with a null in either
				// column makes Integer.valueOf throw NumberFormatException.
				notice.setType(Integer.valueOf(c.getString(c.getColumnIndex(KEY_NOTICE_TYPE))));
				notice.setIntent(c.getString(c.getColumnIndex(KEY_NOTICE_INTENT)));
				notice.setVisible(Integer.valueOf(c.getString(c.getColumnIndex(KEY_NOTICE_VISIBLE))) > 0);
				notice.setTime(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				
				// adding to notices list
				notices.add(notice);
			} while (c.moveToNext());
		}
		
		c.close();
		return notices;
	}
	
	public List<Notice> getAnnouncementNoticesByTitle(String title) {
		// Type 3 notices with this exact title, read the same way as the message notices.
		String selectQuery = "SELECT * FROM " + TABLE_NOTICE + " WHERE "
				+ KEY_NOTICE_TYPE + " = '3' AND "
				+ KEY_NOTICE_TITLE + " = '" + escape(title) + "'";
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		List<Notice> notices = new ArrayList<Notice>();
		if (c.moveToFirst()) {
			do {
				Notice notice = new Notice();
				notice.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				notice.setTitle(c.getString(c
						.getColumnIndex(KEY_NOTICE_TITLE)));
				notice.setType(Integer.valueOf(c.getString(c.getColumnIndex(KEY_NOTICE_TYPE))));
				notice.setIntent(c.getString(c.getColumnIndex(KEY_NOTICE_INTENT)));
				notice.setVisible(Integer.valueOf(c.getString(c.getColumnIndex(KEY_NOTICE_VISIBLE))) > 0);
				notice.setTime(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				
				// adding to notices list
				notices.add(notice);
			} while (c.moveToNext());
		}
		
		c.close();
		return notices;
	}
	
	public List<Notice> getAnnouncementNotices() {
		// All type 3 notices, parsed from their string form like the title lookups.
		String selectQuery = "SELECT * FROM " + TABLE_NOTICE
				+ " WHERE " + KEY_NOTICE_TYPE + " = '3'";
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		List<Notice> notices = new ArrayList<Notice>();
		if (c.moveToFirst()) {
			do {
				Notice notice = new Notice();
				notice.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				notice.setTitle(c.getString(c
						.getColumnIndex(KEY_NOTICE_TITLE)));
				notice.setType(Integer.valueOf(c.getString(c.getColumnIndex(KEY_NOTICE_TYPE))));
				notice.setIntent(c.getString(c.getColumnIndex(KEY_NOTICE_INTENT)));
				notice.setVisible(Integer.valueOf(c.getString(c.getColumnIndex(KEY_NOTICE_VISIBLE))) > 0);
				notice.setTime(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				
				// adding to notices list
				notices.add(notice);
			} while (c.moveToNext());
		}
		
		c.close();
		return notices;
	}
	
	/**
	 * Updating a notice
	 */
	public int updateNotice(Notice notice) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_NOTICE_TITLE, notice.getTitle());
		values.put(KEY_NOTICE_TYPE, notice.getType());
		values.put(KEY_NOTICE_INTENT, notice.getIntent());
		values.put(KEY_NOTICE_VISIBLE, notice.getVisible() ? 1 : 0);
		// The update also resets created_at to now, so the time shown for a notice is its last
		// update rather than its creation.
		values.put(KEY_CREATED_AT, Utilities.getDateTime());
		
		// updating row
		return db.update(TABLE_NOTICE, values, KEY_ID + " = ?",
						new String[] { String.valueOf(notice.getId()) });
	}
	
	/**
	 * Deleting a notice
	 */
	public void deleteNotice(Notice notice) {
		// Only the notice's id is used; its other fields do not affect which row goes.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NOTICE, KEY_ID + " = ?",
						new String[] { String.valueOf(notice.getId()) });
	}
	
	/**
	 * Deleting a notice by id
	 */
	public void deleteNotice(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NOTICE, KEY_ID + " = ?",
						new String[] { String.valueOf(id) });
	}
	
	/**
	 * Deleting a invitation notice by roster
	 */
	public void deleteInvitationNotice(String roster) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes type 1 notices whose intent is this roster name, however many there are.
		String deleteQuery = "DELETE FROM " + TABLE_NOTICE
				+ " WHERE " + KEY_NOTICE_TYPE + " = 1"
				+ " AND " + KEY_NOTICE_INTENT + " = '" + escape(roster) + "'";
		db.execSQL(deleteQuery);
	}
	
	/**
	 * Deleting all notices of type 2
	 */
	public void deleteAllMadeFriendNotices() {
		SQLiteDatabase db = this.getWritableDatabase();
		String deleteQuery = "DELETE FROM " + TABLE_NOTICE
				+ " WHERE " + KEY_NOTICE_TYPE + " = 2";
		db.execSQL(deleteQuery);
	}
	
	
	/*
	 * Creating a category
	 */
	public long createAudioBookCategory(AudioBookCategory category) {
		SQLiteDatabase db = this.getWritableDatabase();
		Log.e("DbgTag7", "createAudioBookCategory");
		
		// No duplicate check, so the same model and category key can be stored more than once;
		// builtin is stored as 1 or 0.
		ContentValues values = new ContentValues();
		values.put(KEY_AUDIOBOOK_CATEGORY_MODEL, category.getModel());
		values.put(KEY_AUDIOBOOK_CATEGORY_CATEGORY_ID, category.getCategory());
		values.put(KEY_AUDIOBOOK_CATEGORY_NAME, category.getName());
		values.put(KEY_AUDIOBOOK_CATEGORY_PHOTO, category.getPhoto());
		values.put(KEY_AUDIOBOOK_CATEGORY_BUILTIN, category.isBuiltIn() ? 1 : 0);
		values.put(KEY_CREATED_AT, Utilities.getDateTime());
		
		// inserting row
		long todo_id = db.insert(TABLE_AUDIOBOOK_CATEGORY, null, values);
		
		return todo_id;
	}
	
	/**
	 * Update audiobook category name and path
	 */
	public void updateAudioBookCategoryTitleAndPath(int id, String dname, String path) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Changes name and photo of one category by id; model, key and builtin stay.
		String updateQuery = "UPDATE " + TABLE_AUDIOBOOK_CATEGORY
				+ " SET " + KEY_AUDIOBOOK_CATEGORY_NAME + " = '" + escape(dname) + "', "
				+ KEY_AUDIOBOOK_CATEGORY_PHOTO + " = '" + escape(path) + "' WHERE "
				+ KEY_ID + " = " + id;
		db.execSQL(updateQuery);
	}
	
	/*
	 * getting all builtin categories by model
	 */
	public List<AudioBookCategory> getAllBuiltInAudioBookCategories(String model) {
		// Builtin categories for one model in no set order.
		String selectQuery = "SELECT * FROM " + TABLE_AUDIOBOOK_CATEGORY
				+ " WHERE " + KEY_AUDIOBOOK_CATEGORY_BUILTIN + " = 1"
			    + " AND " + KEY_AUDIOBOOK_CATEGORY_MODEL + " = '" + escape(model) + "'";
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		List<AudioBookCategory> categories = new ArrayList<AudioBookCategory>();
		if (c.moveToFirst()) {
			do {
				AudioBookCategory category = new AudioBookCategory();
				category.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				category.setModel(c.getString(c.getColumnIndex(KEY_AUDIOBOOK_CATEGORY_MODEL)));
				category.setCategory(c.getString(c
						.getColumnIndex(KEY_AUDIOBOOK_CATEGORY_CATEGORY_ID)));
				category.setName(c.getString(c.getColumnIndex(KEY_AUDIOBOOK_CATEGORY_NAME)));
				category.setPhoto(c.getString(c.getColumnIndex(KEY_AUDIOBOOK_CATEGORY_PHOTO)));
				category.setBuiltIn((c.getInt(c.getColumnIndex(KEY_AUDIOBOOK_CATEGORY_BUILTIN)) != 0));
				category.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				
				// adding to categories list
				categories.add(category);
			} while (c.moveToNext());
		}
		
		c.close();
		return categories;
	}
	
	/*
	 * getting all not builtin categories by model
	 */
	public List<AudioBookCategory> getAllCloudAudioBookCategories(String model) {
		// Categories stored with builtin 0 for one model; together with the builtin query this
		// covers every category of that model.
		String selectQuery = "SELECT * FROM " + TABLE_AUDIOBOOK_CATEGORY
				+ " WHERE " + KEY_AUDIOBOOK_CATEGORY_BUILTIN + " = 0"
			    + " AND " + KEY_AUDIOBOOK_CATEGORY_MODEL + " = '" + escape(model) + "'";
				
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		List<AudioBookCategory> categories = new ArrayList<AudioBookCategory>();
		if (c.moveToFirst()) {
			do {
				AudioBookCategory category = new AudioBookCategory();
				category.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				category.setModel(c.getString(c.getColumnIndex(KEY_AUDIOBOOK_CATEGORY_MODEL)));
				category.setCategory(c.getString(c
						.getColumnIndex(KEY_AUDIOBOOK_CATEGORY_CATEGORY_ID)));
				category.setName(c.getString(c.getColumnIndex(KEY_AUDIOBOOK_CATEGORY_NAME)));
				category.setPhoto(c.getString(c.getColumnIndex(KEY_AUDIOBOOK_CATEGORY_PHOTO)));
				category.setBuiltIn((c.getInt(c.getColumnIndex(KEY_AUDIOBOOK_CATEGORY_BUILTIN)) != 0));
				category.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				
				// adding to categories list
				categories.add(category);
			} while (c.moveToNext());
		}
		
		c.close();
		return categories;
	}

	/*
	 * get category by model and category_id
	 */
	public AudioBookCategory getAudioBookCategory(String model, String category_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// First category with this model and key, or null when none matches.
		String selectQuery = "SELECT * FROM " + TABLE_AUDIOBOOK_CATEGORY
				+ " WHERE " + KEY_AUDIOBOOK_CATEGORY_MODEL + " = '" + escape(model) + "'"
				+ " AND " + KEY_AUDIOBOOK_CATEGORY_CATEGORY_ID + " = '" + escape(category_id) + "'";
		
		Cursor c = db.rawQuery(selectQuery, null);
		
		AudioBookCategory category = null;
		if (c != null) {
			if (c.moveToFirst()) {
				category = new AudioBookCategory();
				category.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				category.setModel(c.getString(c.getColumnIndex(KEY_AUDIOBOOK_CATEGORY_MODEL)));
				category.setCategory(c.getString(c
						.getColumnIndex(KEY_AUDIOBOOK_CATEGORY_CATEGORY_ID)));
				category.setName(c.getString(c.getColumnIndex(KEY_AUDIOBOOK_CATEGORY_NAME)));
				category.setPhoto(c.getString(c.getColumnIndex(KEY_AUDIOBOOK_CATEGORY_PHOTO)));
				category.setBuiltIn((c.getInt(c.getColumnIndex(KEY_AUDIOBOOK_CATEGORY_BUILTIN)) != 0));
				category.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
			}
		}
		
		c.close();
		return category;
	}
	
	/**
	 * Deleting a Category by id
	 */
	public void deleteAudioBookCategoryById(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes one category row; albums that reference its key are not removed.
		String deleteQuery = "DELETE FROM " + TABLE_AUDIOBOOK_CATEGORY
				+ " WHERE " + KEY_ID + " = " + id;
		db.execSQL(deleteQuery);
	}
	
	
	// Album table operation
	public long createAudioBookAlbum(AudioBookAlbum album) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// No duplicate check; the album is stored under whatever category text the model carries.
		ContentValues values = new ContentValues();
		values.put(KEY_AUDIOBOOK_ALBUM_CATEGORY_ID, album.getCategory());
		values.put(KEY_AUDIOBOOK_ALBUM_ALBUM_ID, album.getAlbum());
		values.put(KEY_AUDIOBOOK_ALBUM_NAME, album.getName());
		values.put(KEY_AUDIOBOOK_ALBUM_PHOTO, album.getPhoto());
		values.put(KEY_AUDIOBOOK_ALBUM_NOTE, album.getNote());
		values.put(KEY_CREATED_AT, Utilities.getDateTime());
		
		// inserting row
		long todo_id = db.insert(TABLE_AUDIOBOOK_ALBUM, null, values);
		
		return todo_id;
	}
	
	/**
	 * Update audiobook album name and photo
	 */
	public void updateAudioBookAlbumTitleAndPath(int id, String dname, String path) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Changes name and photo of one album by id.
		String updateQuery = "UPDATE " + TABLE_AUDIOBOOK_ALBUM
				+ " SET " + KEY_AUDIOBOOK_ALBUM_NAME + " = '" + escape(dname) + "', "
				+ KEY_AUDIOBOOK_ALBUM_PHOTO + " = '" + escape(path) + "' WHERE "
				+ KEY_ID + " = " + id;
		db.execSQL(updateQuery);
	}
	
	/*
	 * getting all album by category_id
	 */
	public List<AudioBookAlbum> getAllAudioBookAlbums(String category_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Albums whose stored category text equals category_id exactly, in no set order.
		String selectQuery = "SELECT * FROM " + TABLE_AUDIOBOOK_ALBUM 
				+ " WHERE " + KEY_AUDIOBOOK_ALBUM_CATEGORY_ID + " = '" + escape(category_id) + "'";
		
		Cursor c = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		List<AudioBookAlbum> albums = new ArrayList<AudioBookAlbum>();
		if (c.moveToFirst()) {
			do {
				AudioBookAlbum album = new AudioBookAlbum();
				album.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				album.setCategory(c.getString(c
						.getColumnIndex(KEY_AUDIOBOOK_ALBUM_CATEGORY_ID)));
				album.setAlbum(c.getString(c
						.getColumnIndex(KEY_AUDIOBOOK_ALBUM_ALBUM_ID)));
				album.setName(c.getString(c.getColumnIndex(KEY_AUDIOBOOK_ALBUM_NAME)));
				album.setPhoto(c.getString(c.getColumnIndex(KEY_AUDIOBOOK_ALBUM_PHOTO)));
				album.setNote(c.getString(c.getColumnIndex(KEY_AUDIOBOOK_ALBUM_NOTE)));
				album.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				
				// adding to albums list
				albums.add(album);
			} while (c.moveToNext());
		}
		
		c.close();
		return albums;
	}
	
	/**
	 * Deleting an Album by id
	 */
	public void deleteAudioBookAlbumById(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes one album row; its tracks stay in the track table.
		String deleteQuery = "DELETE FROM " + TABLE_AUDIOBOOK_ALBUM
				+ " WHERE " + KEY_ID + " = " + id;
		db.execSQL(deleteQuery);
	}

	
	// Track table operation
	/*
	 * Creating a Track
	 */
	public long createAudioBookTrack(AudioBookTrack track) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// No duplicate check; length is stored as an integer and read back with getInt.
		ContentValues values = new ContentValues();
		values.put(KEY_AUDIOBOOK_TRACK_ALBUM_ID, track.getAlbum());
		values.put(KEY_AUDIOBOOK_TRACK_TRACK_ID, track.getTrack());
		values.put(KEY_AUDIOBOOK_TRACK_NAME, track.getName());
		values.put(KEY_AUDIOBOOK_TRACK_URL, track.getURL());
		values.put(KEY_AUDIOBOOK_TRACK_AUDITION, track.getAudition());
		values.put(KEY_AUDIOBOOK_TRACK_LENGTH, track.getLength());
		values.put(KEY_CREATED_AT, Utilities.getDateTime());
		
		// inserting row
		long todo_id = db.insert(TABLE_AUDIOBOOK_TRACK, null, values);
		
		return todo_id;
	}
	
	/**
	 * Update audiobook track name and url
	 */
	public void updateAudioBookTrackTitleAndPath(int id, String dname, String url) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Changes name and url of one track by id; the audition value is left as it was.
		String updateQuery = "UPDATE " + TABLE_AUDIOBOOK_TRACK
				+ " SET " + KEY_AUDIOBOOK_TRACK_NAME + " = '" + escape(dname) + "', "
				+ KEY_AUDIOBOOK_TRACK_URL + " = '" + escape(url) + "' WHERE "
				+ KEY_ID + " = " + id;
		db.execSQL(updateQuery);
	}
	
	/*
	 * getting all Track by album_id
	 */
	public List<AudioBookTrack> getAllAudioBookTracks(String album_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Tracks whose stored album text equals album_id exactly, in no set order.
		String selectQuery = "SELECT * FROM " + TABLE_AUDIOBOOK_TRACK 
				+ " WHERE " + KEY_AUDIOBOOK_TRACK_ALBUM_ID + " = '" + escape(album_id) + "'";
		
		Cursor c = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		List<AudioBookTrack> tracks = new ArrayList<AudioBookTrack>();
		if (c.moveToFirst()) {
			do {
				AudioBookTrack track = new AudioBookTrack();
				track.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				track.setAlbum(c.getString(c
						.getColumnIndex(KEY_AUDIOBOOK_TRACK_ALBUM_ID)));
				track.setTrack(c.getString(c
						.getColumnIndex(KEY_AUDIOBOOK_TRACK_TRACK_ID)));
				track.setName(c.getString(c.getColumnIndex(KEY_AUDIOBOOK_TRACK_NAME)));
				track.setURL(c.getString(c.getColumnIndex(KEY_AUDIOBOOK_TRACK_URL)));
				track.setAudition(c.getString(c.getColumnIndex(KEY_AUDIOBOOK_TRACK_AUDITION)));
				track.setLength(c.getInt(c.getColumnIndex(KEY_AUDIOBOOK_TRACK_LENGTH)));
				track.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				
				// adding to tracks list
				tracks.add(track);
			} while (c.moveToNext());
		}
		
		c.close();
		return tracks;
	}
	
	/**
	 * Deleting an Track by id
	 */
	public void deleteAudioBookTrackById(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes one track row by id.
		String deleteQuery = "DELETE FROM " + TABLE_AUDIOBOOK_TRACK
				+ " WHERE " + KEY_ID + " = " + id;
		db.execSQL(deleteQuery);
	}
}
