/*
 * Persists library state for an Android app: the parameters of the last app-info send go in one
 * private SharedPreferences file, and pending lists (discriminator keys, notification ids,
 * feedback trackers) go in app-private files. Discriminator keys and notification ids are written
 * as small XML documents, and a boolean preference flag mirrors whether the file holds data, so
 * callers check hasPending... before reading. Grouped discriminator keys use one file per group,
 * and the set of group names is kept in preferences as a semicolon-joined string. Feedback
 * trackers are written as a JSON array and handed to FeedbackTracker for parsing on read. Every
 * public method except the two server registration id accessors is static synchronized, so the
 * read-modify-write steps on shared keys and files don't interleave within one process.
 */
package fr.seldavia.ynp.androidlib.persistance;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import fr.seldavia.ynp.androidlib.net.YNPSendAppInfoRequest.SendAppInfoRequestRequestParameterProvider;
import fr.seldavia.ynp.androidlib.util.L;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds no instance state: everything lives in the preferences file named by PREFERENCE and in the
 * private files named below, so every method works only through the Context it is given.
 */
public class YNPPersitanceStore {
	private static final String TAG = "YNPPersitanceStore";
	
	/**
	 * Name of the single SharedPreferences file used by every preference read and write in this
	 * class; all PREF_KEY_ constants are keys inside it.
	 */
	private static final String PREFERENCE = "fr.seldavia.ynp.androidlib.persistance";
	private static final String PREF_KEY_INFO_LAST_SENT_DATE = "LastSentDate";
	private static final String PREF_KEY_BASE_URL = "LastBaseURL";
    
	private static final String PREF_KEY_INFO_PLATEFORM = "Platform";
	private static final String PREF_KEY_INFO_APPLICATION_NAME = "ApplicationName";
	private static final String PREF_KEY_INFO_APPLICATION_RELEASE = "ApplicationRelease";
	private static final String PREF_KEY_INFO_LIB_VERSION = "LibVersion";
	private static final String PREF_KEY_INFO_PHONE_ID = "PhoneID";
	private static final String PREF_KEY_INFO_PHONE_OS_VERSION = "PhoneOsVersion";
	private static final String PREF_KEY_INFO_DEVICE = "Device";
	private static final String PREF_KEY_INFO_LANGUAGE = "Language";
	private static final String PREF_KEY_INFO_TOKEN = "Token";
	private static final String PREF_KEY_INFO_USER_ID = "UserID";
	private static final String PREF_KEY_INFO_TIMEZONE = "TimeZone";
	private static final String PREF_KEY_INFO_TIMEZONE_DATE_REFERENCE = "TimeZoneDateReference";
	
	private static final String PREF_KEY_INFO_SERVER_REGISTRATION_ID = "ServerRegistrationId";
	
	private static final String PREF_KEY_DKS_HAS_PENDING_DKS = "HasPendingDks";
	private static final String PREF_KEY_HAS_PENDING_NOTIFICATION_IDS = "HasPendingNotificationIds";
	
	/**
	 * Group names are joined with ';' under this key, so a group name must not contain ';' or it
	 * comes back split into two names.
	 */
	private static final String PREF_KEY_DKS_ALL_PENDING_DKS_GROUP = "PendingDksGroups";
	/**
	 * Ungrouped keys use this name as is; grouped keys append '_' and the group, e.g. group "a" is
	 * stored in "YNPPendingDks_a".
	 */
	private static final String STORE_FILENAME_PENDING_DKS = "YNPPendingDks";
	private static final String STORE_FILENAME_PENDING_NOTIFICATION_IDS = "YNPPendingNotificationIds";
	
	private static final String STORE_FILENAME_PENDING_FEEDBACK_TRACKERS = "YNPPendingFeedbackTrackers";
	
	private static final Pattern ALL_PENDING_DKS_GROUP_PATTERN = Pattern.compile(";");
	
	/**
	 * Save app info parameters.<br>
	 * Data are persisted.<br>
	 * 
	 * @param in_parameters Parameters of the application info.
	 * @return true when success, false when failure.
	 */
	public static synchronized boolean setLastSentAppInfoParameters(Context context, String inBaseUrl, SendAppInfoRequestRequestParameterProvider in_parameters){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		
		// A time zone is stored by its ID string; passing null to putString is documented by
		// Android to remove the key, so a missing zone leaves no entry.
		TimeZone lc_timeZone = in_parameters.getTimeZone();
		Date lc_timeZoneDateReference = in_parameters.getTimeZoneReferenceDate();
		// The current time is written under the last-sent-date key, which
		// getLastSentAppInfoParameters and getLastSentAppInfoDate use as the marker that a saved
		// set exists.
		SharedPreferences.Editor lc_editor = prefs.edit().
				putLong(PREF_KEY_INFO_LAST_SENT_DATE, new Date().getTime()).
				putString(PREF_KEY_BASE_URL, inBaseUrl).
				
				putString(PREF_KEY_INFO_PLATEFORM, in_parameters.getPlatform()).
				putString(PREF_KEY_INFO_APPLICATION_NAME, in_parameters.getApplicationName()).
				putString(PREF_KEY_INFO_APPLICATION_RELEASE, in_parameters.getApplicationRelease()).
				putString(PREF_KEY_INFO_LIB_VERSION, in_parameters.getLibVersion()).
				putString(PREF_KEY_INFO_PHONE_ID, in_parameters.getPhoneID()).
				putString(PREF_KEY_INFO_PHONE_OS_VERSION, in_parameters.getPhoneOsVersion()).
				putString(PREF_KEY_INFO_DEVICE, in_parameters.getDevice()).
				putString(PREF_KEY_INFO_LANGUAGE, in_parameters.getLanguage()).
				putString(PREF_KEY_INFO_TOKEN, in_parameters.getToken()).
				putString(PREF_KEY_INFO_USER_ID, in_parameters.getUserID()).
				putString(PREF_KEY_INFO_TIMEZONE, (lc_timeZone!=null?lc_timeZone.getID():null));
		
		if (lc_timeZoneDateReference != null)
		{
			lc_editor.putLong(PREF_KEY_INFO_TIMEZONE_DATE_REFERENCE, lc_timeZoneDateReference.getTime());
		}
		else
		{
			// Removing the key keeps an older reference date from surviving; StoredSendAppInfo
			// then falls back to the time of reading.
			lc_editor.remove(PREF_KEY_INFO_TIMEZONE_DATE_REFERENCE); 
		}
		// commit writes synchronously, and either every put and remove above is stored or none is;
		// the result is its success flag.
		return lc_editor.commit();
	}
	
	/**
	 * @return Parameters of the last send application info.
	 */
	public synchronized static SendAppInfoRequestRequestParameterProvider getLastSentAppInfoParameters(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		// Returns null until setLastSentAppInfoParameters has succeeded once; otherwise a snapshot
		// whose values are read from the preferences at this moment.
		return (prefs.contains(PREF_KEY_INFO_LAST_SENT_DATE)?new StoredSendAppInfo(prefs):null);
	}
	
	/**
	 * @return The base Url of the last send application info.
	 */
	public synchronized static String getLastSentBaseUrl(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		return prefs.getString(PREF_KEY_BASE_URL, null);
	}
	
	/**
	 * @return Date of the last application info.
	 */
	public synchronized static Date getLastSentAppInfoDate(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		// The contains check means the default 0 is never used; absence yields null instead of a
		// 1970 date.
		return (prefs.contains(PREF_KEY_INFO_LAST_SENT_DATE)?new Date(prefs.getLong(PREF_KEY_INFO_LAST_SENT_DATE, 0)):null);
	}

	/**
	 * Remove pending discriminator keys in store.
	 */
	public static synchronized boolean clearPendingDiscriminatorKeys(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		// The flag is removed first and the file is deleted only if that commit succeeds, so on
		// failure flag and file both stay as they were; the deleteFile result does not affect the
		// return value.
		boolean success = prefs.edit().remove(PREF_KEY_DKS_HAS_PENDING_DKS).commit();
		if (success)
		{
			context.deleteFile(STORE_FILENAME_PENDING_DKS);
		}
        return success;
	}
	
	/**
	 * @return true when there is pending discriminator keys, false when there is no pending discriminator key.
	 */
	public synchronized static boolean hasPendingDiscriminatorKeys(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_KEY_DKS_HAS_PENDING_DKS, false);
	}
	
	/**
	 * @return Pending discriminator keys.
	 */
	public synchronized static List<String> getPendingDiscriminatorKeys(Context context){
		// A file that was never written or has been cleared throws FileNotFoundException, which is
		// printed and turned into a null result, as are parse errors.
		try (FileInputStream lc_stream = context.openFileInput(STORE_FILENAME_PENDING_DKS)) {
		      return readDksFromXmlStream(lc_stream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Persist the discriminator keys.
	 * 
	 * @param inDiscriminatorKeys Discriminator keys.
	 * @return true when success, false when failure.
	 */
	public synchronized static boolean setPendingDiscriminatorKeys(Context context, List<String> inDiscriminatorKeys){
		// MODE_PRIVATE opens the file for overwrite; the flag is set only after
		// writeDksToXmlStream returns, so an exception there returns false without setting it.
		try (FileOutputStream lc_stream = context.openFileOutput(STORE_FILENAME_PENDING_DKS, Context.MODE_PRIVATE)) {
			writeDksToXmlStream(inDiscriminatorKeys, lc_stream);
			
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);

		    return prefs.edit().putBoolean(PREF_KEY_DKS_HAS_PENDING_DKS, true).commit();
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Save a new discriminator keys group to persist.
	 */
	private static boolean addPendingDiscriminatorKeysGroup(Context context, String inGroup) {
		// Read-modify-write of the group list; it is not synchronized itself and relies on being
		// called from the synchronized setPendingDiscriminatorKeys, and adding an existing name
		// leaves the set unchanged.
		Set<String> lcExistingGroups = getAllPendingDiscriminatorKeysGroup(context);
		if (lcExistingGroups == null)
			lcExistingGroups = new HashSet<String>(1);
		lcExistingGroups.add(inGroup);
		return setAllPendingDiscriminatorKeysGroup(context, lcExistingGroups);
	}

	/**
	 * Remove a discriminator keys group to persist.
	 */
	private static boolean removePendingDiscriminatorKeysGroup(Context context, String inGroup) {
		// With no stored groups there is nothing to remove, so it reports success without writing.
		Set<String> lcExistingGroups = getAllPendingDiscriminatorKeysGroup(context);
		if (lcExistingGroups != null)
		{
			lcExistingGroups.remove(inGroup);
			return setAllPendingDiscriminatorKeysGroup(context, lcExistingGroups);
		}
		return true;
	}
	
	/**
	 * Save discriminator keys group to persist.
	 */
	private static boolean setAllPendingDiscriminatorKeysGroup(Context context, Set<String> inGroups) {
		// Joins names with ';' in HashSet iteration order, e.g. {"a","b"} gives "a;b" or "b;a"; an
		// empty set writes "", which getAllPendingDiscriminatorKeysGroup reads back as null.
		StringBuffer lcString = new StringBuffer();
		boolean lcAppendSep = false;
		for(String lcGroup : inGroups)
		{
			if (lcAppendSep)
				lcString.append(';');
			lcString.append(lcGroup);
			lcAppendSep = true;
		}

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	    return prefs.edit().putString(PREF_KEY_DKS_ALL_PENDING_DKS_GROUP, lcString.toString()).commit();
	}

	/**
	 * @return All discriminator keys group to persist.
	 */
	public synchronized static Set<String> getAllPendingDiscriminatorKeysGroup(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	    String lcString = prefs.getString(PREF_KEY_DKS_ALL_PENDING_DKS_GROUP, null);
	    // An absent or empty value returns null, never an empty set, so callers must test for
	    // null.
	    if (lcString != null && lcString.length() > 0){
	    	// Pattern.split drops trailing empty strings, so a stored ";" gives an empty list and
	    	// null, while "a;;b" gives "a", "" and "b".
	    	List<String> lcGroups = Arrays.asList(ALL_PENDING_DKS_GROUP_PATTERN.split(lcString));
	    	if (!lcGroups.isEmpty())
	    		return new HashSet<String>(lcGroups);
	    }
	    return null;
	}

	/**
	 * Remove pending discriminator keys in store.
	 */
	public static synchronized boolean clearPendingDiscriminatorKeys(Context context, String inGroup) {
		// The group file is deleted whether or not it exists, then the name is dropped from the
		// group list; grouped keys have no boolean flag, their presence is tracked only by that
		// list.
		context.deleteFile(STORE_FILENAME_PENDING_DKS+'_'+inGroup);
        return removePendingDiscriminatorKeysGroup(context, inGroup);
	}
	
	/**
	 * @return Pending discriminator keys.
	 */
	public synchronized static List<String> getPendingDiscriminatorKeys(Context context, String inGroup){
		// Same read as the ungrouped variant, on the group's own file; a missing group returns
		// null.
		try (FileInputStream lc_stream = context.openFileInput(STORE_FILENAME_PENDING_DKS+'_'+inGroup)) {
		      return readDksFromXmlStream(lc_stream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  null;
	}

	/**
	 * Persist the discriminator keys.
	 * 
	 * @param inDiscriminatorKeys Discriminator keys.
	 * @return true when success, false when failure.
	 */
	public synchronized static boolean setPendingDiscriminatorKeys(Context context, String inGroup, List<String> inDiscriminatorKeys){
		// The group name is recorded only after the file is fully written, so a failed write does
		// not add a name to the group list.
		try (FileOutputStream lc_stream = context.openFileOutput(STORE_FILENAME_PENDING_DKS+'_'+inGroup, Context.MODE_PRIVATE)) {
			writeDksToXmlStream(inDiscriminatorKeys, lc_stream);
			
		    return addPendingDiscriminatorKeysGroup(context, inGroup);
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static void writeDksToXmlStream(List<String> dks, OutputStream stream) throws IllegalArgumentException, IllegalStateException, IOException{
		writeStringListToXmlStream("dks", "dk", dks, stream);
	}
	private static void writeNotificationIdsToXmlStream(List<String> ids, OutputStream stream) throws IllegalArgumentException, IllegalStateException, IOException{
		writeStringListToXmlStream("ids", "id", ids, stream);
	}
	
	/**
	 * Produces <dks number="2"><dk><![CDATA[x]]></dk>...</dks> (or ids/id), each entry in a CDATA
	 * section; a null list writes number="0" and no entries.
	 */
	private static void writeStringListToXmlStream(String inListName, String inEntryName, List<String> entries, OutputStream stream) throws IllegalArgumentException, IllegalStateException, IOException{    
      XmlSerializer serializer = Xml.newSerializer();
      serializer.setOutput(stream, "UTF-8");
      
      serializer.startDocument("UTF-8", true);
      serializer.startTag("", inListName);
      // The number attribute carries the entry count, used by readStringListFromXmlStream only to
      // size its list.
      serializer.attribute("", "number", (entries != null?String.valueOf(entries.size()):"0"));
      if (entries != null)
      {
	      for (String entry : entries) {
		      serializer.startTag("", inEntryName);    
		      serializer.cdsect(entry);
		      serializer.endTag("", inEntryName);
	      }
      }
      serializer.endTag("", inListName);
      serializer.endDocument();
    }
    
    private static List<String> readDksFromXmlStream(InputStream stream) throws XmlPullParserException, IOException {
    	return readStringListFromXmlStream("dks", "dk", stream);
    }
    private static List<String> readNotificationIdsFromXmlStream(InputStream stream) throws XmlPullParserException, IOException {
    	return readStringListFromXmlStream("ids", "id", stream);
    }

    /**
     * Pull-parses the document: the list start tag creates the result list, each entry end tag
     * appends the text seen most recently, and other events are ignored; with no text yet an entry
     * becomes "".
     */
    private static List<String> readStringListFromXmlStream(String inListName, String inEntryName, InputStream stream) throws XmlPullParserException, IOException {
    	List<String> entries = null;

	      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	      factory.setNamespaceAware(false);
	      XmlPullParser xpp = factory.newPullParser();

	      xpp.setInput(stream, "UTF-8");
	      String tmpText = null;
	      int eventType = xpp.getEventType();
	      while (eventType != XmlPullParser.END_DOCUMENT) {
	          if(eventType == XmlPullParser.START_DOCUMENT) {
	          } else if (eventType == XmlPullParser.START_TAG) {
	        	  if (xpp.getName().equals(inListName))
	        	  {
	        		  int lc_nb = 0;
	        		  try
	        		  {
	        			  // A missing or non-numeric attribute throws inside valueOf and is
	        			  // swallowed, leaving capacity 0; this only changes the initial capacity,
	        			  // not the entries read.
	        			  lc_nb = Integer.valueOf(xpp.getAttributeValue("", "number")); 
	        		  }
	        		  catch(Exception e)
	        		  {
	        		  }
	        		  entries = new ArrayList<String>(lc_nb);
	        	  }
	          } else if(eventType == XmlPullParser.END_TAG) {
	        	  if (xpp.getName().equals(inEntryName))
	        	  {
	        		  entries.add((tmpText!=null?tmpText:""));
	        	  }
	          } else if(eventType == XmlPullParser.TEXT) {
	        	  // next() reports CDATA sections as TEXT events, which is how entries written
	        	  // with cdsect are read back.
	        	  tmpText = xpp.getText();
	          }
	          eventType = xpp.next();
	      }

	      return entries;
    }

	public synchronized static boolean setPendingNotificationIds(Context context, List<String> ids) {
		try {
			// A null or empty list clears the flag and file instead of writing an empty document,
			// so hasPendingNotificationIds stays false for empty lists.
			if (ids == null || ids.size() == 0)
			{
				return clearPendingNotificationIds(context);
			}
			else
			{
				// The inner try closes the file before the flag is set; any exception reaches the
				// outer catch, which returns false without setting the flag.
				try (FileOutputStream lc_stream = context.openFileOutput(STORE_FILENAME_PENDING_NOTIFICATION_IDS, Context.MODE_PRIVATE)) {
					writeNotificationIdsToXmlStream(ids, lc_stream);
				}
				
				SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);

			    return prefs.edit().putBoolean(PREF_KEY_HAS_PENDING_NOTIFICATION_IDS, true).commit();
			}
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public synchronized static List<String> getPendingNotificationIds(Context context) {
		try (FileInputStream lc_stream = context.openFileInput(STORE_FILENAME_PENDING_NOTIFICATION_IDS)) {
		      return readNotificationIdsFromXmlStream(lc_stream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * @return true when there is pending notification ids, false when there is no pending notification ids.
	 */
	public synchronized static boolean hasPendingNotificationIds(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_KEY_HAS_PENDING_NOTIFICATION_IDS, false);
	}
	
	/**
	 * Remove pending notification ids in store.
	 */
	public static synchronized boolean clearPendingNotificationIds(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		// Same order as the discriminator-key clear: the flag goes first, and the file is deleted
		// only if that commit succeeded.
		boolean success = prefs.edit().remove(PREF_KEY_HAS_PENDING_NOTIFICATION_IDS).commit();
		if (success)
		{
			context.deleteFile(STORE_FILENAME_PENDING_NOTIFICATION_IDS);
		}
        return success;
	}
	
	/**
	 * Read-only snapshot of the saved send parameters, filled entirely in the constructor from the
	 * preferences.
	 */
	private static class StoredSendAppInfo implements SendAppInfoRequestRequestParameterProvider{
		private String device;
		private String language;
		private String userID;
		private String phoneOsVersion;
		private TimeZone timezone;
		private Date timezoneReferenceDate;
		private String token;
		private String applicationName;
		private String applicationRelease;
		private String libVersion;
		private String phoneId;
		private String plateform;
		public StoredSendAppInfo(SharedPreferences prefs)
		{
			super();
			this.device = prefs.getString(PREF_KEY_INFO_DEVICE, null);
			this.language = prefs.getString(PREF_KEY_INFO_LANGUAGE, null);
			this.userID = prefs.getString(PREF_KEY_INFO_USER_ID, null);
			this.phoneOsVersion = prefs.getString(PREF_KEY_INFO_PHONE_OS_VERSION, null);
			String lc_id = prefs.getString(PREF_KEY_INFO_TIMEZONE, null);		
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown
			// stored ID reads back as GMT rather than null.
			this.timezone = (lc_id!=null?TimeZone.getTimeZone(lc_id):null);
			// Without a stored reference date the current time is used, so
			// getTimeZoneReferenceDate never returns null.
			this.timezoneReferenceDate = (prefs.contains(PREF_KEY_INFO_TIMEZONE_DATE_REFERENCE)?new Date(prefs.getLong(PREF_KEY_INFO_TIMEZONE_DATE_REFERENCE, 0)):new Date());
			this.token = prefs.getString(PREF_KEY_INFO_TOKEN, null);
			this.applicationName = prefs.getString(PREF_KEY_INFO_APPLICATION_NAME, null);
			this.applicationRelease = prefs.getString(PREF_KEY_INFO_APPLICATION_RELEASE, null);
			this.libVersion = prefs.getString(PREF_KEY_INFO_LIB_VERSION, null);
			this.phoneId = prefs.getString(PREF_KEY_INFO_PHONE_ID, null);
			this.plateform = prefs.getString(PREF_KEY_INFO_PLATEFORM, null);
		}
		public String getDevice() {
			return device;
		}
		public String getLanguage() {
			return language;
		}
		public String getUserID() {
			return userID;
		}
		public String getPhoneOsVersion() {
			return phoneOsVersion;
		}
		public TimeZone getTimeZone() {
			return timezone;
		}
		@Override
		public Date getTimeZoneReferenceDate() {
			return timezoneReferenceDate;
		}
		public String getToken() {
			return token;
		}
		
		public String getApplicationName() {
			return applicationName;
		}
		public String getApplicationRelease() {
			return applicationRelease;
		}
		@Override
		public String getPhoneID() {
			return phoneId;
		}
		@Override
		public String getPlatform() {
			return plateform;
		}
		/**
		 * No old phone id is persisted, so the snapshot always reports null.
		 */
		@Override
		public String getOldPhoneID() {
			return null;
		}
		@Override
		public boolean isIgnore() {
			return false;
		}
		@Override
		public String getLibVersion() {
			return libVersion;
		}
	}	

	/**
	 * Unlike the other public accessors this pair is not synchronized.
	 */
	public static String getServerRegistrationId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		return prefs.getString(PREF_KEY_INFO_SERVER_REGISTRATION_ID, null);
	}
	public static void setServerRegistrationId(Context context, String serverRegistrationId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		// The commit result is discarded, so a failed write goes unreported to the caller.
		prefs.edit().putString(PREF_KEY_INFO_SERVER_REGISTRATION_ID, serverRegistrationId).commit();
	}
	
	public synchronized static List<FeedbackTracker> getFeedbackNotificationsOpened(Context context) {
		// The JSON text is null when the file is missing or empty, and is passed to
		// FeedbackTracker.parseJSON as is.
		String feedbackTrackersJSON = loadPendingFeedbackNotificationsOpened(context);
		return FeedbackTracker.parseJSON(feedbackTrackersJSON);
	}
	
	/**
	 * Reads the whole file as UTF-8 and joins lines with no separator, since readLine strips line
	 * ends; this matches the single-line array written by saveFeedbackNotificationsOpened.
	 */
	private synchronized static String loadPendingFeedbackNotificationsOpened(Context context) {
		FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;

        StringBuilder builder = new StringBuilder();
        
		try {
			fis = context.openFileInput(STORE_FILENAME_PENDING_FEEDBACK_TRACKERS);
            isr = new InputStreamReader(fis, "UTF-8");
            reader = new BufferedReader(isr);
            
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (UnsupportedEncodingException e1) {
            L.e(TAG,"loadPendingFeedbackNotificationsOpened: "+e1.getMessage());
        } catch (FileNotFoundException e1) {
            L.e(TAG,"loadPendingFeedbackNotificationsOpened: "+e1.getMessage());
        } catch (IOException e1) {
            L.e(TAG,"loadPendingFeedbackNotificationsOpened: "+e1.getMessage());
        } finally {
            // Reader, then InputStreamReader, then stream are closed in that order; a close
            // failure is only logged.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e1) {
            	L.e(TAG,"loadPendingFeedbackNotificationsOpened: "+e1.getMessage());
            }
        }
        // A missing file and an empty file both give null.
        return (builder.length() > 0 ? builder.toString() : null);
	}

	/**
	 * Writes the trackers as a JSON array, e.g. two trackers give "[t1,t2]" from their toJSON
	 * output; a null or empty list writes nothing, leaves any existing file unchanged and returns
	 * false.
	 */
	public synchronized static boolean saveFeedbackNotificationsOpened(Context context,List<FeedbackTracker> feedbacks) {
		boolean success = false;
		FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter writer = null;
    	if (feedbacks != null && !feedbacks.isEmpty())
        {
			try {

				fos = context.openFileOutput(STORE_FILENAME_PENDING_FEEDBACK_TRACKERS, Context.MODE_PRIVATE);
	            osw = new OutputStreamWriter(fos, "UTF-8");
	            writer = new BufferedWriter(osw);
	            writer.write("[");
	            for (int i = 0; i < feedbacks.size(); i++) {
	            	writer.write(feedbacks.get(i).toJSON());
	            	// A comma is written after every element but the last, so the array has no
	            	// trailing comma.
	            	if(i < (feedbacks.size() - 1)) {
	            		writer.write(",");
	            	}
	            }
	            writer.write("]");
	            writer.flush();
	            // success is set after the flush; later close failures in finally are only logged
	            // and do not change the result.
	            success = true;
	        } catch (UnsupportedEncodingException e1) {
	            L.e(TAG,"setFeedbackNotificationsOpened: "+e1.getMessage());
	        } catch (FileNotFoundException e1) {
	            L.e(TAG,"setFeedbackNotificationsOpened: "+e1.getMessage());
	        } catch (IOException e1) {
	            L.e(TAG,"setFeedbackNotificationsOpened: "+e1.getMessage());
	        } finally {
	            try {
	                if (writer != null) {
	                    writer.close();
	                }
	                if (osw != null) {
	                    osw.close();
	                }
	                if (fos != null) {
	                    fos.close();
	                }
	            } catch (IOException e1) {
	            	L.e(TAG,"setFeedbackNotificationsOpened: "+e1.getMessage());
	            }
	        }
		}
		return success;
	}
}
