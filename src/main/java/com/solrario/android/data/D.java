/*
 * Holds the app's shared constants: integer message codes, menu indices, durations and size units,
 * chat event types and values, command strings for the doll, query-string names and values for the
 * HTTP service, response field names and result codes, preference keys, and Intent action and
 * extra names. There is no logic here. Callers build messages, URLs and intents by appending a
 * value to one of these prefixes or by filling a format string with String.format. Every field is
 * static and all except SERVER_IP are final, so the values are fixed once the class has been
 * initialised.
 */
package com.solrario.android.data;

/**
 * Every member is static, so the class is used by name and never needs an instance.
 */
public class D {
	/**
	 * The message codes form blocks: 80–87, 161–163, 176–193 with gaps, 209–210 and 224–229. No
	 * two codes in this class share a value, so a single switch can tell every code apart.
	 */
	public static final int MESSAGE_FINISH_ACTIVITY = 80;
	public static final int MESSAGE_INITIATE_VIEW = 81;
	public static final int MESSAGE_UPDATE_VIEW = 82;
	public static final int MESSAGE_SHOW_TOAST = 83;
	public static final int MESSAGE_SHOW_CROUTON = 84;
	public static final int MESSAGE_HIDE_CROUTON = 85;
	public static final int MESSAGE_CANCEL_CROUTON = 86;
	public static final int MESSAGE_SHOW_DIALOG = 87;
	
	public static final int MESSAGE_ACCOUNT_SIGNED_IN = 161;
	public static final int MESSAGE_ACCOUNT_GOT_ROSTER = 162;
	public static final int MESSAGE_ACCOUNT_SIGN_IN_UNSUCCESSFULLY = 163;
	
	/**
	 * 176–183 run in a row, followed by 188, 192 and 193. 184–187 and 189–191 are unused here, so
	 * a new code in this block can take one of them without a clash.
	 */
	public static final int MESSAGE_CLIENT_RECEIVE_UNKNOWN = 176;
	public static final int MESSAGE_CLIENT_RECEIVE_PING = 177;
	public static final int MESSAGE_CLIENT_RECEIVE_SETSERVERIP = 178;
	public static final int MESSAGE_CLIENT_RECEIVE_SETACCOUNT = 179;
	public static final int MESSAGE_CLIENT_RECEIVE_SETALARM = 180;
	public static final int MESSAGE_CLIENT_RECEIVE_SETWIFI = 181;
	public static final int MESSAGE_CLIENT_LOGIN_CONNECT2SERVER = 182;
	public static final int MESSAGE_CLIENT_LOGOUT_UNREGISTER_CALLBACK = 183;
	public static final int MESSAGE_CLIENT_SEND_REGISTERTOY = 188;
	public static final int MESSAGE_CLIENT_SEND_ROSTER_REQUEST = 192;
	public static final int MESSAGE_CLIENT_SEND_OTA_STATUS_REQUEST = 193;
	
	public static final int MESSAGE_NETWORK_CONNECTED = 209;
	public static final int MESSAGE_NETWORK_DISCONNECTED = 210;
	
	public static final int MESSAGE_CHECK_INVITATION_SUCCESS = 224;
	public static final int MESSAGE_ADD_FRIEND_READY = 225;
	public static final int MESSAGE_INVITE_FRIEND_ERROR = 226;
	public static final int MESSAGE_UPDATED_INVITATION_LIST = 227;
	public static final int MESSAGE_GOT_GROUP_MEMBERS = 228;
	public static final int MESSAGE_DELETED_INVITATION = 229;
	
	/**
	 * Each field name includes its trailing "=". Stripping it from a token gives the value: for
	 * the token "sid=42", substring("sid=".length()) starts at index 4 and returns "42".
	 */
	public static final String MESSAGE_TEXT_MSG_FIELD_FROMWHO = "fromwho=";
	public static final String MESSAGE_TEXT_MSG_FIELD_GROUP_ID = "groupid=";
	public static final String MESSAGE_TEXT_MSG_FIELD_SID = "sid=";
	public static final String MESSAGE_TEXT_MSG_FIELD_CONTENT = "content=";
	/**
	 * These indices match the positions of the fields when a string built from
	 * EVENT_VALUE_MESSAGE_TEXT_MSG_FORMAT is split on single spaces. Token 0 is "*text-event", and
	 * tokens 1, 2 and 3 are fromwho, groupid and sid. Content comes last, so spaces inside it only
	 * add tokens after these positions. A space inside fromwho, groupid or sid would shift every
	 * later index.
	 */
	public static final int MESSAGE_TEXT_MSG_FIELD_FROMWHO_INDEX = 1;
	public static final int MESSAGE_TEXT_MSG_FIELD_GROUP_ID_INDEX = 2;
	public static final int MESSAGE_TEXT_MSG_FIELD_SID_INDEX = 3;
	
	/**
	 * NOTIFICATION_NEW_MESSAGE and NOTIFICATION_NEW_MESSAGE_ID are equal, so either one names the
	 * same notification. Android's NotificationManager identifies a notification by tag and id
	 * together, so posting again with this tag and id replaces the earlier notification instead of
	 * adding another.
	 */
	public static final String NOTIFICATION_TAG_MESSAGE = "Message";
	public static final int NOTIFICATION_NEW_MESSAGE = 970769;
	public static final int NOTIFICATION_NEW_MESSAGE_ID = 970769;
	
	/**
	 * Each photo menu numbers its items from 0, so the same values repeat across menus and should
	 * only be compared within one menu. The personal menu has an extra default-photo item, which
	 * moves its cancel item to 3 rather than 2.
	 */
	public static final int PHOTO_MENU_REGISTRATION_TAKE = 0;
	public static final int PHOTO_MENU_REGISTRATION_PICK = 1;
	public static final int PHOTO_MENU_REGISTRATION_CANCEL = 2;

	public static final int PHOTO_MENU_DOLL_TAKE = 0;
	public static final int PHOTO_MENU_DOLL_PICK = 1;
	public static final int PHOTO_MENU_DOLL_CANCEL = 2;
	
	public static final int PHOTO_MENU_PERSONAL_TAKE = 0;
	public static final int PHOTO_MENU_PERSONAL_PICK = 1;
	public static final int PHOTO_MENU_PERSONAL_USE_DEFAULT = 2;
	public static final int PHOTO_MENU_PERSONAL_CANCEL = 3;

    /**
     * These negative values equal SERVICE_RESULT_INTERNAL_ERR_INIT (-1) and
     * SERVICE_RESULT_INTERNAL_ERR_NOT_NUMERIC (-2). A caller must know which of the two sets a
     * returned number belongs to.
     */
    public static final int PHOTO_ERR_DISCONNECTED = -1;
    public static final int PHOTO_ERR_ALREADY_DEFAULT = -2;

    /**
     * String.format fills the single %s: with "42" it yields "md_photo_42.jpg".
     */
    public static final String PHOTO_FILE_FORMAT = "md_photo_%s.jpg";
	
	/**
	 * Multi-character separators. If either one is passed to String.split it is read as a regular
	 * expression, where * is a quantifier. In "#*#_W#", for example, "#*" matches zero or more #
	 * characters. To match the text literally it would need Pattern.quote.
	 */
	public static final String WIFI_SPLIT_POUND_SIGN = "#*#_W#";
	public static final String WIFI_SPLIT_COLON_SIGN = ":*:_W:";
	
	/**
	 * The .pcm values are whole file names. The music extension starts with its own dot, so it is
	 * appended directly: "song" + VOICE_MUSIC_EXTENDED_NAME gives "song.mp3".
	 */
	public static final String VOICE_FILE_GHOST_BACKGROUD = "ghostbackground.pcm";
	public static final String VOICE_FILE_VOICE_MAGIC_TARGET = "voice_magic_target.pcm";
	public static final String VOICE_FILE_VOICE_MAGIC_SOURCE = "voice_magic_source.pcm";
	public static final String VOICE_MUSIC_EXTENDED_NAME = ".mp3";
	
	/**
	 * ONE_SECOND is 1000 and ONE_MIN is 60000, so these durations are in milliseconds. They are
	 * not listed in size order: HALF_SECOND (500) is shorter than VERYSHORT (800).
	 */
	public static final int MD_DURATION_VERYLONG = 8000;
	public static final int MD_DURATION_LONG = 5000;
	public static final int MD_DURATION_MEDIUM = 3000;
	public static final int MD_DURATION_SHORT = 1500;
	public static final int MD_DURATION_VERYSHORT = 800;
	public static final int MD_DURATION_HALF_SECOND = 500;
	public static final int MD_DURATION_ONE_SECOND = 1000;
	public static final int MD_DURATION_HALF_MIN = 30000;
	public static final int MD_DURATION_ONE_MIN = 60000;
	
	/**
	 * Contains the regular-expression metacharacters * and ?, so it matches literally only with
	 * plain string methods such as indexOf, or after Pattern.quote.
	 */
	public static final String MD_SPAN_STRING = "@*?123";
	
	/**
	 * MEGA is KILO × KILO (1024 × 1024 = 1048576), so 3 × MEGA is 3145728 bytes. These are ints:
	 * MEGA × 2048 reaches 2^31 and overflows, so large byte counts should be widened to long
	 * before multiplying.
	 */
	public static final int MEGA = 1048576;
	public static final int KILO = 1024;
	
	/**
	 * An ID is framed by these two strings: "MO" + "1234" + "OR" gives "MO1234OR". Both ends are
	 * two characters, so substring(2, length - 2) recovers the middle part.
	 */
	public static final String MD_UNIQUE_ID_PREFIX = "MO";
	public static final String MD_UNIQUE_ID_POSTFIX = "OR";
	
	/**
	 * Both values are text. SEED_AUDIOBOOK_CATEGORY is compared as a string, so "29" does not
	 * equal "029".
	 */
	public static final String MODEL_SEED = "MD2SEED01";
	public static final String SEED_AUDIOBOOK_CATEGORY = "29";
	
	/**
	 * The prefix is 7 characters long. startsWith tells such values apart, and substring(7)
	 * removes the prefix.
	 */
	public static final String AUDIOBOOK_BUILTIN_PREFIX = "file://";
	
	/**
	 * Three-digit, zero-padded strings. "1" does not equal "001", so any value compared with these
	 * must keep the padding.
	 */
	public static final String FUNCTION_DOLL_GROUP = "001";
	public static final String FUNCTION_BUILTIN_AUDIOBOOK = "002";
	public static final String FUNCTION_G_SENSOR = "003";
	public static final String FUNCTION_SCHEDULE_TO_PLAY = "004";

	/**
	 * The types run 1 to 4, and 0 is not assigned to any of them.
	 */
	public static final int NOTIFICATION_TYPE_VOICE = 1;
	public static final int NOTIFICATION_TYPE_MP3 = 2;
	public static final int NOTIFICATION_TYPE_TEXT = 3;
	public static final int NOTIFICATION_TYPE_AUDIOBOOK = 4;
	
	public static final String MORE_THAN_9 = "9+";
	
	/**
	 * Keys for notification payloads. "user", "display" and "sid" also appear as service response
	 * and intent field names, so one parsed map can use either set.
	 */
	public static final String NOTIFICATION_FIELD_TYPE = "type";
	public static final String NOTIFICATION_FIELD_USER = "user";
	public static final String NOTIFICATION_FIELD_DISPLAY = "display";
	public static final String NOTIFICATION_FIELD_SID = "sid";
	
	/**
	 * The four switch words are lowercase text, compared exactly.
	 */
	public static final String NOTIFICATION_ON = "on";
	public static final String NOTIFICATION_OFF = "off";
	public static final String NOTIFICATION_GET = "get";
	public static final String NOTIFICATION_SET = "set";
	
	/**
	 * Sent as the string "1", not as an int.
	 */
	public static final String NOTIFICATION_PLATFORM = "1";
	
	public static final String EVENT_VALUE_PRESENCE_STATUS_CHAT_DO_NOT_MOVE = "notmove";
	
	/**
	 * "sync*" begins with "sync". A startsWith("sync") test therefore matches both values, and
	 * only an equals test separates the automatic sync from the plain one.
	 */
	public static final String EVENT_VALUE_GROUP_AUTO_SYNC = "sync*";
	public static final String EVENT_VALUE_GROUP_SYNC = "sync";
	
	/**
	 * Several types are prefixes of others: "url_recv" begins "url_recv_link", "url_recv_progress"
	 * and "url_recv_end", and "ftp_send" begins its two longer variants. Dispatch has to use exact
	 * comparison, or the short type would capture the longer ones.
	 */
	public static final String EVENT_TYPE_STATE = "state";
	public static final String EVENT_TYPE_MESSAGE_SENT = "message_send";
	public static final String EVENT_TYPE_MESSAGE_RECEIVED = "message_recv";
	public static final String EVENT_TYPE_URL_RECEIVE = "url_recv";
	public static final String EVENT_TYPE_URL_RECEIVE_LINK = "url_recv_link";
	public static final String EVENT_TYPE_URL_RECEIVING = "url_recv_progress";
	public static final String EVENT_TYPE_URL_RECEIVED = "url_recv_end";
	public static final String EVENT_TYPE_FTP_SEND = "ftp_send";
	public static final String EVENT_TYPE_FTP_SENDING = "ftp_send_progress";
	public static final String EVENT_TYPE_FTP_SENT = "ftp_send_end";
	public static final String EVENT_TYPE_FTP_ERROR = "ftp_error";
	public static final String EVENT_TYPE_VCARD_RECEIVED = "vcard_get";
	public static final String EVENT_TYPE_ROSTER = "roster";
	public static final String EVENT_TYPE_PEER = "peer";
	public static final String EVENT_TYPE_JID = "jid";
	public static final String EVENT_TYPE_GROUP = "group";
	
	/**
	 * The presence types share the prefixes "presence_status_" and "presence_", so the same
	 * exact-match rule applies to them.
	 */
	public static final String EVENT_TYPE_PRESENCE_STATUS_CHAT = "presence_status_chat";
	public static final String EVENT_TYPE_PRESENCE_STATUS_AWAY = "presence_status_away";
	public static final String EVENT_TYPE_PRESENCE_ON = "presence_on";
	public static final String EVENT_TYPE_PRESENCE_OFF = "presence_off";
	
	/**
	 * Has the same value "type" as NOTIFICATION_FIELD_TYPE and SERVICE_COMMAND_FIELD_TYPE.
	 */
	public static final String EVENT_TYPE = "type";
	public static final String EVENT_VALUE_STATE_CONNECTED = "connected";
	public static final String EVENT_VALUE_STATE_CONNECTING = "connecting";
	public static final String EVENT_VALUE_STATE_DISCONNECTED = "disconnected";
	public static final String EVENT_VALUE_STATE_DISCONNECTED_CONFLICT = "conflict";
	/**
	 * This value is a whole sentence rather than a short token. Any equals check against it
	 * depends on the exact wording, case and final period.
	 */
	public static final String EVENT_VALUE_STATE_DISCONNECTED_AUTHENTICATION_FAIL = "Legacy client authentication failed.";
	public static final String EVENT_VALUE_STATE_FINISH = "finish";
	/**
	 * Like the state values above, this is compared as exact lowercase text.
	 */
	public static final String EVENT_VALUE_MD5_SUCCESS = "md5success";
	
	public static final String EVENT_VALUE_FTP_FORBIDDEN = "forbidden";
	public static final String EVENT_VALUE_FTP_TIMEOUT = "timeout";
	
	/**
	 * All three doll-status prefixes begin with "messagestatus type=", and the last two also share
	 * "messagestatus type=OTA". Each is longer than that shared start, so a startsWith test on the
	 * full prefix picks exactly one of them.
	 */
	public static final String EVENT_VALUE_MESSAGE_DOLL_ADDED_PREFIX = "messagestatus type=LOGINEDSTATUS APNAME=";
	public static final String EVENT_VALUE_MESSAGE_DOLL_STATUS_PREFIX = "messagestatus type=OTASTATUS";
	public static final String EVENT_VALUE_MESSAGE_DOLL_UPDATE_PREFIX = "messagestatus type=OTAUPDATE";
	
	/**
	 * The two get commands take no argument and end without a space. The set command ends in a
	 * space so its argument can be appended directly: VOLUME_SET + 5 gives "*remote-setvolume 5".
	 */
	public static final String EVENT_VALUE_MESSAGE_DOLL_BATTERY_GET = "*remote-gethwtempbat";
	public static final String EVENT_VALUE_MESSAGE_DOLL_VOLUME_GET = "*remote-getvolume";
	public static final String EVENT_VALUE_MESSAGE_DOLL_VOLUME_SET = "*remote-setvolume ";
	
	/**
	 * Built from the prefix by concatenating constants. String.format with "ap1" and "kid01"
	 * yields "messagestatus type=LOGINEDSTATUS APNAME=ap1 ACCOUNTNAME=kid01".
	 */
	public static final String EVENT_VALUE_MESSAGE_DOLL_ADDED = EVENT_VALUE_MESSAGE_DOLL_ADDED_PREFIX + "%s" + " " + "ACCOUNTNAME=%s";
	/**
	 * "ACCOUNTNAME=" is 12 characters, so the account name starts at indexOf(this) + 12 in a
	 * string built from the format above.
	 */
	public static final String EVENT_VALUE_MESSAGE_DOLL_ADDED_FIELD_ACCOUNTNAME = "ACCOUNTNAME=";
	
	/**
	 * These outgoing event strings start with "*". Each one ends in the name of the field whose
	 * value follows ("time=", "jid="), so the value is appended with no separator.
	 */
	public static final String EVENT_VALUE_MESSAGE_GROUP_REQUEST = "*sync_group_invite";
	public static final String EVENT_VALUE_MESSAGE_TEXT_MSG_PREFIX = "*text-event fromwho=";
	public static final String EVENT_VALUE_MESSAGE_DOLLGROUP_SYNC = "*dollgroup-sync-event time=";
	public static final String EVENT_VALUE_MESSAGE_DOLLGROUP_ADD = "*dollgroup-add-event jid=";
	public static final String EVENT_VALUE_MESSAGE_DOLLGROUP_DEL = "*dollgroup-del-event jid=";
	/**
	 * String.format with "a", "g1", "s9" and "hi there" yields "*text-event fromwho=a groupid=g1
	 * sid=s9 content=hi there". Splitting on spaces puts the three indexed fields at 1–3, and "hi"
	 * and "there" land at 4 and 5.
	 */
	public static final String EVENT_VALUE_MESSAGE_TEXT_MSG_FORMAT = EVENT_VALUE_MESSAGE_TEXT_MSG_PREFIX + "%s" + " " + "groupid=%s" + " " + "sid=%s" + " " + "content=%s";
	/**
	 * Both prefixes end in a space, which keeps them apart. "*remote-audiobook " is not a prefix
	 * of "*remote-audiobook-builtin " because the characters after "audiobook" differ (a space
	 * against a hyphen).
	 */
	public static final String EVENT_VALUE_MESSAGE_AUDIOBOOK_PLAY = "*remote-audiobook ";
	public static final String EVENT_VALUE_MESSAGE_AUDIOBOOK_PLAY_BUILTIN = "*remote-audiobook-builtin ";
	/**
	 * The message's sid is appended directly after "sid=".
	 */
	public static final String EVENT_VALUE_MESSAGE_READ_PREFIX = "*message-event event=read sid=";
	/**
	 * The group id follows "gid=", and the friend events below take a jid after "jid=".
	 */
	public static final String EVENT_VALUE_MESSAGE_DOLL_DELETE = "*group-del-event gid=";
	public static final String EVENT_VALUE_MESSAGE_FRIEND_ADDING = "*add_friend_event jid=";
	public static final String EVENT_VALUE_MESSAGE_FRIEND_DELETE = "*delete_friend_event jid=";
	/**
	 * OTANOTIFY has no leading "*", unlike the remote commands, and "status" is shared with
	 * SERVICE_RESPONSE_FIELD_STATUS.
	 */
	public static final String EVENT_VALUE_MESSAGE_OTA_NOTIFY = "OTANOTIFY";
	public static final String EVENT_VALUE_MESSAGE_OTA_ISOTASE = "isotase";
	public static final String EVENT_VALUE_MESSAGE_OTA_STATUS = "status";

    /**
     * The get command takes no argument. The set command ends in a space so the language value can
     * be appended directly.
     */
    public static final String EVENT_VALUE_MESSAGE_OTA_GET_LANGUAGE = "*remote-getlanguagesetting";
    public static final String EVENT_VALUE_MESSAGE_OTA_SET_LANGUAGE = "*remote-setlanguagesetting ";

    /**
     * Ends with "#", so the Wi-Fi payload is appended right after it with no extra separator.
     */
    public static final String EVENT_VALUE_MESSAGE_DOLL_WIFI_SET = "*remote-setwifisetting#";

    public static final String EVENT_VALUE_MESSAGE_PROFILE_UPDATE = "*profile-update";
	
	/**
	 * Starts with "@", so appending it to a user name gives a bare XMPP address of the form
	 * name@domain. In XMPP addressing a resource such as SERVER_RESOURCE follows the domain after
	 * a "/".
	 */
	public static final String SERVER_DOMAIN = "@bbserver-virtualbox";
	public static final String SERVER_RESOURCE = "solrario";
	
    /**
     * The only non-final field. SERVICE_URL and SERVICE_STORE_URL are built from its value once,
     * when the class initialises, so assigning SERVER_IP afterwards leaves those two URLs
     * unchanged.
     */
    public static String SERVER_IP        			= "chat-server.example";
    public static final String SERVICE_PORT   		= "9090";
    public static final String SERVICE_PROTOCOL		= "http";
    public static final String SERVICE_COMMAND_SECRET = "SERVICE_SECRET_PLACEHOLDER";
	/**
	 * Both URLs end in "?", so parameters are appended as name=value pairs joined by "&". For
	 * example, SERVICE_URL + "type=" + SERVICE_COMMAND_TYPE_QUERY ends in "?type=query".
	 */
	public static final String SERVICE_URL 			= SERVICE_PROTOCOL + "://" + SERVER_IP + ":" + SERVICE_PORT + "/plugins/solrario/mooredollservice?";
	public static final String SERVICE_STORE_URL	= SERVICE_PROTOCOL + "://" + SERVER_IP + ":" + SERVICE_PORT + "/plugins/mdstore/mdstoreservice?";
	
	/**
	 * The key "result" is also SERVICE_RESPONSE_FIELD_RESULT. The success and fail values are
	 * lowercase text, compared exactly.
	 */
	public static final String SOCKET_UDP_RESPONSE_RESULT = "result";
	public static final String SOCKET_UDP_RESPONSE_RESULT_SUCCESS = "success";
	public static final String SOCKET_UDP_RESPONSE_RESULT_FAIL = "fail";

    /**
     * Contact and store entries come in variants with a region suffix (KO, RU) and an unsuffixed
     * default. Not every region has every kind of entry: SERVICE_COUNTER exists only for RU.
     */
    public static final String SERVICE_MAIL_KO 	 	= "support@kr-distributor.example";
    public static final String SERVICE_MAIL_RU 	 	= "service@ru-distributor.example";
    public static final String SERVICE_MAIL 	 	= "feedback@doll-vendor.example";
    public static final String SERVICE_FACEBOOK_KO	= "https://www.facebook.com/example.doll.kr";
    public static final String SERVICE_FACEBOOK  	= "https://www.facebook.com/example.doll";
    public static final String SERVICE_VK 			= "http://vk.com/club000000000";
    public static final String SERVICE_MARKET_KO  	= "http://kr.doll-vendor.example/";
    public static final String SERVICE_MARKET_RU  	= "http://www.ru-distributor.example";
    public static final String SERVICE_MARKET  		= "http://www.doll-vendor.example/";
    public static final String SERVICE_COUNTER_RU   = "https://support-ru.example/support/";

    /**
     * Service and privacy pages come in pairs for each language suffix (KO, CN, JA, RU), plus an
     * unsuffixed pair for the default.
     */
    public static final String SERVICE_URL_SERVICE_KO = "http://www.doll-vendor.example/M_Service_ko.aspx";
    public static final String SERVICE_URL_PRIVACY_KO = "http://www.doll-vendor.example/M_Privacy_ko.aspx";
    public static final String SERVICE_URL_SERVICE_CN = "http://www.doll-vendor.example/M_Service_cn.aspx";
    public static final String SERVICE_URL_PRIVACY_CN = "http://www.doll-vendor.example/M_Privacy_cn.aspx";
    public static final String SERVICE_URL_SERVICE_JA = "http://www.doll-vendor.example/M_Service_ja.aspx";
    public static final String SERVICE_URL_PRIVACY_JA = "http://www.doll-vendor.example/M_Privacy_ja.aspx";
    public static final String SERVICE_URL_SERVICE_RU = "http://www.doll-vendor.example/M_Service_ru.aspx";
    public static final String SERVICE_URL_PRIVACY_RU = "http://www.doll-vendor.example/M_Privacy_ru.aspx";
    public static final String SERVICE_URL_SERVICE = "http://www.doll-vendor.example/M_Service.aspx";
    public static final String SERVICE_URL_PRIVACY = "http://www.doll-vendor.example/M_Privacy.aspx";

    /**
     * Held as a string of digits, not as a number.
     */
    public static final String DEFAULT_COUNTRY_CODE = "886";
	
	/**
	 * "success" here is the same text as SOCKET_UDP_RESPONSE_RESULT_SUCCESS, so the two can only
	 * be told apart by context.
	 */
	public static final String OTA_STATUS_INIT							= "initial";
	public static final String OTA_STATUS_START							= "start";
	public static final String OTA_STATUS_VERIFICATION					= "verification";
	public static final String OTA_STATUS_DOWNLOADING					= "downloading";
	public static final String OTA_STATUS_REFRESHING					= "refreshing";
	public static final String OTA_STATUS_SUCCESS						= "success";
	
	/**
	 * Preference key names. The album and track keys end in "_" because an id is appended:
	 * ALBUM_UPDATE_TIME + "12" gives "audiobook_album_update_12". The category key has no suffix
	 * and is used as a single key.
	 */
	public static final String APP_SETTINGS_IS_READ_QUESTION   = "guide_question";
	public static final String APP_SETTINGS_IS_READ_GUIDE_01   = "guide_01";
	public static final String APP_SETTINGS_IS_READ_GUIDE_02   = "guide_02";
	public static final String APP_SETTINGS_IS_READ_GUIDE_03   = "guide_03";
	public static final String APP_SETTINGS_IS_READ_GUIDE_04   = "guide_04";
	public static final String APP_SETTINGS_DENIED_LOCATION  = "denied_location";
	public static final String APP_SETTINGS_NOTIFICATION	   = "notification";
	public static final String APP_SETTINGS_AUDIOBOOK_CATEGORY_UPDATE_TIME		= "audiobook_category_update";
	public static final String APP_SETTINGS_AUDIOBOOK_ALBUM_UPDATE_TIME			= "audiobook_album_update_";
	public static final String APP_SETTINGS_AUDIOBOOK_TRACK_UPDATE_TIME			= "audiobook_track_update_";
	
	/**
	 * Consecutive ints 0–3. SERVICE_RESPONSE_VALUE_ONLINE and _OFFLINE below give the same kind of
	 * information as strings, so the two forms must be converted between explicitly.
	 */
	public static final int TOY_ONLINE_STATUS_STANDBY    = 0;
	public static final int TOY_ONLINE_STATUS_PICKUP     = 1;
	public static final int TOY_ONLINE_STATUS_PLAYAPP    = 2;
	public static final int TOY_ONLINE_STATUS_OFFLINE    = 3;

	/**
	 * Values for the "type" parameter (SERVICE_COMMAND_FIELD_TYPE). They are case-sensitive and
	 * mix lowercase and camelCase. "sms" and "token" are also used as field names, so their
	 * meaning depends on whether they appear as a key or a value.
	 */
	public static final String SERVICE_COMMAND_TYPE_SEARCH_FRIENDS					= "search";
	public static final String SERVICE_COMMAND_TYPE_ACTIVATE_ACCOUNT				= "enable";
	public static final String SERVICE_COMMAND_TYPE_DELETE							= "delete";
	public static final String SERVICE_COMMAND_TYPE_ADD_ACCOUNT						= "add";
	public static final String SERVICE_COMMAND_TYPE_QUERY							= "query";
	public static final String SERVICE_COMMAND_TYPE_TOY_STATUS						= "toyStatus";
	public static final String SERVICE_COMMAND_TYPE_ADD_FRIENDS						= "add_friend";
	public static final String SERVICE_COMMAND_TYPE_DELETE_FRIENDS					= "delete_friend";
	public static final String SERVICE_COMMAND_TYPE_RESEND_PASSCODE_SMS 			= "sms";
	public static final String SERVICE_COMMAND_TYPE_CHANGE_PWD						= "changepwd";
	public static final String SERVICE_COMMAND_TYPE_CHANGE_BIND_CELLPHONE 			= "bind";
	public static final String SERVICE_COMMAND_TYPE_INVITE_GROUP					= "inviteFamilyGroup";
	public static final String SERVICE_COMMAND_TYPE_UPDATE_FAMILY_GROUP 			= "updateFamilyGroup";
	public static final String SERVICE_COMMAND_TYPE_DELETE_INVITATION				= "deleteInvitation";
	public static final String SERVICE_COMMAND_TYPE_GET_INVITERS					= "getInviters";
	public static final String SERVICE_COMMAND_TYPE_GET_INVITEES					= "getInvitees";
	public static final String SERVICE_COMMAND_TYPE_GET_INVITEE_DOLLS				= "getDollInvitees";
	public static final String SERVICE_COMMAND_TYPE_GET_TOKEN						= "token";
	public static final String SERVICE_COMMAND_TYPE_GET_TOY_GROUP					= "getToyGroup";
	public static final String SERVICE_COMMAND_TYPE_UPDATE_TOY_GROUP                = "updateToyGroup";
	public static final String SERVICE_COMMAND_TYPE_GET_MODEL_BY_MAC				= "getToyModelByMac";
	public static final String SERVICE_COMMAND_TYPE_GET_MODEL						= "getModel";
	public static final String SERVICE_COMMAND_TYPE_GET_VOICE_LANGUAGE				= "getToyLanguagesByJid";
	public static final String SERVICE_COMMAND_TYPE_GET_VOICE_LANGUAGE_LIST			= "getToyLanguagesList";
	public static final String SERVICE_COMMAND_TYPE_GET_FW_VERSION					= "ota";
	public static final String SERVICE_COMMAND_TYPE_GET_FUNCTION_BY_MAC				= "getToyFunctionsByMac";
	public static final String SERVICE_COMMAND_TYPE_GET_FUNCTION_BY_JID				= "getToyFunctionsByJid";
	public static final String SERVICE_COMMAND_TYPE_IPUSH_INFO						= "ipushinfo";
	public static final String SERVICE_COMMAND_TYPE_GET_AUDIOBOOK_CATEGORY			= "getStoreCategoriesByJidAndEmbed";
	public static final String SERVICE_COMMAND_TYPE_GET_AUDIOBOOKS_BY_JID_AND_KEYWORD	= "getAudiobooksByJidAndKeyword";
	public static final String SERVICE_COMMAND_TYPE_GET_GROUP_MEMBERS				= "getGroupMembers";
	public static final String SERVICE_COMMAND_TYPE_GET_OWNERS_TOY_BY_JID			= "getOwnersToyByJid";
	
	/**
	 * Query parameter names for SERVICE_URL and SERVICE_STORE_URL. For example, "type=" +
	 * SERVICE_COMMAND_TYPE_CHANGE_PWD + "&" + SERVICE_COMMAND_FIELD_ORIGINAL_PASSWORD + "=..."
	 * sends a password change with its old password.
	 */
	public static final String SERVICE_COMMAND_FIELD_SECRET 						= "secret";
	public static final String SERVICE_COMMAND_FIELD_TYPE 							= "type";
	public static final String SERVICE_COMMAND_FIELD_PHONES	 						= "phones";
	public static final String SERVICE_COMMAND_FIELD_LANGUAGE						= "language";
	public static final String SERVICE_COMMAND_FIELD_PHONE	 						= "phone";
	public static final String SERVICE_COMMAND_FIELD_SMS		 					= "sms";
	public static final String SERVICE_COMMAND_FIELD_PASSWORD		 				= "password";
	public static final String SERVICE_COMMAND_FIELD_ORIGINAL_PASSWORD				= "oldpwd";
	public static final String SERVICE_COMMAND_FIELD_NEW_PASSWORD	 				= "newpwd";
	public static final String SERVICE_COMMAND_FIELD_GID		 					= "gid";
	public static final String SERVICE_COMMAND_FIELD_GROUP 							= "group";
	public static final String SERVICE_COMMAND_FIELD_INVITEE 						= "invitee";
	public static final String SERVICE_COMMAND_FIELD_COUNTRY_CODE					= "countryCode";
	public static final String SERVICE_COMMAND_FIELD_MAC	 						= "mac";
	public static final String SERVICE_COMMAND_FIELD_FIND_MAC						= "findMac";
	public static final String SERVICE_COMMAND_FIELD_FIND_MAC2						= "findMac2";
	public static final String SERVICE_COMMAND_FIELD_JID	 						= "jid";
	public static final String SERVICE_COMMAND_FIELD_TIMESTAMP						= "timestamp";
	public static final String SERVICE_COMMAND_FIELD_TOKEN	 						= "token";
	public static final String SERVICE_COMMAND_FIELD_KIND		 					= "kind";
	public static final String SERVICE_COMMAND_FIELD_USER_NAME 						= "username";
	public static final String SERVICE_COMMAND_FIELD_TOY 							= "toy";
	public static final String SERVICE_COMMAND_FIELD_TOY_GROUP                      = "toy_group";
	public static final String SERVICE_COMMAND_FIELD_HARDWARE 						= "hw";
	public static final String SERVICE_COMMAND_FIELD_COUNTRY 						= "country";
	public static final String SERVICE_COMMAND_FIELD_CATEGORY 						= "category";
	public static final String SERVICE_COMMAND_FIELD_ALBUM 							= "album";
	public static final String SERVICE_COMMAND_FIELD_KEYWORD 						= "keyword";
	public static final String SERVICE_COMMAND_FIELD_FORCE							= "force";
	public static final String SERVICE_COMMAND_FIELD_EMBED							= "embed";
	public static final String SERVICE_COMMAND_FIELD_FRIEND							= "friend";
	public static final String SERVICE_COMMAND_FIELD_DEVICE							= "device";
	/**
	 * The notification token and switch use the same key text when sent here and when read back
	 * from SERVICE_RESPONSE_FIELD_NOTIFICATION_TOKEN and _SWITCH.
	 */
	public static final String SERVICE_COMMAND_FIELD_NOTIFICATION_TOKEN				= "devicetoken";
	public static final String SERVICE_COMMAND_FIELD_NOTIFICATION_SWITCH			= "notifystatus";
	public static final String SERVICE_COMMAND_FIELD_NOTIFICATION_PLATFORM			= "devicetype";
	
	/**
	 * Keys read from service replies. Several share text with request field names ("jid", "mac",
	 * "toy", "token", "gid"), so a reply's key can be written with either constant.
	 */
	public static final String SERVICE_RESPONSE_FIELD_STATUS 						= "status";
	public static final String SERVICE_RESPONSE_FIELD_TOKEN 						= "token";
	public static final String SERVICE_RESPONSE_FIELD_RESULT 						= "result";
	public static final String SERVICE_RESPONSE_FIELD_MEMBERS						= "members";
	public static final String SERVICE_RESPONSE_FIELD_GID 							= "gid";
	public static final String SERVICE_RESPONSE_FIELD_INVITERS 						= "inviters";
	public static final String SERVICE_RESPONSE_FIELD_INVITEES 						= "invitees";
	public static final String SERVICE_RESPONSE_FIELD_INVITEE 						= "invitee";
	public static final String SERVICE_RESPONSE_FIELD_USER 							= "user";
	public static final String SERVICE_RESPONSE_FIELD_DISPLAY 						= "display";
	public static final String SERVICE_RESPONSE_FIELD_JID 							= "jid";
	public static final String SERVICE_RESPONSE_FIELD_MAC 							= "mac";
	public static final String SERVICE_RESPONSE_FIELD_MODEL		 					= "model";
	public static final String SERVICE_RESPONSE_FIELD_TOY							= "toy";
	public static final String SERVICE_RESPONSE_FIELD_TUID							= "tuid";
	public static final String SERVICE_RESPONSE_FIELD_FUNCTIONS						= "functions";
	public static final String SERVICE_RESPONSE_FIELD_OWNERS						= "owners";
	public static final String SERVICE_RESPONSE_FIELD_TITLE							= "title";
	public static final String SERVICE_RESPONSE_FIELD_LENGTH						= "length";
	public static final String SERVICE_RESPONSE_FIELD_PHOTO_URL						= "photoUrl";
	public static final String SERVICE_RESPONSE_FIELD_AUDIO_URL						= "audioUrl";
	public static final String SERVICE_RESPONSE_FIELD_CATEGORIES					= "categories";
	public static final String SERVICE_RESPONSE_FIELD_AUDIO_BOOK					= "audiobook";
	public static final String SERVICE_RESPONSE_FIELD_AUDIO_BOOK_ID					= "audiobookID";
	public static final String SERVICE_RESPONSE_FIELD_ALBUM							= "album";
	public static final String SERVICE_RESPONSE_FIELD_ALBUM_ID						= "albumID";
	/**
	 * These two keys use snake_case, unlike the camelCase "photoUrl" and "audioUrl" above.
	 */
	public static final String SERVICE_RESPONSE_FIELD_CATEGORY_NAME					= "category_name";
	public static final String SERVICE_RESPONSE_FIELD_CATEGORY_PHOTO_URL			= "photo_url";
	public static final String SERVICE_RESPONSE_VALUE_ONLINE						= "online";
	public static final String SERVICE_RESPONSE_VALUE_OFFLINE						= "offline";
	public static final String SERVICE_RESPONSE_FIELD_TOY_STATUS                    = "toyStatus";
	public static final String SERVICE_RESPONSE_FIELD_ID							= "id";
	public static final String SERVICE_RESPONSE_FIELD_LANGUAGES						= "languages";
    public static final String SERVICE_RESPONSE_FIELD_FACTORY                       = "factory";
    public static final String SERVICE_RESPONSE_FIELD_LANGUAGE_DESC                 = "languageDesc";
	public static final String SERVICE_RESPONSE_FIELD_LANGUAGE_ID                   = "languageId";
	public static final String SERVICE_RESPONSE_FIELD_NOTIFICATION_TOKEN			= "devicetoken";
	public static final String SERVICE_RESPONSE_FIELD_NOTIFICATION_SWITCH			= "notifystatus";
	
	/**
	 * The codes are not listed in numeric order. 0 means success, the positive values are errors,
	 * and the negatives are named INTERNAL, so they cannot collide with any positive code listed
	 * here. Numbers such as 1, 2, 5 and 8 have no constant.
	 */
	public static final int SERVICE_RESULT_OK 										= 0;
	public static final int SERVICE_RESULT_ERR_PASSWORD_AUTHENTICATION				= 20;
	public static final int SERVICE_RESULT_ERR_REGISTERED 							= 3;
	public static final int SERVICE_RESULT_ERR_REGISTERED_INACTIVATED 				= 4;
	public static final int SERVICE_RESULT_ERR_SMS_AUTHENTICATION		 			= 7;
	public static final int SERVICE_RESULT_ERR_SMS_AUTHENTICATION_3		 			= 10;
	public static final int SERVICE_RESULT_ERR_SMS_TOKEN_TIME_OUT		 			= 9;
	public static final int SERVICE_RESULT_ERR_SMS_REFUSE							= 11;
	public static final int SERVICE_RESULT_ERR_USER_NOT_FOUND		 				= 6;
	public static final int SERVICE_RESULT_INTERNAL_ERR_INIT		 				= -1;
	public static final int SERVICE_RESULT_INTERNAL_ERR_NOT_NUMERIC 				= -2;
	public static final int SERVICE_RESULT_INTERNAL_ERR_TIMEOUT		 				= -3;
	public static final int SERVICE_RESULT_INTERNAL_ERR_DISCONNECTED 				= -4;
	
	/**
	 * A separate name from the APP_SETTINGS_* keys above, which are individual entries rather than
	 * this name.
	 */
	public static final String SP_APP_SETTINGS 			= "APP_SETTINGS";
	
	/**
	 * Every action shares the package prefix followed by a segment and a name. A receiver must
	 * register the exact same string as the sender for a broadcast to match.
	 */
	public static final String INTENT_ACTION_XMPP_MESSAGE_SENT						= "com.solrario.android.action.XMPP_MESSAGE_SENT";
	public static final String INTENT_ACTION_XMPP_MESSAGE_RECEIVED					= "com.solrario.android.action.XMPP_MESSAGE_RECEIVED";
	public static final String INTENT_ACTION_XMPP_MESSAGE							= "com.solrario.android.action.XMPP_MESSAGE";
	public static final String INTENT_ACTION_XMPP_MESSAGE_READ						= "com.solrario.android.action.XMPP_MESSAGE_READ";
	public static final String INTENT_ACTION_XMPP_FILE								= "com.solrario.android.action.XMPP_FILE";
	public static final String INTENT_ACTION_XMPP_ROSTER							= "com.solrario.android.action.XMPP_ROSTER";
	public static final String INTENT_ACTION_XMPP_VCARD		 						= "com.solrario.android.action.XMPP_VCARD";
	public static final String INTENT_ACTION_XMPP_DOLL_STATE						= "com.solrario.android.action.XMPP_DOLL_STATE";
	public static final String INTENT_ACTION_XMPP_STATE								= "com.solrario.android.action.XMPP_STATE";
	public static final String INTENT_ACTION_XMPP_DOLL_ACTIVATED					= "com.solrario.android.action.XMPP_DOLL_ACTIVATED";
	public static final String INTENT_ACTION_XMPP_GROUP 							= "com.solrario.android.action.XMPP_GROUP";
	public static final String INTENT_ACTION_XMPP_FRIEND_REQUEST 					= "com.solrario.android.action.XMPP_FRIEND_REQUEST";
	public static final String INTENT_ACTION_XMPP_DOLL_OTA_STATUS 					= "com.solrario.android.action.XMPP_DOLL_OTA_STATUS";
	public static final String INTENT_ACTION_XMPP_DOLL_OTA_UPDATE 					= "com.solrario.android.action.XMPP_DOLL_OTA_UPDATE";
	public static final String INTENT_ACTION_XMPP_DOLL_OTA_NOTIFY 					= "com.solrario.android.action.XMPP_NOTIFY";
	public static final String INTENT_ACTION_XMPP_GROUP_DELETE 						= "com.solrario.android.action.XMPP_GROUP_DELETE";
	public static final String INTENT_ACTION_XMPP_GROUP_INVITATION 					= "com.solrario.android.action.XMPP_GROUP_INVITATION";
	public static final String INTENT_ACTION_XMPP_VOLUME_GET								= "com.solrario.android.action.XMPP_VOLUME_GET";
	public static final String INTENT_ACTION_XMPP_VOLUME_SET								= "com.solrario.android.action.XMPP_VOLUME_SET";

    public static final String INTENT_ACTION_XMPP_WIFISETTINGS_GET                = "com.solrario.android.action.XMPP_WIFISETTINGS_GET";
    public static final String INTENT_ACTION_XMPP_WIFISETTINGS_SET                = "com.solrario.android.action.XMPP_WIFISETTINGS_SET";
	public static final String INTENT_ACTION_XMPP_TEMP_BATTERY_GET					= "com.solrario.android.action.XMPP_TEMP_BATTERY_GET";
	
	public static final String INTENT_ACTION_NEWS_RECEIVED							= "com.solrario.android.action.XMPP_NEWS";
	public static final String INTENT_ACTION_OTA_STATUS								= "com.solrario.android.action.OTA_STATUS";
	public static final String INTENT_ACTION_SIGN_IN								= "com.solrario.android.acion.SIGN_IN";
	public static final String INTENT_ACTION_SIGN_OUT								= "com.solrario.android.acion.SIGN_OUT";
	public static final String INTENT_ACTION_REFRESH_UI								= "com.solrario.android.action.REFRESH_UI";
	public static final String INTENT_ACTION_UI_EVENT								= "com.solrario.android.action.UI_EVENT";
	public static final String INTENT_ACTION_XMPP_ALARM_SET							= "com.solrario.android.action.XMPP_ALARM_SET";
	public static final String INTENT_ACTION_XMPP_SLEEP_SET							= "com.solrario.android.action.XMPP_SLEEP_SET";
	public static final String INTENT_ACTION_XMPP_SLEEP_GET							= "com.solrario.android.action.XMPP_SLEEP_GET";
	public static final String INTENT_ACTION_XMPP_DOLL_VOICE_SETTING				= "com.solrario.android.action.XMPP_DOLL_VOICE_SETTING";
	public static final String INTENT_ACTION_XMPP_DOLL_VOICE_GETTING				= "com.solrario.android.action.XMPP_DOLL_VOICE_GETTING";
	public static final String INTENT_ACTION_XMPP_DOLLGROUP_SYNC					= "com.solrario.android.action.XMPP_DOLLGROUP_SYNC";
	
	/**
	 * Extra keys share the package prefix and a ".extra." segment. A key's value is the full
	 * string, which does not always match the field name: INTENT_EXTRA_EVENT_VALUE ends in
	 * ".VALUE".
	 */
	public static final String INTENT_EXTRA_PHOTO_PATH 								= "com.solrario.android.extra.PHOTO_PATH";
	public static final String INTENT_EXTRA_EVENT_TYPE								= "com.solrario.android.extra.EVENT_TYPE";
	public static final String INTENT_EXTRA_EVENT_VALUE								= "com.solrario.android.extra.VALUE";
	public static final String INTENT_EXTRA_DISPLAY_NAME							= "com.solrario.android.extra.DISPLAY_NAME";
	public static final String INTENT_EXTRA_JID										= "com.solrario.android.extra.JID";
	public static final String INTENT_EXTRA_JIDS									= "com.solrario.android.extra.JIDS";
	public static final String INTENT_EXTRA_GROUP_ID								= "com.solrario.android.extra.GROUP_ID";
	public static final String INTENT_EXTRA_HAS_NOTICE								= "com.solrario.android.extra.HAS_NOTICE";
	public static final String INTENT_EXTRA_OTA_STATUS								= "com.solrario.android.extra.OTA_STATUS";
	public static final String INTENT_EXTRA_URL										= "com.solrario.android.extra.URL";
	public static final String INTENT_EXTRA_TOKEN									= "com.solrario.android.extra.TOKEN";
	public static final String INTENT_EXTRA_TUID									= "com.solrario.android.extra.TUID";
	public static final String INTENT_EXTRA_IS_OTA									= "com.solrario.android.extra.IS_OTA";
	public static final String INTENT_EXTRA_REASON									= "com.solrario.android.extra.REASON";
	public static final String INTENT_EXTRA_START_AS								= "com.solrario.android.extra.START_AS";
	public static final String INTENT_EXTRA_PLAY_MODE								= "com.solrario.android.extra.PLAY_MODE";
	public static final String INTENT_EXTRA_ADDING_DOLL_RESULT						= "com.solrario.android.extra.ADDING_DOLL_RESULT";
	public static final String INTENT_EXTRA_FW_VERSION 								= "com.solrario.android.extra.FW_VERSION";
	public static final String INTENT_EXTRA_HW_VERSION 								= "com.solrario.android.extra.HW_VERSION";
	public static final String INTENT_EXTRA_DOLL_LANGUAGE 							= "com.solrario.android.extra.DOLL_LANGUAGE";
	public static final String INTENT_EXTRA_DOLL_FUNCTIONS 							= "com.solrario.android.extra.DOLL_FUNCTIONS";
	public static final String INTENT_EXTRA_DOLL_ID	 								= "com.solrario.android.extra.DOLL_ID";
	public static final String INTENT_EXTRA_PATH	 								= "com.solrario.android.extra.PATH";
	public static final String INTENT_EXTRA_SID		 								= "com.solrario.android.extra.SID";
	public static final String INTENT_EXTRA_PROGRESS 								= "com.solrario.android.extra.PROGRESS";
	public static final String INTENT_EXTRA_HANDLED_SIZE 							= "com.solrario.android.extra.HANDLED_SIZE";
	public static final String INTENT_EXTRA_FILE_SIZE 								= "com.solrario.android.extra.FILE_SIZE";
	public static final String INTENT_EXTRA_TOWHO 									= "com.solrario.android.extra.TOWHO";
	public static final String INTENT_EXTRA_FROMWHO 								= "com.solrario.android.extra.FROMWHO";
	public static final String INTENT_EXTRA_FILE_PATH 								= "com.solrario.android.extra.FILE_PATH";
	public static final String INTENT_EXTRA_ALBUM_CATEGORY	 						= "com.solrario.android.extra.ALBUM_CATEGORY";
	public static final String INTENT_EXTRA_CATEGORY_ID		 						= "com.solrario.android.extra.CATEGORY_ID";
	public static final String INTENT_EXTRA_CHATROOM_ID		 						= "com.solrario.android.extra.CHATROOM_ID";
	public static final String INTENT_EXTRA_COUNTRY_CODE	 						= "com.solrario.android.extra.COUNTRY_CODE";
	public static final String INTENT_EXTRA_PHONE	 								= "com.solrario.android.extra.PHONE";
	public static final String INTENT_EXTRA_AUDIO_MESSAGE_1							= "com.solrario.android.extra.AUDIO_MESSAGE_1";
	public static final String INTENT_EXTRA_AUDIO_MESSAGE_2							= "com.solrario.android.extra.AUDIO_MESSAGE_2";
	public static final String INTENT_EXTRA_RESERVATION_TIME						= "com.solrario.android.extra.RESCERVATION_TIME";
	public static final String INTENT_EXTRA_SSID									= "com.solrario.android.extra.SSID";
	
	/**
	 * More extra keys under the same prefix. The string is what is put into and read from the
	 * Intent, so sender and receiver must use the same constant.
	 */
	public static final String INTENT_EXTRA_MEMBERS									= "com.solrario.android.extra.MEMBERS";
	public static final String INTENT_EXTRA_PUSHNOTIFICATION						= "com.solrario.android.extra.NOTIFICATION";
	public static final String INTENT_EXTRA_IS_OTA_SE								= "com.solrario.android.extra.IS_OTA_SE";
	public static final String INTENT_EXTRA_ONLINE_STATUS							= "com.solrario.android.extra.ONLINE_STATUS";
}
