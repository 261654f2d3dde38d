/*
 * Keeps search sessions by integer ID with a last-access time and ends those left idle too long. A
 * daemon Timer runs doTimeOutChecking once a second; put and get refresh the access time, and
 * endSession, endAllSessions or a timeout call SearchSession.end and drop the entry. All map
 * access happens while holding the container's lock.
 */
package com.weldero.search.grid.searchengine;

import com.weldero.util.GeneralUtils;
import com.weldero.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SessionContainer
{
	private long fTimeOut;
	private TimerTask fTimeOutTask;
	private Timer fTimer;
	private Map fActiveSessions;

	public SessionContainer( long sessionTimeoutMillis )
	{
		fTimeOut = sessionTimeoutMillis;
		fTimeOutTask = new SessionTimeOut();
		fActiveSessions = new HashMap();
		fTimer = new Timer( true );
		// A daemon timer does not keep the JVM alive; the first check runs immediately, then every
		// 1000 ms.
		fTimer.scheduleAtFixedRate( fTimeOutTask, 0, 1000 );
	}

	public synchronized SearchSession put( Integer sessionId, SearchSession session )
	{
		// ensure this session ID is not already being used. Should be,
		// but just to be safe
		endSession( sessionId );

		SearchSession retVal = null;
		// Any previous session for this ID was already ended and removed by endSession above.
		TrackedSession t = (TrackedSession)fActiveSessions.put( sessionId, new TrackedSession( GeneralUtils.getTime(), session ) );
		if( null != t )
		{
			retVal = t.fSession;
		}
		return retVal;
	}

	public synchronized SearchSession get( Integer sessionId )
	{
		SearchSession retVal = null;
		TrackedSession t = (TrackedSession)fActiveSessions.get( sessionId );

		if( null != t )
		{
			retVal = t.fSession;
			// Reading a session counts as use, pushing back its timeout.
			t.fLastAccess = GeneralUtils.getTime();
			fActiveSessions.put( sessionId, t );
		}
		return retVal;
	}

	public synchronized void endSession( Integer sessionId )
	{
		TrackedSession t = (TrackedSession)fActiveSessions.get( sessionId );
		if( null != t )
		{
			// An entry whose session is null is left in the map.
			if( t.fSession != null ){
				t.fSession.end();
				t.fSession = null;
				t = null;
				// and remove it from active sessions
				fActiveSessions.remove( sessionId );				
			}

		}
	}

	public synchronized void endAllSessions()
	{
		// Keys are copied first because endSession removes entries while the loop runs.
		Object[] sessionIds = fActiveSessions.keySet().toArray();
		for( int i = 0; i < sessionIds.length; i++ )
		{
			endSession( (Integer)sessionIds[i] );
		}
	}

	private void doTimeOutChecking()
	{
		// One timestamp serves the whole scan.
		long now = GeneralUtils.getTime();

		Object[] sessionIds;
		Integer sessionId;
		TrackedSession t;
		synchronized( this )
		{
			sessionIds = fActiveSessions.keySet().toArray();
		}

		// lock per session so other callers are not blocked for the whole scan
		for( int i = 0; i < sessionIds.length; i++ ){
			// Each key is rechecked under the lock, since a session may have ended after the
			// snapshot.
			synchronized( this )
			{
				sessionId = (Integer)sessionIds[i];
				t = (TrackedSession)fActiveSessions.get( sessionId );
				if( null == t || null == t.fSession ){
					continue;
				}					
				long delayTime = now-t.fLastAccess;

				// For example, with a 60000 ms timeout a session last used 70000 ms ago is ended,
				// while one used 50000 ms ago is kept.
				if( delayTime > fTimeOut )
				{
					Log.log.write("session "+sessionId+" timed out with timeout millis = " + fTimeOut + " and millis since last access = " + delayTime, 3);
					t.fSession.end();
					t.fSession = null;
					t = null;
					// and remove it from active sessions
					fActiveSessions.remove( sessionId );
				}  					
			}								
		}			
	}

	/**
	 * Pairs a session with the time it was last put or read.
	 */
	private class TrackedSession
	{
		protected SearchSession fSession;
		protected long fLastAccess;
		protected TrackedSession( long access, SearchSession session )
		{
			fSession = session;
			fLastAccess = access;
		}
	}

	private class SessionTimeOut extends TimerTask
	{
		public void run()
		{
			doTimeOutChecking();
		}
	}
}
