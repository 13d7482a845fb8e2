import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager
{

  // Sound effect players

  public Player[] soundPlayers;
  /**
   * -1 means no effect has been played yet.
   */
  private int currentSoundIndex = -1;
  // Music player

  public Player musicPlayer = null;


  // Initialise sound manager

  public SoundManager()
  {
    // A failure here leaves later slots null; the null checks in the other methods rely on that.
    try
    {
      soundPlayers = new Player[2];

      for (int i = 0; i < soundPlayers.length; i++)
      {
        // Load sound effects
        InputStream inStr = null;
        // Slot 1 is lines.mp3; every other slot, here slot 0, gets pop.mp3.
        switch (i)
        {
          case 1:
            inStr = getClass().getResourceAsStream("/lines.mp3");
            break;
          default:
            inStr = getClass().getResourceAsStream("/pop.mp3");
            break;
        }

        // Create the player
        soundPlayers[i] = Manager.createPlayer(inStr, "audio/mpeg");
      }

    } catch (Exception e)
    {

    }

  }


  // Play music

  public final void playMusic(int track)
  {
    try
    {
      // If a current music track is playing then we first need to
      // stop it and close that players resources

      if (musicPlayer != null)
      {
        // Each track gets a fresh player, so the old one is closed to release its resources first.
        musicPlayer.stop();
        musicPlayer.close();
      }

      // Get the MIDI stream
      InputStream instr = null;
      // Track 0 is intro, 1 is game over, any other value is the in-game music.
      switch (track)
      {
        case 0:
          instr = getClass().getResourceAsStream("/intro.mid");
          break;
        case 1:
          instr = getClass().getResourceAsStream("/gameover.mid");
          break;
        default:
          instr = getClass().getResourceAsStream("/game.mid");
          break;
      }

      // Create the player
      musicPlayer = Manager.createPlayer(instr, "audio/midi");

      // Set player to play continuously
      musicPlayer.setLoopCount(-1);

      // Play
      musicPlayer.start();

    } catch (Exception e)
    {
      System.out.println(e.toString());
    }

  }


  // Play sound effect, stops current sound that is playing

  public final void playSound(int index)
  {
    // A negative index throws inside the try and is silently ignored, as are playback errors.
    try
    {
      // Only play valid indices
      if (index < soundPlayers.length)
      {
        // If a current sound is playing then we first need to
        // stop it

        if (currentSoundIndex != -1)
        {
          // Stop current sound
          if (soundPlayers[currentSoundIndex] != null)
            soundPlayers[currentSoundIndex].stop();
        }

        // Update the current sound index
        currentSoundIndex = index;

        // Play the new sound
        if (soundPlayers[index] != null)
          soundPlayers[currentSoundIndex].start();
      }

    } catch (Exception e)
    {

    }

  }


  // Stop all sound and close resources

  public final void stopAll()
  {
    try
    {
      if (musicPlayer != null)
      {
        musicPlayer.stop();
        musicPlayer.close();
        // Nulling lets a repeated stopAll call skip players that are already closed.
        musicPlayer = null;
      }

      for (int i = 0; i < soundPlayers.length; i++)
      {
        if (soundPlayers[i] != null)
        {
          soundPlayers[i].stop();
          soundPlayers[i].close();
          soundPlayers[i] = null;
        }
      }

    } catch (Exception e)
    {

    }

  }

}
