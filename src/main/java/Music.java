/*
 * Loads the bundled MIDI resource into a media player, starts it in the constructor and restarts
 * it from playerUpdate whenever playback reaches its end, so the tune loops. pauseplay switches
 * between stopped and started. Errors are printed and otherwise ignored, so a failed creation
 * leaves p null.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Music implements Runnable, PlayerListener
{
    Player p;
    
    public Music()
    {
        try
        {		
            Thread.sleep(100);
            p = Manager.createPlayer(getClass().getResourceAsStream("/bells.mid"), "audio/midi");
            p.realize();
            p.start();
            p.addPlayerListener(this);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public void run()
    {
    
    }
    
    public void pauseplay()
    {
        // Any state other than STARTED, whether realized, prefetched or stopped, leads to start.
        if (p.getState() == Player.STARTED)
        {
            try {
            p.stop();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }}
        else 
        {
            try {
                p.start();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA))
    {
        try
        {
            Thread.sleep(50);
            player.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    }

    
}
