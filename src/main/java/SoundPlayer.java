/*
 * Plays game sound clips on a worker thread driven by a queue of integer codes. run dispatches
 * each code: 4 rebuilds the players from GameCanvas.extraData, 0 or 3 plays the clip in
 * pendingSound, 1 or 2 stops both channels, and 5 releases everything. WAV and MIDI clips are
 * tracked as two separate channels, each holding one current player index in wavIndex or
 * midiIndex. Players are created on first play and closed when stopped.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer implements Runnable {

	private static Player[] players;
	private static boolean[] isWav;
	private static byte soundData[][];
	private static int wavIndex = -1;
	private static int midiIndex = -1;
	public static Vector queue;
	public static int pendingSound = -1;
	private static boolean stopped;

	private static void playSound(int index)
	{
		if(index < 0 || !GameCanvas.soundOn || players == null || index >= players.length) return;
		if(isWav[index])
		{
			// A WAV clip with lower GameCanvas.soundPriority than the one still playing is
			// dropped, so with priority 2 playing and 1 requested nothing changes.
			if(wavIndex >= 0 && players[wavIndex]!=null && players[wavIndex].getState() == Player.STARTED && GameCanvas.soundPriority[index] < GameCanvas.soundPriority[wavIndex]) return;
			if(players[index] != null && players[index].getState() == Player.STARTED) return;
			if(wavIndex>=0)stopPlayer(wavIndex);
			wavIndex = index;
			try
			{   
				if(players[index] == null) players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), "audio/x-wav");
				players[index].start();
			}
			catch(Exception ex){}
		}
		else
		{
			// Clip 3 skips the already-playing check, so stopPlayer below closes it and it
			// restarts from the beginning.
			if(index != 3) {if(players[index] != null && players[index].getState() == Player.STARTED) return;}
			// While clip 0 or 1 is playing, only clips 0 and 2 can replace it, and other MIDI
			// requests are dropped.
			if((midiIndex == 0 || midiIndex == 1) && midiIndex!=index && index!=2 && index!=0 && players[midiIndex] != null && players[midiIndex].getState() == Player.STARTED) return;
			if(midiIndex>=0)stopPlayer(midiIndex);
			midiIndex = index;
			try
			{   
				if(players[index] == null) players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), "audio/midi");
				if(index==14){players[index].setLoopCount(30);Thread.sleep(50);}
				players[index].start();
			}
			catch(Exception ex){}
		}
		return;
	}

	private static void stopAll()
	{
		stopPlayer(wavIndex);
		wavIndex = -1;
		stopPlayer(midiIndex);
		midiIndex = -1;
		return;
	}

	private static void stopPlayer(int index)
	{
		// Deallocating and closing frees the player, and nulling the slot makes the next playSound
		// for this index create a new one.
		try{if(players[index] == null || index < 0) return;players[index].deallocate();players[index].close();players[index] = null;}
		catch(Exception ex){}
		return;
	}

	private static void releaseAll()
	{
		wavIndex = -1;
		if(players == null) return;
		for(int i = 0; i < players.length; i++) if(players[i] != null) stopPlayer(i);
		players = null;
		soundData = null;
		Resources.releaseSounds();
		try{Thread.sleep(50);}catch(Exception ex){}
		return;
	}

	static void resetPlayers()
	{
		players = null;
		return;
	}

	/**
	 * Stops and frees every player and ends the worker thread.
	 */
	static void shutdown()
	{
		stopped = true;
		releaseAll();
		// The -1 code wakes a worker blocked in nextMessage so the loop can see stopped and exit,
		// because no case handles -1 itself.
		synchronized(queue)
		{
			queue.addElement(new Integer(-1));
			queue.notify();
		}
		return;
	}

	public SoundPlayer()
	{
		Thread thread = new Thread(this);
		// queue must exist before start, since run synchronizes on it right away.
		queue = new Vector();
		thread.start();
		return;
	}

	private static int nextMessage()
	{
		synchronized(queue)
		{
			// Blocks until a code arrives, and codes are taken in the order they were appended.
			while(queue.isEmpty())
				try
				{
					queue.wait();
				}
				catch(Throwable ex) {}
			int msg = ((Integer)queue.elementAt(0)).intValue();
			queue.removeElementAt(0);
			return msg;
		}
	}

	public final void run()
	{
		// The worker runs until shutdown() or until the MIDlet instance is cleared.
		while(GloftMBRC.instance != null && !stopped)
		{
			switch(nextMessage())
			{
				case 0:
				case 3:
					playSound(pendingSound);
					break;

				case 4:
					releaseAll();
					// Arrays are sized from GameCanvas.extraDataCount (the clips loaded), so every index passed to playSound must
					// stay below it.
					players = new Player[GameCanvas.extraDataCount];
					isWav = new boolean[GameCanvas.extraDataCount];
					soundData = new byte[GameCanvas.extraDataCount][];
					try
					{
						for(int i = 0; i < GameCanvas.extraDataCount; i++)
						{
							soundData[i] = (byte[])GameCanvas.extraData[i];
							// a "RIFF" header marks a WAV clip, anything else is played as MIDI
							if(soundData[i][0] == 82 && soundData[i][1] == 73 && soundData[i][2] == 70 && soundData[i][3] == 70)isWav[i] = true;
							else isWav[i] = false;
						}
						
					}
					catch(Exception ex) {}
					break;

				case 2:
				case 1:
					stopAll();
					break;

				case 5:
					releaseAll();
					break;
			}
			Thread.yield();
		}
		return;
	}

}
