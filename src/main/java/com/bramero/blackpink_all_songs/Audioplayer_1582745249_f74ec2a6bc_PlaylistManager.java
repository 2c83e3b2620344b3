/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). Every
 * stage change goes through setStatus, which keeps the status in a volatile field and also writes
 * it to a private SharedPreferences file, so readStatus and the is...() helpers can query it from
 * other components without an instance. The loaded or expanded playlist lives in a static field:
 * EXPAND and SAVE read it, so a successful LOAD (or setCurrentPlaylist) has to come first. A
 * CANCEL intent takes effect in onStartCommand on the main thread, where it flags the loader and
 * expander as cancelled and stops the service.
 */
package com.bramero.blackpink_all_songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582745249_f74ec2a6bc_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every outcome is sent through it, so broadcasts reach only receivers in
	 * this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 * This class never sets it back to false, so once set, later LOAD and EXPAND requests in the
	 * same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops when its
	 * queue is empty; it stays for as long as the process does.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the persisted status. broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * send its name, so setStatus must be called before those broadcasts go out.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each EXPAND; volatile because onStartCommand and onDestroy cancel it from the
	 * main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Holds the loader for LOAD and also the one savePlaylist creates for writing, which is why
	 * onDestroy leaves it alone while the status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	public Audioplayer_1582745249_f74ec2a6bc_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super( Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.class.getSimpleName() );
	}

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	static Intent buildLoadIntent(Context context, String filename)
	{
		// The explicit component means only this service receives the intent, whatever the action
		// string.
		Intent i = new Intent( getActionPrefix() + "action.LOAD", null, context,
			Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.class );
		i.putExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.FILENAME", filename );
		// 0 turns off the age check in loadPlaylist. A LOAD intent without this extra defaults to
		// one day.
		i.putExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return i;
	}

	//////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////

	public static String getActionPrefix()
	{
		// Action names and broadcast names both append to this prefix, so receivers must register
		// for prefix + "broadcast.ERROR" and the other broadcast names.
		return "com.bramero.blackpink_all_songs.Audioplayer_1582745249_f74ec2a6bc.PlaylistManager.";
	}

	//////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////

	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction( getActionPrefix() + "broadcast.ERROR" );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		// The STATUS name tells receivers which stage failed, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		i.putExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.STATUS", status.name() );
		// The filename and playlist-id extras are added only when they are non-null, so receivers
		// must handle them being absent.
		if ( filename != null )
		{
			i.putExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null )
		{
			i.putExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		broadcastManager.sendBroadcast( i );
	}

	///////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////

	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( i );
	}
	
	///////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		// Replaces the playlist that the next EXPAND or SAVE request will use.
		currentPlaylist = playlist;
	}

	//////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Reads the persisted value rather than the field, so any context can call it. The value
		// is whatever setStatus wrote last, and it is still there after the service stops.
		PlaylistStatus status = readStatus(contextWrapper);
		return ( status == PlaylistStatus.EXPANDING );

	} // isExpanding()


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ( ( status == PlaylistStatus.LOADING ) ||
			     ( status == PlaylistStatus.EXPANDING ) );
		     
	} // isLoadingOrExpanding()


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ( ( status == PlaylistStatus.SAVING ) ||
			     ( status == PlaylistStatus.EXPANDING ) );

	} // isSavingOrExpanding()
	
	
	
	///////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Returns null when the loader is cancelled or ends FAILED, when the file is stale or
		// missing, or on an I/O error. In the first two cases the status stays as the caller set
		// it (LOADING).
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
		try
		{
			// The time is taken before reading, so the age is measured from the start of the
			// request.
			long now = System.currentTimeMillis();
			playlistLoader.load( this, filename );

			if ( ( playlistLoader.isCancelled() ) || ( playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED ) )
			{
				return null;
			}
			
			// Example: with maxAgeMillis = 86,400,000 (one day) and a file stamped two days
			// earlier, ageMillis = 172,800,000, which is over the limit, so the result is STALE. A
			// timestamp in the future gives a negative age and also counts as stale; maxAgeMillis
			// = 0 skips the check.
			long ageMillis = ( now - playlistLoader.timestampMillis );
			if ( ( maxAgeMillis > 0 ) && ( ( ageMillis < 0 ) || ( ageMillis > maxAgeMillis ) ) )
			{
				setStatus( PlaylistStatus.STALE );
				return null;
			}
			
			playlist = new Playlist( playlistLoader, this );
			setStatus( PlaylistStatus.FRESH );

			// AudioService gets the playlist before onHandleIntent stores it in currentPlaylist
			// and broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded( playlist );
		}
		catch (FileNotFoundException e)
		{
			// This catch has to come before the IOException catch because FileNotFoundException is
			// a subclass of it; the reverse order does not compile.
			loadStatus = PlaylistStatus.NOT_FOUND;
		}

		catch (IOException e)
		{
			e.printStackTrace();
			loadStatus = PlaylistStatus.ERROR_LOADING;
		}

		// loadStatus stays UNKNOWN when no exception was thrown; the success and stale paths have
		// already set the status themselves.
		if ( loadStatus != PlaylistStatus.UNKNOWN )
		{
			setStatus( loadStatus );
		}
		
		return playlist;

	} // loadPlaylist()

	
	///////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////

	@Override
	public void onCreate()
	{
		super.onCreate();
	
		// onCreate runs before any onHandleIntent call, so the manager exists before the first
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	
	} // onCreate()
	
	
	@Override
	public void onDestroy()
	{
		// If we're destroying the service while it's in the middle of loading
		// or expanding the playlist, we'll cancel it.

		if ( ( status != PlaylistStatus.SAVING ) &&
			 ( playlistLoader != null ) &&
			 ( ( playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING ) ||
			   ( playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING ) ) )
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ( ( playlistExpander != null ) &&
			 ( ( playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ) ||
			   ( playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING ) ) )
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
		
	} // onDestroy()
	
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The platform can pass null here when it restarts the service after its process was
		// killed.
		if ( intent == null )
		{
			return;
		}

		String action = intent.getAction();

		//////////////////////////////////////////////////////////////////////
		// LOAD request
		//////////////////////////////////////////////////////////////////////

		if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) )
		{
			// Persisted first, so isLoadingOrExpanding returns true for the whole request.
			setStatus( PlaylistStatus.LOADING );
			String filename = intent.getStringExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.FILENAME" );
			// An intent without this extra gets a one-day limit; buildLoadIntent always sends 0.
			long maxAgeMillisecs = intent.getLongExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
				DateUtils.DAY_IN_MILLIS );
			if ( ( filename == null ) || ( "".equals( filename ) ) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}

			Playlist loadedPlaylist = loadPlaylist( filename, maxAgeMillisecs );

			// CANCEL can arrive on the main thread while loading is under way, so the result is
			// ignored even if a playlist was built, though AudioService has already been told
			// about it.
			if (cancelled)
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}
			
			// This also catches a cancelled expander left over from an earlier EXPAND in this
			// instance.
			if ( ( ( playlistLoader != null ) && ( playlistLoader.isCancelled() ) ) ||
				 ( ( playlistExpander != null ) && ( playlistExpander.isCancelled() ) ) )
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}

			// The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
			// when the loader was cancelled or failed.
			if ( loadedPlaylist == null )
			{
				// Broadcast that we failed to load the playlist
				Intent i = new Intent();
				i.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
				i.addCategory( Intent.CATEGORY_DEFAULT );
				i.putExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.STATUS", status.name() );
				i.putExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.FILENAME", filename );

				broadcastManager.sendBroadcast( i );
				return;
			}

			// Broadcast that we loaded the playlist.
			currentPlaylist = loadedPlaylist;
			
			Intent i = new Intent();
			i.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
			i.addCategory( Intent.CATEGORY_DEFAULT );
			i.putExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.FILENAME", filename );
			// Receivers can use this id to match the PLAYLIST_EXPANDED broadcast that comes later.
			i.putExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id );

			broadcastManager.sendBroadcast( i );
		}

		//////////////////////////////////////////////////////////////////////
		// EXPAND request
		//////////////////////////////////////////////////////////////////////

		else if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) )
		{
			setStatus( PlaylistStatus.EXPANDING );

			// This local shadows the static field; the EXPANDED branch below assigns the field by
			// its full name for that reason.
			Playlist currentPlaylist = Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist == null)
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}

			// Captured here for the error broadcast at the end of this branch.
			String playlistId = currentPlaylist.id;
			boolean saveAfterExpanding = false;

			// All four extras must name string-array resources; Resources.getStringArray throws
			// NotFoundException for an id that does not exist, and 0 is the default.
			int filesResId = intent.getIntExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.FILES_RES_ID", 0 );
			int titlesResId = intent.getIntExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.TITLES_RES_ID", 0 );
			int descriptionsResId = intent.getIntExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
			int trackTypesResId = intent.getIntExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

			String filename = intent.getStringExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.FILENAME" );

			// Saving needs both the flag and a non-empty filename. A null filename passes this
			// test, and savePlaylist then rejects it with ERROR_SAVING.
			if ( ( !"".equals( filename ) ) &&
			     ( intent.getBooleanExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) ) )
			{
				saveAfterExpanding = true;
			}

			Playlist expandedPlaylist = null;

			// Checked before any resources are read, so a cancelled service does no expansion
			// work.
			if ( cancelled )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, currentPlaylist.id );
				return;
			}
			else if ( currentPlaylist != null )
			{
				Resources res = getResources();
				if ( res != null )
				{
					playlistExpander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.name );

					// Get string arrays from resources
					String[] files = res.getStringArray( filesResId );
					String[] titles = res.getStringArray( titlesResId );
					String[] descriptions = res.getStringArray( descriptionsResId );
					String[] trackTypes = res.getStringArray( trackTypesResId );

					// The metadata is copied from the current playlist so the expanded playlist
					// keeps it.
					playlistExpander.baseUrl = currentPlaylist.baseUrl;
					playlistExpander.album = currentPlaylist.album;
					playlistExpander.artist = currentPlaylist.artist;
					playlistExpander.artworkUrl = currentPlaylist.artworkUrl;

					expandedPlaylist = playlistExpander.addTracks( files, titles, descriptions, trackTypes ).build();
				}
			}

			// A cancel during build wins even if build returned a playlist.
			if ( ( playlistExpander != null ) && ( playlistExpander.isCancelled() ) )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, currentPlaylist.id );
				return;
			}

			if ( expandedPlaylist != null )
			{
				setStatus( PlaylistStatus.EXPANDED );
				// AudioService gets the expanded playlist before the static field is replaced and
				// PLAYLIST_EXPANDED is broadcast.
				AudioService.onPlaylistExpanded( expandedPlaylist );

				// Broadcast that we expanded the playlist.
				Intent i = new Intent();
				i.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
				i.addCategory( Intent.CATEGORY_DEFAULT );
				Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.currentPlaylist = expandedPlaylist;
				i.putExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );

				broadcastManager.sendBroadcast( i );
				
				if ( saveAfterExpanding )
				{
					// The save runs after the broadcast, so receivers get PLAYLIST_EXPANDED before
					// PLAYLIST_SAVED or the save error, and the status moves on to SAVING and then
					// SAVED or ERROR_SAVING.
					savePlaylist( expandedPlaylist, filename );
				}
			}
			else
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, playlistId );
			}

			return;
		}
		
		//////////////////////////////////////////////////////////////////////
		// SAVE request
		//////////////////////////////////////////////////////////////////////

		else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) )
		{
			// SAVING is persisted before savePlaylist runs, which lets onDestroy tell that the
			// loader field holds a saver.
			setStatus( PlaylistStatus.SAVING );
			Playlist playlist = Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.getCurrentPlaylist();
			String filename = intent.getStringExtra( "com.bramero.blackpink_all_songs.PlaylistManager.extra.FILENAME" );
			savePlaylist( playlist, filename );
			
		} // if SAVE
		
		//////////////////////////////////////////////////////////////////////
		// CANCEL request
		//////////////////////////////////////////////////////////////////////

		else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) )
		{
			// Handled in onStartCommand().
		} // if CANCEL
	
	} // onHandleIntent()

	///////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist (no LOAD yet) or a missing filename is reported as ERROR_SAVING
		// before anything is written.
		if ( ( playlist == null ) || ( filename == null ) || ( "".equals( filename ) ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		setStatus( PlaylistStatus.SAVING );

		// This loader wraps the playlist for writing and replaces any loader left from an earlier
		// LOAD.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		boolean saved = true;

		try
		{
			playlistLoader.save( this, filename );
		}

		catch (IOException e)
		{
			e.printStackTrace();
			saved = false;
		}


		if (saved)
		{
			setStatus( PlaylistStatus.SAVED );
			broadcastPlaylistSaved( filename );
			return;
		}

		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
		
	} // savePlaylist()
	
	
	/////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////

	private void setStatus(PlaylistStatus status)
	{
		// The field is set before persisting, so a broadcast sent right after this call carries
		// the new name.
		this.status = status;
		persistStatus( "STATUS", status );

	} // setStatus()
	

	///////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////

	private void persistStatus(String key, PlaylistStatus status)
	{
		// The file name must match the one used in readStatus.
		SharedPreferences prefs = getSharedPreferences( "com.bramero.blackpink_all_songs.Audioplayer_1582745249_f74ec2a6bc.PlaylistManager", Context.MODE_PRIVATE );
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString( key, status.name() );
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns; every setStatus call runs on the worker thread.
				prefsEditor.commit();
			}
		}
	
	} // persistStatus()
	

	/////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences( "com.bramero.blackpink_all_songs.Audioplayer_1582745249_f74ec2a6bc.PlaylistManager", Context.MODE_PRIVATE );
		if ( (prefs != null) && (prefs.contains( "STATUS" )))
		{
			status = PlaylistStatus.valueOf( prefs.getString( "STATUS",
				PlaylistStatus.UNKNOWN.name() ) );
		}

		return status;
		
	} // readStatus()
	

	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread for every startService call, before the intent is queued, so
		// CANCEL can reach a request that is already running.
		if ( intent != null )
		{
			String action = intent.getAction();

			//////////////////////////////////////////////////////////////////////
			// CANCEL request
			//////////////////////////////////////////////////////////////////////

			if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) )
			{
				cancelled = true;

				if ( playlistLoader != null )
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if ( playlistExpander != null )
				{
					playlistExpander.cancel();
				}
				// Stopping triggers onDestroy; the request already in onHandleIntent keeps running
				// until it returns and sees the cancelled state.
				stopSelf();
			}

		} // if cancellation requested
		
		// super queues the intent for onHandleIntent, and that includes CANCEL, which
		// onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	

	/////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////

} // class Audioplayer_1582745249_f74ec2a6bc_PlaylistManager
