/*
 * Plays at most one sound at a time, chosen from ten slots that each hold a record id, a loop
 * count and an order value. setTrack fills a slot, and play reads the slot's record bytes through
 * the game to build and start a Player. stopPlayer, stopTrack and close release that player. These
 * methods share the current player and slot index under the object's lock. Once close sets
 * stopped, setTrack and play do nothing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A simple sound player using J2ME multimedia Manager
 *
 */
public final class SoundPlayer
{
    private GameCanvas game;
    private Player player;
    private int currentTrack;
    private int trackCount;
    private int[] loopCounts;
    private int[] playOrder;
    private int[] trackIds;
    /**
     * Volatile because isSoundOn reads it without taking the lock.
     */
    private volatile boolean stopped;
    
    public SoundPlayer(GameCanvas m, int startIndex)
    {
        game = m;
        // A value of -1 means no slot is currently playing.
        currentTrack = -1;
        trackCount = 10;
        loopCounts = new int[ 10 ];
        playOrder = new int[ 10 ];
        trackIds = new int[ 10 ];
        
        m.soundPlayer = this; // register as the game's sound player
    }    
    
    /**
     * Free resources
     */
    public final synchronized void close()
    {
        if (!stopped)
        {
            stopped = true;
            stopTrack(-1);
        }
        
    }
    
    public final boolean isSoundOn()
    {
        return !stopped && game.soundEnabled; 
    }    
    
    /**
     * Allow or suppress new playback (current sound canceled)
     * @param enable
     */
    public final void setEnabled(boolean enable)
    {
        // This acts only when the effective state changes. Disabling stops the current sound.
        // After close, enabling still stores the flag, but isSoundOn stays false.
        if (isSoundOn() != enable)
        {
            stopPlayer();
            game.soundEnabled = enable;
        }
    }
    
    
    public final synchronized void setTrack(int index, int trackId, int loopCount, int simultaneous)
    { 
        if (!stopped)
        {
            stopPlayer();
            // The index must be 0 to 9; any other value throws here, before the try block.
            loopCounts[index] = loopCount;
            playOrder[index] = 0;
            try
            {
                trackIds[index] = trackId;
            }
            catch (Exception e) { }
        }
    }
    
    /**
     * Create a player for a raw record, choosing the media type from the record's type flag
     * @param trackId
     * @return the player, or null if it could not be created
     */
    
    private Player createPlayer(int trackId)
    {
        Player p = null;
        try
        {
            byte[] b = game.readRawRecord(trackId);
            String mediaType;
            // Only the low ten bits of the id select the flag, e.g. 1029 & 0x3ff = 5. Unlisted
            // flag values fall back to MIDI.
            switch (game.recordFlags[trackId & 0x3ff])
            {
                case 1:
                    mediaType = "audio/x-wav";
                    break;
                case 2:
                    mediaType = "audio/mpeg";
                    break;
                case 3:
                    mediaType = "audio/amr";
                    break;
                case 8:
                    mediaType = "audio/x-tone-seq";
                    break;
                case 9:
                    mediaType = "audio/imelody";
                    break;
                default:
                    mediaType = "audio/midi";
                    break;            
            }            
            // Any failure while reading or creating is swallowed, so the caller gets null.
            p = Manager.createPlayer(new ByteArrayInputStream(b), mediaType);
        }
        catch (Exception e){ }
        
        return p;
    }
    
    public final synchronized void stopTrack(int trackId)
    {
        if (trackId == -1)
        {
            // clear all tracks
            for (int i = 0; i < trackCount; i++) stopTrack(i);
        }
        else
        {
            stopPlayer();
            trackIds[trackId] = -1;
        }
    }    
    
    public final synchronized void play(int index)
    {
        if (isSoundOn())
        {
            if(game.soundEnabled)
            {
                // A playing slot whose order value is greater than the requested slot's keeps
                // playing. An equal order value lets the new sound replace it.
                if (currentTrack >= 0 && playOrder[currentTrack] > playOrder[index])
                {
                    return; // allow ordered playback
                }
                
                if (player != null)
                {
                    stopPlayer();
                }
                
                Player s = createPlayer(trackIds[index]);
                
                // This is cleared before success is known, so a failed creation leaves no slot
                // marked as current.
                currentTrack = -1;
                if (s != null)
                {
                    try
                    {
                        // The loop count is applied before start. Errors from either call are
                        // ignored, and the player is still kept.
                        s.setLoopCount(loopCounts[index]);
                    }
                    catch (Exception e) {}
                    
                    try
                    {
                        s.start();
                    }
                    catch (Exception e) {}
                    
                    player = s;
                    currentTrack = index;
                }
            }
        }
    }
    
    public final synchronized void stopPlayer()
    {
        if (player != null)
        {
            try
            {
                // Stop is called only while the player is started, but close always runs. The
                // reference is dropped even if these calls throw.
                if (player.getState() == Player.STARTED)
                {
                    player.stop();
                }
                player.close();
            }
            catch (Throwable t) { }
            player = null;
        }
        currentTrack = -1;
    }
}
