/*
 * Plays one local audio file through a MediaPlayer and lets a MediaController anchored to a view
 * drive it. It does this by acting as the controller's player and as the listener for player
 * errors, completion and audio focus changes. The player is built on demand by setupPlayer and
 * dropped by release; stop saves position and duration first, so the next setupPlayer resumes at
 * the same place. start asks for audio focus before building or starting, and pause gives focus
 * back. The end of playback calls destroy, which also drops the controller, so the show and hide
 * calls do nothing afterwards.
 */
package com.priletro.zalmetra.app40_viewer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.MediaController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * Provides a means to play a audiofile locally.
 * Handles setting up a media player along with a media controller.
 *  
 */
public class LocalAudioPlayer implements MediaController.MediaPlayerControl,
                                         MediaPlayer.OnErrorListener,
                                         MediaPlayer.OnInfoListener,
                                         MediaPlayer.OnCompletionListener,
                                         AudioManager.OnAudioFocusChangeListener {

	private static final String LOGTAG = "LocalAudioPlayer";

	/**
	 * Null whenever no prepared player exists: before setup, after a failed setup, or after
	 * release.
	 */
	public MediaPlayer player = null;
	public MediaController controller = null;
	protected File audioFile = null;

	/**
	 * Duration and position saved by stop, or -1 when nothing is saved. setupPlayer resets both
	 * once it has sought to the saved position.
	 */
	protected int savedDur = -1;
	protected int savedPos = -1;
	
	protected int audioStreamType;
	protected int focusDurationHint;
	/**
	 * Set only when the constructor built a player. While it is null, requestAudioFocus returns
	 * false and start plays nothing.
	 */
	protected AudioManager manager;
	
	public LocalAudioPlayer(View v, File f) {
		// The focus duration hint, here AUDIOFOCUS_GAIN, is passed to requestAudioFocus().
		this(v, f, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * f must be non-null, since its path is logged before setup. When setup fails, neither the
	 * controller nor the audio manager is created.
	 */
	public LocalAudioPlayer(View v, File f, int streamType, int durationHint) {
		audioFile = f;
		audioStreamType = streamType;
        focusDurationHint = durationHint;
		Logger.d(LOGTAG, "Constructing for file: " + audioFile.getAbsolutePath());
		setupPlayer();
		if( player != null ) {
			manager = (AudioManager)v.getContext().getSystemService(Context.AUDIO_SERVICE);
			controller = new MediaController(v.getContext());
			
			controller.setAnchorView(v);
			// The controller calls back into this object's MediaPlayerControl methods, not into
			// the MediaPlayer directly.
			controller.setMediaPlayer(this);
		}
	}

	/** Creates and prepares the player, and sets the callbacks */
	public boolean setupPlayer() {
		boolean hadError = false;
		// If a player is already present, nothing is done and true is returned.
		if( player == null ) {
			if(!audioFile.exists()) {
				Logger.w(LOGTAG, "Audio file: " + audioFile.toString() + " does not exist");
				return false;
			}
			RandomAccessFile randFile = null;
			try {
				randFile = new RandomAccessFile(audioFile, "r");
				
				player = new MediaPlayer();
				// The player reads the file through its descriptor. prepare runs synchronously, so
				// the player is ready to start when this method returns.
				player.setDataSource(randFile.getFD());
				player.setAudioStreamType(audioStreamType);
                player.setOnErrorListener(this);
                player.setOnInfoListener(this);
                player.setOnCompletionListener(this);
				player.prepare();

			} catch(FileNotFoundException e) {
				Logger.e(LOGTAG, "Could not open file: " + audioFile.getAbsolutePath(), e);
				hadError = true;
			} catch(IllegalArgumentException e) {
				Logger.e(LOGTAG, "Exception setting up LocalAudioPlayer", e);
				hadError = true;
			} catch(IllegalStateException e) {
				Logger.e(LOGTAG, "Exception setting up LocalAudioPlayer", e);
				hadError = true;
			} catch(IOException e) {
				Logger.e(LOGTAG, "Exception setting up LocalAudioPlayer", e);
				hadError = true;
			}

			// The file is closed whatever the outcome. A failure to close also counts as an error
			// and discards a player that had prepared.
			if(randFile != null) {
				try{
					randFile.close();
				}catch(IOException e){
					Logger.e(LOGTAG, "Error closing audioFile: " + audioFile.getAbsolutePath(), e);
					hadError = true;
				}
			}

			if(hadError && player != null ) {
				player.release();
				player = null;
			}
			// Example: stop saved position 12000 of duration 60000. After release, this call
			// builds a new player, seeks to 12000 and resets both saved values to -1.
			if(savedPos >= 0 && player != null) {
				player.seekTo(savedPos);
				savedDur = savedPos = -1;
			}
		}
		return !hadError;
	}

	public int getAudioStreamType()
	{
	    return audioStreamType;
	}
	
	public int getFocusDurationHint()
    {
        return focusDurationHint;
    }

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#canPause()
	 */
	public boolean canPause() {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#canSeekBackward()
	 */
	public boolean canSeekBackward() {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#canSeekForward()
	 */
	public boolean canSeekForward() {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#getBufferPercentage()
	 */
	public int getBufferPercentage() {
		// Reports the whole file as buffered, since it is read from local storage.
		return 100;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#getAudioSessionId()
	 */
	public int getAudioSessionId() {
		return (player != null) ? player.getAudioSessionId() : 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#getCurrentPosition()
	 */
	public int getCurrentPosition() {
		// Without a player, a saved position above zero is reported, so the controller keeps
		// showing where playback stopped.
		return (player != null) ? player.getCurrentPosition() : (savedPos > 0) ? savedPos : 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#getDuration()
	 */
	public int getDuration() {
		return (player != null ) ? player.getDuration() : (savedDur > 0) ? savedDur : 0; 
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#isPlaying()
	 */
	public boolean isPlaying() {
		return ( player != null ) ? player.isPlaying() : false;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#pause()
	 */
	public void pause() {
		if(player != null && player.isPlaying() ) { 
			player.pause();
			abandonAudioFocus();
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#seekTo(int)
	 */
	public void seekTo(int position) {
		// Without a player, a seek only updates the saved position, and only while one is saved.
		// The new position must lie between 0 and the saved duration: with duration 60000, 70000
		// throws and 30000 is kept for the next setupPlayer. With nothing saved, the seek is
		// ignored.
		if(player != null) {
			player.seekTo(position);
		} else if(savedPos >= 0) {
			if(position > savedDur ) {
				throw new IllegalArgumentException(String.format(Locale.US, "Position (%d) greater than duration (%d)", position, savedDur));
			}
			if(position < 0) {
				throw new IllegalArgumentException(String.format(Locale.US, "Position (%d) cannot be less than 0", position));
			}
			savedPos = position;
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#start()
	 */
	public void start() {
	    // Focus is asked for first, and if it is refused nothing is built or started. setupPlayer
	    // rebuilds a player that was released after a focus loss.
	    if(requestAudioFocus())
	    {
	        setupPlayer();
    		if( player != null ) {
    			Logger.v(LOGTAG, "Playing file: " + audioFile.getName());
    			player.start();
    		}
	    }
	}

	/**
	 * Stops the player, preserving it's current position/duration for use later. 
	 */
	protected void stop() {
		// Has no effect without a player. In onAudioFocusChange it is followed by release, so the
		// next setupPlayer builds a new player and seeks to the saved position.
		if( player != null ) {
			// Duration and position are read before stop(), which may reset them, and kept until
			// setupPlayer() builds the next player.
			savedDur = player.getDuration();
			savedPos = player.getCurrentPosition();
			player.stop();
		}
	}

	/**
	 * Releases the player, performs no further action 
	 */
	public void release() {
		if(player != null) {
			Logger.v(LOGTAG, "MediaPlayer released");
			player.release();
			player = null;
		}
	}

	/* Full stop on the audio and controller */
	public void destroy() {
		// Releases the player, gives up focus and drops the controller. Afterwards the controller
		// methods below do nothing, and a later start builds a player that has no controller.
		release();
		abandonAudioFocus();
		if(controller != null) {
			if(controller.isShowing()) {
				controller.hide();
			}
			controller = null;
		}
		Logger.v(LOGTAG, "Destroyed - controller is now null");
	}
	
	/**
	 * hide, show, setVisibility, setEnabled, setAnchorView and isShowing pass through to the
	 * controller, and do nothing once destroy has dropped it.
	 */
	public void hide() {
		if(controller != null) {
			controller.hide();
		}
	}

	public void show() {
		if(controller != null) {
			controller.show();
		}
	}

	public void show(int timeout) {
		if(controller != null) {
			controller.show(timeout);
		}
	}

	public void setVisibility(int visibility) {
		if(controller != null ) {
			controller.setVisibility(visibility);
		}
	}

	public void setEnabled(boolean enabled) {
		if(controller != null) {
			controller.setEnabled(enabled);
		}
	}

	public void setAnchorView(View v) {
		if(controller != null) {
			controller.setAnchorView(v);
		}
	}

	public boolean isShowing() {
		return controller != null ? controller.isShowing() : false;
	}

	/* (non-Javadoc)
     * @see android.media.MediaPlayer.OnInfoListener#onInfo(android.media.MediaPlayer, int, int)
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // No action necessary
        return false;
    }

    /* (non-Javadoc)
     * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion next, so an error also ends in
        // destroy.
        Logger.e(LOGTAG, "Media Player Error: " + Integer.toString(what) + ":" + Integer.toString(extra));
        // No action necessary
        return false;
    }

    /* (non-Javadoc)
     * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback that ends, or fails as onError shows, tears down the player, the focus and the
        // controller together.
        destroy();
    }
    
    /**
     * Requests to obtain the audio focus
     * @return True if the focus was granted
     */
    protected boolean requestAudioFocus()
    {
        boolean result = false;
        
        if(manager != null)
        {
            // Asks for focus on the stream and duration hint given to the constructor, with this
            // object as the listener for later focus changes.
            result = manager.requestAudioFocus(this, getAudioStreamType(), getFocusDurationHint()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            
            if(!result)
                Logger.w(LOGTAG, "Unable to get audio focus");
        }
        
        return result;
    }
    
    /**
     * Abandons the audio focus
     * @return True if the focus was successfully relinquished
     */
    protected boolean abandonAudioFocus()
    {
        boolean result = false;
        
        if(manager != null)
        {
            // Only a granted answer counts as success.
            result = manager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            
            if(!result)
                Logger.i(LOGTAG, "Unable to abandon audio focus");
        }
        
        return result;
    }

    /* (non-Javadoc)
     * @see android.media.AudioManager.OnAudioFocusChangeListener#onAudioFocusChange(int)
     */
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch(focusChange)
        {
            // Rebuilds a player released on an earlier full loss, which resumes from the saved
            // position, and sets the volume back to full. Playback is not started here.
            case AudioManager.AUDIOFOCUS_GAIN:
            {
                setupPlayer();
                
                if(player != null)
                    player.setVolume(1.0f, 1.0f);
            }
                break;
            // A full loss keeps the position through stop and then frees the player; start must be
            // called again to play.
            case AudioManager.AUDIOFOCUS_LOSS:
            {
                if(player != null)
                {
                    stop();
                    release();
                }
            }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // A brief loss pauses playback, and pause also gives up focus.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            {
                if(isPlaying())
                    pause();
            }
                break;
            default:
                Logger.i(LOGTAG, "Unknown audio focus changed received: " + Integer.toString(focusChange));
        }
    }
}
