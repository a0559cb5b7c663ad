/*
 * Plays sound effects and music through Player objects, keeping one Xsound per filename in a
 * linked list headed by m_sounds so that a file's player is reused. findSound looks up an entry,
 * or creates one and prepends it. The play variants start the entry, optionally on a numbered
 * channel, where a new sound stops the one already playing there. playerUpdate handles end of
 * media by replaying while m_rpt is above zero, or else by starting the queued m_playNext. stop
 * drops the player, so the next lookup reloads it.
 */
package x;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Xsound extends X implements PlayerListener
{
	public static final boolean SPOOL = false;
	public static boolean m_nomix;
	public static Xsound m_sounds;
	
	/**
	 * m_rpt holds the repeats still owed after the current play. Callers pass a total count, so
	 * rpt 3 stores 2.
	 */
	int m_channel, m_rpt;
	public String m_filename;
	public Xsound m_next;
	Xsound m_playNext;
	public Player m_player;
	public boolean m_playing;
	
	public static void dispose()
	{
		for (Xsound p; (p = m_sounds) != null; )
		{
			m_sounds = p.m_next;
			try
			{
				p.m_player.removePlayerListener( p );
			}
			catch (Throwable e) {}
			p.stop();
		}
	}

	private static final Xsound findSound( String filename )
	{
		for (Xsound p = m_sounds; p != null; p = p.m_next)
			if (p.m_filename.equals(filename))
			{
				// A stopped entry has no player, so it is reloaded here instead of being added to
				// the list a second time.
				if (p.m_player == null)
					p.loadSound( filename );
				return p;
			}
	
		Xsound p = new Xsound();
		p.loadSound( filename );
		p.m_next = m_sounds;
		m_sounds = p;
		return p;
	}

	public static final Xsound isPlaying( int channel )
	{
		for (Xsound p = m_sounds; p != null; p = p.m_next)
			if (p.m_channel == channel && p.m_playing)
				return p;
		return null;
	}
	
	private final void loadSound( String filename )
	{
		try
		{
			// The name is recorded first, so a failed load still leaves an entry that can be
			// found. Its null player makes start do nothing.
			m_filename = filename;
			String mime;
			if (filename.endsWith(".ogg"))
			{
				mime = "audio/ogg";
				filename = filename.substring(0, filename.length() - 4);
			}
			else mime = "audio/x-wav";
			m_player = Manager.createPlayer(filename, mime);
		}
		catch (Throwable e) {}
	}
	
	public static Xsound play( String filename )
	{
		if (xSoundOff)
			return null;

		Xsound p = findSound( filename );
		p.start();
		return p;
	}
	
	public static void playMultiple( String filename )
	{
		if (xSoundOff)
			return;

		Xsound p = findSound( filename );
		if (p.m_playing)
			p.m_playNext = p;
		else p.start();
	}

	public static void playBackground( String filename )
	{
		if (m_nomix)
			for (Xsound p = m_sounds; p != null; p = p.m_next)
				if (p.m_playing)
					return;
		play( filename );
	}

	public static Xsound play( int channel, String filename, int rpt )	// general channel usage
	{
		if (xSoundOff)
			return null;
		
		Xsound p = isPlaying( channel );
		if (p != null)
			p.stop();
		p = findSound( filename );
		p.m_channel = channel;
		p.m_rpt = rpt - 1;
		p.start();
		return p;
	}
	
	public static void playNext( int channel, String filename, int rpt )
	{
		if (xSoundOff)
			return;
				
		Xsound p = isPlaying( channel );
		if (p == null)
			play( channel, filename, rpt );
		else
		{
			Xsound q = findSound( filename );
			if (!q.m_playing)
			{
				// The link is set after p has started, because start clears m_playNext.
				p.m_playNext = q;
				q.m_rpt = rpt - 1;
				q.m_channel = channel;
			}
		}
	}
	
	public void playerUpdate( Player player, String event, Object eventData )
	{
		boolean done = (event == PlayerListener.END_OF_MEDIA);
		if (done)
		{
			m_playing = false;
			if (m_nomix)	// restart a sound that is still marked as playing
				for (Xsound p = m_sounds; p != null; p = p.m_next)
					if (p.m_playing)
					{
						try
						{
							p.m_player.start();
						} catch (Throwable e) {}
						// Returning here skips this sound's own repeats and its queued next sound.
						return;
					}
		
			if (m_rpt != 0)
			{
				--m_rpt;
				start();
			}
			else if (m_playNext != null)
				m_playNext.start();
		}
	}
	
	public void start()
	{
		if (!xSoundOff && !m_playing && m_player != null)
		{
			m_playing = true;
			m_playNext = null;
			try
			{
				m_player.start();
			} catch (Throwable e) {}
		}
	}
	
	public void stop()
	{
		if (m_player != null)
			try
			{
				m_rpt = 0;
				m_playNext = null;
				m_player.stop();
				m_playing = false;
				m_player = null;
			} catch (Throwable e) {}
	}

	public static void stopAll()
	{
		for (Xsound p = m_sounds; p != null; p = p.m_next)
			if (p.m_playing)
				p.stop();
	}
}
