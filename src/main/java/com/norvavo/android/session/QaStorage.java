/*
 * Keeps one test session on disk in a directory named after its session key under the app's files
 * directory, and buffers reported messages into packet files there. Constructors either take fresh
 * session data, which updateSessionInfo writes out, or take a stored key, whose files are read
 * back with fallbacks to the in-memory values. storeMessage appends comma-terminated messages to
 * the open packet and rolls over to a new packet file at a character limit, while nextPacket and
 * getPackets close the open packet and hand packets back. changeSessionKey renames the directory,
 * so storageDirectory, the open packet file and the key in sessionInfo must change together.
 * Static helpers sort stored session directories by whether they hold packets or a crash flag.
 */
package com.norvavo.android.session;

import android.util.Log;
import android.util.Pair;

import com.norvavo.android.common.Bootstrap;
import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.common.Tree;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.session.packet.FilePacket;
import com.norvavo.android.session.packet.Packet;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.Files;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.util.Strings;
import com.norvavo.android.variant.Constants;
import com.norvavo.android.variant.Version;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores all information about a session in special files.
 * 
 */
public final class QaStorage implements StorageInterface {
	
	public static final String TAG = QaStorage.class.getSimpleName();
	
	/**
	 * Name to get the List of sessions in the applause_sessions directory
	 */
	public static final String SESSIONS_DIR = "applause_sessions";

	
	/**  base name for the file which stores messages. */
	public static final String MESSAGES_PREFIX = "messages";

	/** base name for the files to store informtion from login and bootstrap **/
	public static final String APP_DATA_FILE = "app_data";
	public static final String INITIAL_CONDITION_FILE = "initial_condition";
	/**
	 * The bootstrap file holds permissions, then the update flag, then, only when an update
	 * exists, a "number name" version line, the update link and the changelog lines.
	 */
	public static final String BOOTSTRAP_FILE = "bootstrap";
	
	/**
	 * Name of the file which contains the login information.
	 */
	public static final String LOGIN_DATA_FILE = "login_data";
	
	

	/**
	 * File name to distinguish a session which crashed from one that
	 * ended normally.
	 */
	public static final String CRASH_FILE = "has_crash";
	
	/**
	 * Supplies the Android context whose files directory is the root for every session directory.
	 */
	private final QaClient client;
	
	/**
	 * Stays null until ensureDirectory runs. hasCrashed and setCrashFlag throw while it is null,
	 * and getAttachments returns an empty list.
	 */
	private File storageDirectory = null;

	/**
	 * The open packet's file, writer and size are set together in ensurePacket and cleared
	 * together in closePacket. The file field is null exactly when no packet is open.
	 */
	private File currentPacketFile = null;
	private OutputStreamWriter currentPacketWriter = null;
	/**
	 * Counts characters written, not bytes, including one comma per message.
	 */
	private long currentPacketSize = 0;
	
	private SessionInfo sessionInfo;
	/**
	 * A separate copy of the test cycle. setTestCycle updates both copies, and readLoginData
	 * reassigns this field from disk.
	 */
	private TestCycle testCycle;

	@Override
	public AbstractClient getClient() {
		return client;
	}
	
	/**
	 * Builds the session info and routes it through updateSessionInfo, which creates the key's
	 * directory and writes the data files. A null or empty key makes changeSessionKey throw
	 * IllegalArgumentException.
	 */
	public QaStorage( QaClient client, double timestamp, String email, String password,
					  String appKey, Version appVersion, Tree initialCondition,
					  String sessionKey, Bootstrap bootstrap, TestCycle testCycle )
	{
		LibLog.v(TAG, "Creating storage object for new session " + sessionKey);
		
		this.client = client;
		SessionInfo si = new SessionInfo(timestamp, email, password, appKey, appVersion,
				initialCondition, sessionKey, bootstrap, testCycle);
		updateSessionInfo(si);
	}

	public QaStorage( QaClient client, SessionInfo sessionInfo )
	{
		if (sessionInfo == null)
			throw new IllegalArgumentException("QaSession info must not be null");
		
		LibLog.v(TAG, "Creating storage object for new session " + sessionInfo.getSessionKey());
		this.client = client;
		updateSessionInfo( sessionInfo );
	}

	/**
	 * Restores a stored session. The placeholder info holds only the key and the cycle, so any
	 * reader fallback returns those values or null. ensureDirectory must run before readData
	 * because every reader resolves its file against storageDirectory.
	 */
	public QaStorage( QaClient client, String sessionKey, TestCycle testCycle )
	{
		this.testCycle = testCycle;
		LibLog.v(TAG, "Creating storage object for stored session " + sessionKey);
		
		this.client = client;

		this.sessionInfo = new SessionInfo();
		
		getSessionInfo().setSessionKey( sessionKey );
		getSessionInfo().setTestCycle( testCycle );
		ensureDirectory(sessionKey);
		readData();
	}

	@Override
	public String getSessionKey() {
		return getSessionInfo() == null ? null : getSessionInfo().getSessionKey();
	}
	
	/**
	 * Returns the current clock time. The session's recorded start time is available through
	 * getSessionInfo().getTimestamp().
	 */
	@Override
	public double getTimestamp() {
		return Common.getCurrentTimestamp();
	}


	@Override
	public String getEmail() {
		return getSessionInfo() == null ? null : getSessionInfo().getEmail();
	}

	@Override
	public String getPassword() {
		return getSessionInfo() == null ? null : getSessionInfo().getPassword();
	}

	@Override
	public String getAppKey() {
		return getSessionInfo() == null ? null : getSessionInfo().getAppKey();
	}

	@Override
	public Version getAppVersion() {
		return getSessionInfo() == null ? null : getSessionInfo().getAppVersion();
	}

	@Override
	public String getInitialCondition() {
		return getSessionInfo() == null ? null : getSessionInfo().getInitialCondition();
	}

	@Override
	public Bootstrap getBootstrap() {
		return getSessionInfo() == null ? null : getSessionInfo().getBootstrap();
	}


	@Override
	public void updateSessionInfo(SessionInfo sessionInfo) {
		if (sessionInfo == null)
			throw new IllegalArgumentException("New session info must not be null");
		
		// A blank info has no key, so changeSessionKey skips resolving an old directory. It then
		// renames an existing storageDirectory to the new key or creates the directory fresh.
		this.sessionInfo = new SessionInfo();
		changeSessionKey(sessionInfo.getSessionKey());
		
		this.sessionInfo = sessionInfo;
		this.testCycle = sessionInfo.getTestCycle();
		// Runs only after the directory exists, because every save method writes into
		// storageDirectory.
		saveData();
	}

	/** Initializes the storage directory. */
	private void ensureDirectory( String sessionKey )
	{
		// Acts only once per directory path and also stamps the key into sessionInfo.
		// changeSessionKey resets the field to force a rebuild.
		if ( storageDirectory == null )
		{
			getSessionInfo().setSessionKey(sessionKey);
			
			File baseDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
			storageDirectory = new File(baseDir, sessionKey);
			// mkdirs returns false when the directory already exists, which is the normal case for
			// a restored session, so this is logged at debug level only.
			if ( !storageDirectory.mkdirs() )
			{
				LibLog.d(TAG, "Failed to create storage directory "
								+ storageDirectory.getAbsolutePath() + "; might already exist");
			}
			else
				LibLog.v(TAG, "Created storage directory " + storageDirectory.getAbsolutePath());
		}
	}

	/** Reads all session data from the storage directory. */
	private void readData()
	{
		// Each reader falls back to the matching sessionInfo value when its file is missing. The
		// email and password from readLoginData are null because the login file never stores them.
		LoginData loginData = readLoginData();
		Pair<String, Version> appData = readApplicationData();
		String initialCondition = readInitialCondition();
		Bootstrap bootstrap = readBootstrap();
	
		// Replaces sessionInfo entirely and carries over only the session key from the
		// placeholder.
		sessionInfo = new SessionInfo(loginData.timestamp, loginData.email, loginData.password,
									  appData.first, appData.second,
									  initialCondition, getSessionInfo().getSessionKey(), bootstrap,
									  loginData.testCycle);
	}

	/**
	 * Expects three lines: timestamp, test cycle id and test cycle name, as written by
	 * saveLoginData.
	 */
	private LoginData readLoginData() {
		// Timestamp, test cycle id, test cycle name
		double timestamp;
		String email = null, password = null;
		
		// Read data
		File file = new File( storageDirectory, LOGIN_DATA_FILE );
		String[] data = Files.readLines( file );
		if (data != null && data.length > 0) {
			// Any parse error, or a file with fewer than three lines (an index exception), is
			// caught by the broad catch, which falls back to the in-memory values.
			try {
				timestamp = Double.parseDouble( data[0] );
				// Also assigns the testCycle field directly, as a side effect of reading.
				testCycle = new TestCycle( Integer.parseInt( data[1] ), data[2]);
			}
			catch (Exception e) {
				timestamp = getSessionInfo().getTimestamp();
				testCycle = getSessionInfo().getTestCycle();
			}
		}
		else {		
			LibLog.w( TAG, "Could not read login data for session " + getSessionInfo().getSessionKey() );
			timestamp = getSessionInfo().getTimestamp();
			testCycle = getSessionInfo().getTestCycle();
		}
		
		return new LoginData( timestamp, email, password, testCycle );
	}
	
	// APP DATA
	private Pair<String, Version> readApplicationData() {
		String appKey;
		Version appVersion;
		
		File file = new File( storageDirectory, APP_DATA_FILE );
		String[] data = Files.readLines( file );
		if ( data != null && data.length > 0 ) {
			appKey = data[0];
			appVersion = new Version( Integer.parseInt( data[1] ), data[2] );
		}
		else {
			LibLog.w( TAG, "Could not read application data for session " + getSessionInfo().getSessionKey() );
			appKey = getSessionInfo().getAppKey();
			appVersion = getSessionInfo().getAppVersion();
		}
		
		return Pair.create( appKey, appVersion );
	}
	
	
	private String readInitialCondition() {
		File file = new File( storageDirectory, INITIAL_CONDITION_FILE );	
		// A null result means the file could not be read. An existing file is returned whole,
		// newlines included.
		String newInitialCondition = Files.readFile(file, 0L);
		if (newInitialCondition == null) {
			LibLog.w( TAG, "Could not read initial condition for session " + getSessionInfo().getSessionKey() );
			newInitialCondition = getSessionInfo().getInitialCondition();
		}
		return newInitialCondition;
	}
	
	
	/**
	 * Layout is described at BOOTSTRAP_FILE. A permissions line that fails to parse is not caught.
	 */
	private Bootstrap readBootstrap() {
		Bootstrap bootstrap;
		File file = new File( storageDirectory, BOOTSTRAP_FILE );
		String[] data = Files.readLines( file );
		if ( data != null && data.length > 0 ) { //Bootstrap
			int permissions = Integer.parseInt( data[0] );
			// parseBoolean yields true only for "true", ignoring case, so any other text reads as
			// no update.
			boolean hasUpdate = Boolean.parseBoolean(data[1]);
			if (hasUpdate) {
				bootstrap = parseBootstrapWithUpdate(permissions, data);
			} else {
				bootstrap = new Bootstrap( permissions );
			}	
		}
		else {
			LibLog.w( TAG, "Could not read bootstrap for session " + getSessionInfo().getSessionKey() );
			bootstrap = getSessionInfo().getBootstrap();
		}
		
		return bootstrap;
	}
	
	
	private Bootstrap parseBootstrapWithUpdate(int permissions, String[] data) {
		// The split limit of 2 keeps a version name with spaces whole. For example, "12 Beta 2"
		// becomes number 12 and name "Beta 2".
		String[] currVersion = data[2].split(" ",2);
		Version currentVersion = new Version(Integer.parseInt(currVersion[0]),currVersion[1]);			
		String updateLink = null;
		String changelog = null;

		if (data.length > 3) {
			updateLink = data[3];
		}
		if (data.length > 4) {
			// Everything after the link line is changelog, because saveBootstrap writes the
			// changelog text, which may span several lines. For example, a 7-line file gives
			// data[4..6], three lines joined with "\n".
			String[] changelogLines = new String[ data.length - 4 ];
			System.arraycopy( data, 4, changelogLines, 0, changelogLines.length );
			changelog = Strings.join( changelogLines, "\n" );
		}
		// Without a link the changelog is ignored, which matches saveBootstrap writing a changelog
		// only after a link.
		return (updateLink != null ? new Bootstrap(permissions, currentVersion, updateLink, changelog, null) : new Bootstrap(permissions, currentVersion));
	}



	/** Stores all session data inside the storage directory. */
	private void saveData()
	{
		// Each save returns early when its data is missing, so any file from an earlier save stays
		// in place.
		saveLoginData();
		saveApplicationData();
		saveInitialCondition();
		saveBootstrap();	
	}
	
	/**
	 * Requires email and password to be present but writes neither of them; only the timestamp and
	 * test cycle go to disk.
	 */
	private void saveLoginData() {

		// Check for existence of critical data
		if (getSessionInfo().getEmail() == null 
				|| getSessionInfo().getPassword() == null 
				|| getSessionInfo().getTestCycle() == null) {
			return;
		}
		
		try {
			File file = new File( storageDirectory, LOGIN_DATA_FILE );			
			// The false argument truncates the file, so every save rewrites it completely.
			FileWriter fw = new FileWriter( file, false );
	
			try {
				fw.write( Double.toString( getSessionInfo().getTimestamp() ) + "\n" );
				fw.write( getSessionInfo().getTestCycle().id + "\n" );
				fw.write( getSessionInfo().getTestCycle().name + "\n" );
			}
			catch ( Exception e ) {
				// Non-IO failures are logged here, and the finally block still closes the writer.
				Log.e(TAG, "Failed to write login data", e);
			}
			finally {
				fw.close();
			}
		}
		catch ( IOException e ) {
			LibLog.e( TAG, "Could not write login data to file." );
		}

	}
	
	// APPLICATION DATA

	private void saveApplicationData() {
		// Check for existence of critical data
		if (getSessionInfo().getAppKey() == null || getSessionInfo().getAppVersion() == null)
			return;
		
		try {
			// Writes the three lines in the order readApplicationData expects.
			File file = new File( storageDirectory, APP_DATA_FILE );			
			FileWriter fw = new FileWriter( file, false );
			
			try {
				fw.write( getSessionInfo().getAppKey() + "\n" );
				fw.write( getSessionInfo().getAppVersion().getNumber() + "\n" );
				fw.write( getSessionInfo().getAppVersion().getName() + "\n" );
			}
			finally {
				fw.close();
			}
		}
		catch ( IOException e ) {
			LibLog.e( TAG, "Could not write application data to file." );
		}
	}
	
	
	private void saveInitialCondition() {
		
		// Check for existence of critical data
		if (getSessionInfo().getInitialCondition() == null)
			return;
		
		try {
			File file = new File( storageDirectory, INITIAL_CONDITION_FILE );
			FileWriter fw = new FileWriter( file, false );
			
			try {
				fw.write( getSessionInfo().getInitialCondition() );
			}
			finally {
				fw.close();
			}
		}
		catch ( IOException e ) {
			LibLog.e( TAG, "Could not write initial condition to file." );
		}
	}
	
	
	private void saveBootstrap() {

		// Check for existence of critical data
		if (getSessionInfo().getBootstrap() == null)
			return;
		
		try {
			File file = new File( storageDirectory, BOOTSTRAP_FILE );
			FileWriter fw = new FileWriter( file, false );
			
			try {
				Bootstrap bs = getSessionInfo().getBootstrap();
				fw.write( Integer.toString( bs.getPermissions() ) + "\n" );
				boolean hasUpdate = bs.hasUpdate();
				fw.write( Boolean.toString(hasUpdate)+"\n");
				
				if (hasUpdate) {
					Version ver = bs.getCurrentVersion();
					// Number and name share one line, separated by a space, and are read back with
					// split(" ", 2).
					fw.write( Integer.toString( ver.getNumber() ) + " " +
								ver.getName() + "\n" );
					String updateLink = bs.getUpdateLink();
					if (updateLink != null) {
						fw.write( bs.getUpdateLink() + "\n" );
					
						String changelog = bs.getChangeLog();
						if (changelog != null) {
							fw.write( bs.getChangeLog() + "\n");
						}
					}
				}
			}
			finally {
				fw.close();
			}
		}
		catch ( IOException e ) {
			LibLog.e( TAG, "Could not write bootstrap to file." );
		}
	}


	@Override
	public void changeSessionKey(String sessionKey) {
		// Logged before validation, so a rejected key still appears in the log.
		LibLog.v( TAG, "Changing session key from " + (getSessionInfo().getSessionKey() != null ? getSessionInfo().getSessionKey() : "<none>")
				  + " to " + sessionKey );
		
		if (sessionKey == null || sessionKey.length() == 0)
			throw new IllegalArgumentException("QaSession key must not be null or empty.");
		
		
		// Makes sure storageDirectory points at the old key's directory before it is renamed.
		if (getSessionInfo().getSessionKey() != null)
			ensureDirectory( getSessionInfo().getSessionKey() ); // directory of the old session key
		
		getSessionInfo().setSessionKey(sessionKey);		
		
		if (storageDirectory != null) {
			File newDir = new File(storageDirectory.getParentFile(), sessionKey);
			// On failure, the old directory stays on disk and ensureDirectory below creates an
			// empty one under the new key.
			if (!storageDirectory.renameTo(newDir)) {
				LibLog.e(TAG, "Could not rename storage directory for session with (new) key=" + sessionKey);
			} else if (currentPacketFile != null) {
				// the open packet moved with the directory; its writer keeps writing to it
				currentPacketFile = new File(newDir, currentPacketFile.getName());
			}
		}
		
		// Reset so ensureDirectory rebuilds the path for the new key instead of keeping the old
		// one.
		storageDirectory = null;
		ensureDirectory( sessionKey ); // write messages, attachments to renamed session

		LibLog.v( TAG, "QaSession key changed to " + getSessionInfo().getSessionKey() );
	}

	@Override
	public boolean hasCrashed()
	{
		// The crash flag is simply whether CRASH_FILE exists in the session directory.
		if ( storageDirectory == null )
			throw new IllegalStateException( "No storage directory" );
		
		File crashFile = new File( storageDirectory, CRASH_FILE );
		return crashFile.exists();
	}

	@Override
	public void setCrashFlag( boolean crashed )
	{
		if ( storageDirectory == null )
			throw new IllegalStateException( "No storage directory" );
		
		File crashFile = new File( storageDirectory, CRASH_FILE );
		boolean crashFileExists = crashFile.exists();
	
		// Touches the disk only when the requested state differs from the current one, so repeated
		// calls change nothing.
		if ( crashed && !crashFileExists )
			createCrashFile(crashFile);
		else if ( !crashed && crashFileExists )
			deleteCrashFile(crashFile);
	}

	private void createCrashFile(File crashFile) {
		try {
			// createNewFile returns false when the file already exists, and this is logged as a
			// warning.
			if ( !crashFile.createNewFile() )
				LibLog.w( TAG, "Failed to flag the session " + getSessionInfo().getSessionKey() + " as crashed" );
		}
		catch ( IOException e ) {
			// Ignored; the session simply stays unflagged.
		}
	}

	private void deleteCrashFile(File crashFile) {
		if ( !crashFile.delete() )
			LibLog.w( TAG, "Failed to remove the crash flag from session " + getSessionInfo().getSessionKey() );
	}

	@Override
	public Packet storeMessage( String message )
	{
		// A plain message with no id and no attachments.
		return storeMessage( null, message, null );
	}
	
	@Override
	public Packet storeMessage( String id, String message, List<Pair<String, File>> attachments )
	{
		// New packet if size limit was reached
		File res = null;
		// Once the buffered text plus this message would reach Constants.MAX_MESSAGES_SIZE, the
		// current packet, if one is open, is closed and handed back, and the message goes into a
		// fresh one. Size
		// counts chars, not bytes, including one separator per message. For example, with a limit
		// of 100 and 95 counted, a 5-char message rolls over.
		if ( currentPacketFile != null && currentPacketSize + message.length() >= Constants.MAX_MESSAGES_SIZE )
		{
			// The closed packet is returned only when a rollover happens; otherwise the method
			// returns null. The new message always goes into the open packet, which is fresh after
			// a rollover.
			res = currentPacketFile;
			closePacket();
		}
		
		ensurePacket();

		writeMessageContent(message);
			
		// Attachments are moved after the text is written and are named after the message id.
		if ( attachments != null )
			moveMessageAttachments( id, attachments );
		
		return res == null ? null : new FilePacket(res);
	}

	private void writeMessageContent( String message ) {
		try {
			// Each message is followed by a comma, so a packet is a comma-separated list with a
			// trailing comma. Flushing after every message puts each one into the file as soon as
			// it is stored.
			currentPacketWriter.write( message );
			currentPacketWriter.write( "," );
			currentPacketWriter.flush();
			// One extra character for the comma. For example, "hello" adds 6.
			currentPacketSize += message.length() + 1;
		}
		catch ( IOException e ) {
			LibLog.e( TAG, "Could not write message to packet." );
		}
	}

	/**
	 * Each file is renamed to type, then list position, then "_", then messageId, then the
	 * extension. For example, type "screenshot" at position 0 with id "abc" becomes
	 * "screenshot0_abc" followed by the extension.
	 */
	private void moveMessageAttachments( String messageId, List<Pair<String, File>> attachments ) {
		// Move attachments to their new location
		for ( Pair<String,File> e : attachments )
		{
			// indexOf returns the first equal pair, so duplicate pairs get the same name, and the
			// later one is rejected as already existing.
			File attachmentFile = new File( storageDirectory,
											e.first + attachments.indexOf( e )
											+ "_" + messageId + Files.getExtension( e.second.getName() ) );
			
			// An existing target is never overwritten, and a missing source is only logged.
			if ( !e.second.exists() )
				LibLog.e( TAG, "File " + e.second + " does not exist" );
			else if ( attachmentFile.exists() )
				LibLog.e( TAG, "File " + attachmentFile + " already exists" );
			else if ( !e.second.renameTo( attachmentFile ) )
				LibLog.e( TAG, "Failed to move attachment file from " + e.second + " to "
								+ attachmentFile.getAbsolutePath() );
		}
	}

	/**
	 * Packets are created lazily by storeMessage and nextPacket.
	 */
	@Override
	public void newPacket()
	{
		// do nothing. Packets are started on demand when messages are stored.
	}
	
	@Override
	public Packet nextPacket() {
		// Guarantees an open packet, so currentPacketFile is set before the size check.
		ensurePacket(); // paranoia
		
		// Return current packet, make next one current
		Packet res;
		// An empty packet stays open to receive the next messages instead of being returned.
		if ( currentPacketSize == 0 )
		{
			// don't return empty packets
			res = null;
		}
		else
		{
			final File prevPacketFile = currentPacketFile;
			// After closing, the next packet is created only when the next message is stored.
			closePacket();
			LibLog.v( TAG, "Closing message packet " + prevPacketFile.getName() );
			res = new FilePacket(prevPacketFile);
		}
		return res;
	}

	private void ensurePacket() {
		// Create new package file
		if ( currentPacketFile == null )
		{
			// A random suffix after MESSAGES_PREFIX lets getPackets and the static listers find
			// packets by prefix.
			final String packetId = Strings.randomString();
			File packetFile = new File( storageDirectory, MESSAGES_PREFIX + "_" + packetId );
			LibLog.v( TAG, "Starting new package file " + packetFile.getName() );
			
			OutputStreamWriter fw;
			
			try {
				// A false result is only logged, because the FileWriter below opens the file in
				// truncating mode either way.
				if ( !packetFile.createNewFile() )
					LibLog.w( TAG, "Failed to 'touch' the new packet file " + packetFile.getName() );
				fw = new FileWriter( packetFile, false );
			}
			catch ( IOException e ) {
				LibLog.e( TAG, "Could not open messages file for writing." );
				// On failure all packet fields stay cleared, so the next call tries again.
				return;
			}
			
			currentPacketFile = packetFile;
			currentPacketWriter = fw;
			currentPacketSize = 0;
		}
	}

	private void closePacket() {
		// Callers check currentPacketFile first; this guard rejects calls made with no open
		// packet.
		if ( currentPacketFile == null )
			throw new IllegalStateException("There is no current packet.");
		
		try {
			currentPacketWriter.flush();
			currentPacketWriter.close();
		}
		catch ( IOException e ) {
			LibLog.w( TAG, "Could not correctly close FileWriter for packet " + currentPacketFile.getName() );
		}
		
		currentPacketFile = null;
		currentPacketWriter = null;
		currentPacketSize = 0;
	}

	@Override
	public List<Packet> getPackets()
	{		
		// Closing the open packet first means its contents are complete and it is listed with the
		// older ones. The result includes every packet file still in the directory, including
		// files from earlier runs, and does not delete them.
		if ( getSessionInfo().getSessionKey() == null )
			throw new IllegalStateException( "No session key available." );
		ensureDirectory( getSessionInfo().getSessionKey() );
				
		// Stop writing current message packet
		if ( currentPacketFile != null )
			closePacket();
		
		// Find all packet files
		File[] res = storageDirectory.listFiles( new FilenameFilter()
			{
				@Override
				public boolean accept( File dir, String filename )
				{
					return filename.startsWith( MESSAGES_PREFIX );
				}
			}
		);
		
		final List<Packet> packets;
		// listFiles returns null when the directory cannot be listed, and that case yields an
		// empty list.
		if (res == null)
		{
			packets = new ArrayList<Packet>(0);
		}
		else
		{
			packets = new ArrayList<Packet>(res.length);
			for (File f : res)
				packets.add(new FilePacket(f));
		}

		return packets;
	}

	@Override
	public List<Pair<String, File>> getAttachments( final String transmissionIdentifier )
	{
		List<Pair<String, File>> res = new ArrayList<Pair<String, File>>();
		if ( storageDirectory == null )
			return res; // no attachments
		
		File[] files = storageDirectory.listFiles( new FilenameFilter()
			{
				@Override
				public boolean accept( File dir, String filename )
				{
					// Matches names produced by moveMessageAttachments for this message id.
					return filename.contains("_" + transmissionIdentifier);
				}
			}
		);

		for ( File file : files )
		{
			// The type is the text before "_" plus the id, so it includes the position suffix. For
			// example, "screenshot0_abc…" with id "abc" gives "screenshot0".
			final String type = file.getName().split( "_" + transmissionIdentifier )[0];
			res.add( new Pair<String,File>( type, file ) );
		}
		
		return res;
	}



	/** Lists all stored sessions that still have message packets. */
	public static String[] listCurrentSessions(QaClient client) {
		// Returns names of session directories holding at least one packet file. Entries that are
		// not directories list as null and are left out.
		if (client == null)
			throw new IllegalArgumentException("QaClient must not be null");
		
		File baseDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
		String[] res = baseDir.list( new FilenameFilter()
			{
				@Override
				public boolean accept( File dir, String filename )
				{
					File sessionDir = new File(dir, filename);
					String[] msgFiles = sessionDir.list( new FilenameFilter() {
						@Override
						public boolean accept( File dir, String filename )
						{
							return filename.startsWith( MESSAGES_PREFIX );
						}}
					);
					return msgFiles != null && msgFiles.length > 0;
				}
			}
		);
		
		// baseDir.list returns null when the sessions directory does not exist yet.
		if ( res == null )
			res = new String[]{};
		
		return res;
	}

	public static String[] listCrashedSessions(QaClient client) {
		if (client == null)
			throw new IllegalArgumentException("QaClient must not be null");
		
		File baseDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
		String[] res = baseDir.list( new FilenameFilter()
		{
			@Override
			public boolean accept( File dir, String filename )
			{
				File sessionDir = new File(dir, filename);
				// Includes a session only if its directory contains a file named exactly
				// CRASH_FILE.
				String[] crashFiles = sessionDir.list( new FilenameFilter() {
					@Override
					public boolean accept( File dir, String filename )
					{
						return filename.equals( CRASH_FILE );
					}}
				);
				return crashFiles != null && crashFiles.length > 0;
			}
		}
	);
	
	if ( res == null )
		res = new String[]{};
	
	return res;
	}
	
	/** Lists all stored sessions without message packets. */
	public static String[] listCompletedSessions(QaClient client) {
		if (client == null)
			throw new IllegalArgumentException("QaClient must not be null");
		
		File baseDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
		String[] res = baseDir.list( new FilenameFilter()
			{
				@Override
				public boolean accept( File dir, String filename )
				{
					File sessionDir = new File(dir, filename);
					String[] msgFiles = sessionDir.list( new FilenameFilter() {
						@Override
						public boolean accept( File dir, String filename )
						{
							return filename.startsWith( MESSAGES_PREFIX );
						}}
					);
					// The opposite of listCurrentSessions, so plain files in the sessions
					// directory, which list as null, are also counted here.
					return msgFiles == null || msgFiles.length == 0;
				}
			}
		);
		
		if ( res == null )
			res = new String[]{};
		
		return res;
	}

	@Override
	public TestCycle getTestCycle() {
		return testCycle;
	}

	@Override
	public void setTestCycle(TestCycle testCycle) {
		// Keeps the field and the session info's copy of the test cycle in step.
		this.testCycle = testCycle;
		sessionInfo.setTestCycle( testCycle );
	}

	@Override
	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

}
