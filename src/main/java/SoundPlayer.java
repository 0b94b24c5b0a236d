/*
 * Plays looping-free music tracks through one shared instance made by create. The constructor
 * builds one realized player per track. The static calls do nothing until create has run.
 * startTrack makes a track current and starts it. stopCurrent stops and deallocates it, and marks
 * it as pending if it was playing. restartCurrent starts the current track again only when it is
 * pending.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
    public static SoundPlayer instance = null;
    
    /**
     * 0 means sound is off. Any positive value lets tracks start, and enable always restores 60.
     */
    private static int soundLevel = 60;
    
	private static final String [] extensions = {".mid", ".wav"};

	private static final String [] trackNames = {"s0", "s1", "s2", "s3", "s4"};

	/**
	 * Each entry indexes extensions and chooses the MIME type: 0 gives .mid with audio/midi, and 1
	 * gives .wav with audio/x-wav.
	 */
	private static final int   [] trackTypes  = {0, 0, 0, 0, 0};

	private Player[] players;

	private int currentTrack = -1;

	/**
	 * A value of 0 or more means stopCurrent interrupted a playing track, which restartCurrent
	 * will start again.
	 */
	private static int pendingTrack = -1;

    private static long mediaTime = -1;

	static void create () {
		if (instance == null) {
			instance = new SoundPlayer ();
        }
	}
	
	static boolean isEnabled () {
		 return (soundLevel!=0);
	}
	
	static void enable () {
		soundLevel=60;
		resumePlayback ();
    }
	
	/**
	 * Stopping before zeroing the level lets stopCurrent mark a playing track as pending, so
	 * enable followed by resumePlayback can restart it.
	 */
	static void disable () {
		stopPlayback ();
        soundLevel=0;
	}
	
	public static void stopPlayback () {
		if (instance != null) {
			instance.stopCurrent ();
        }
	}
	
	public static void playTrack (int index) {
		if (instance != null) {
			instance.startTrack (index);
        }
	}
	
	public static void resumePlayback () {
		if (instance != null) {
			instance.restartCurrent ();
        }
	}
	
	private SoundPlayer ()
	{
        players = new Player [trackNames.length];
        for (int i = 0; i < players.length; i++)
        {
            // For example, track 2 with type 0 loads "/s2.mid". A slot stays null if loading
            // fails.
            players[i] = createPlayer ("/" + trackNames[i] + extensions[trackTypes[i]], trackTypes[i], 1);
        }
    }

	/**
	 * Returns null when the resource is missing or the player cannot be built or realized. Every
	 * caller skips null slots.
	 */
	private final Player createPlayer (String url, int type, int loops) {
		Player player = null;
		InputStream inputstream;
		if ((inputstream = getClass ().getResourceAsStream (url)) == null) {
			System.out.println (url + " is null");
        }
		if (inputstream != null) {
            try
            {
                if ((player = Manager.createPlayer (inputstream, (type == 0) ? "audio/midi" : "audio/x-wav")) != null)
                {
                    player.realize ();
                }
                // With loops set to 1, the track plays once.
                player.setLoopCount (loops);
            }
            catch (Exception ex)
            {
                System.out.println ("wrong sound:" + url);
                ex.printStackTrace ();
                player = null;
            }
		}
		return player;
	}

	private void startTrack (int trackId)
	{
		if (players==null) return;
		if (trackId<0 || trackId>=players.length) return;
		if (players[trackId]==null) return;
		try
        {
            // If the same track is already playing, nothing happens. If it is the same but
            // stopped, it restarts without calling stopCurrent. A different track first stops the
            // current one.
            if (currentTrack == trackId)
            {
                if (players[trackId].getState () == Player.STARTED)
                {
                    return;
                }
            }
            else
            {
                stopCurrent ();
            }

            currentTrack = trackId;

            // With sound off the track still becomes current, but it is not started.
            if (soundLevel > 0) {
                players[currentTrack].prefetch ();
                players[currentTrack].start ();
            }
        }
        catch (Exception e)
        {
            // On failure no track is left current, so later stop and restart calls return early.
            currentTrack = -1;
            e.printStackTrace ();
        }
	}

	/**
	 * Returns early when there is no valid current track.
	 */
	private void stopCurrent ()
	{
		if (players==null) return;
		if (currentTrack<0) return;
		if (players[currentTrack]==null) return;
		try
        {
            // Remember a playing track so it can be resumed later
            if (players [currentTrack].getState() == Player.STARTED)
            {
                pendingTrack = currentTrack;
                mediaTime = players [currentTrack].getMediaTime();

                if (mediaTime == Player.TIME_UNKNOWN)
                    mediaTime = 0;
            }
            else
            {
                pendingTrack = -1;
            }

            // Deallocate drops the player back to REALIZED, so it must be prefetched again before
            // starting.
            if (players[currentTrack].getState() != Player.CLOSED)
            {
			    players[currentTrack].stop ();

                // Memory release
			    players[currentTrack].deallocate ();		
            }
        }
        catch (Exception e)
        {
            e.printStackTrace ();
		}
	}

    /**
     * Restarts from the prefetch step, because stopCurrent deallocated the player.
     */
    private void restartCurrent ()
    {
        // The current track was not interrupted
        if (pendingTrack < 0)
            return;

        if (players==null) return;
		if (currentTrack<0 || currentTrack>=players.length) return;
		if (players[currentTrack]==null) return;
		if (soundLevel<=0) return;
		try
        {
            if (players[currentTrack].getState() != Player.CLOSED)
            {
                players[currentTrack].prefetch ();
                players[currentTrack].start ();
            }

            // reset pending track
            pendingTrack = -1;
        }
        catch (Exception e)
        {
            // On failure the player's resources are released and both markers are cleared, so
            // nothing retries this track.
            if (players[currentTrack].getState() != Player.CLOSED)
            {
                players[currentTrack].deallocate ();
            }
            currentTrack=-1;
            // reset pending track
            pendingTrack = -1;
            e.printStackTrace ();
        }
	}
}
