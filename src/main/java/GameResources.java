/*
 * Loads and holds the game's shared static resources: images, MIDI players, localized text, the
 * high-score table and one saved-game record. Image loading runs in two steps: loadCoreImages
 * allocates the sprite array, and loadLevelImages then fills more of its slots. playSound and
 * stopSounds share currentSound so that only one player runs at a time. The score methods work on
 * parallel scores/names arrays kept sorted from high to low. Those arrays live in record 1 of a
 * named RecordStore, and the saved game lives in record 1 of "gamedata".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameResources
{
	//Score arrays - scores and names
	public static short[] scores;
	/**
	 * Parallel to scores: names[i] belongs to scores[i], and both are sized by initScores.
	 */
	public static String[] names;
	
	//Resources
	public static Image tileImage;
	public static Image[] sprites;
	public static Image lifeIcon;
	public static Image backgroundImage;
	
	//Vignette and extra sprite sets
	public static Image vignetteImage;
	public static Image[] extraSprites;
	public static Image[] extraFrames;

	//Backgrounds
	public static Image background1;
	public static Image background2;
	public static Image background3;
	public static Image background4;
	
	public static Image actorImage;

	
	//Settings
	public static boolean sfxEnabled = true;
	public static boolean musicEnabled = true;
	
	//Alphabet
	public static final char[] alphabet = 
	{
		'_','A','B','C','D','E','F','G','H','I','J','K','L','M',
		'N','O','P','Q','R','S','T','U','V','W','X','Y','Z', '0',
		'1','2','3','4','5','6','7','8','9'
	};
	
	//RMS setup
	private static RecordStore recordStore;
	/**
	 * Number of table entries, which sets both the array lengths and how many pairs each record
	 * holds.
	 */
	private static byte scoreCount;
	private static String storeName;
	
		
	public static void loadCoreImages() throws IOException
	{
		// Fifteen slots, indexes 0 to 14; this fills only 0 and 8, so loadLevelImages must run
		// after this call or its writes hit a null array.
		sprites = new Image[15];
		sprites[0] = Image.createImage("/z.png");
		sprites[8] = Image.createImage("/f.png");
	}

	public static void loadLevelImages() throws IOException
	{
		sprites[9] = Image.createImage("/s.png");
		sprites[10] = Image.createImage("/a01.png");
		sprites[11] = Image.createImage("/den.png");
		sprites[12] = Image.createImage("/dbo.png");
		sprites[13] = Image.createImage("/fe.png");
		sprites[14] = Image.createImage("/e.png");
		tileImage = Image.createImage("/t00.png");
		lifeIcon = Image.createImage("/life.png");
		actorImage = Image.createImage("/a02.png");
		
		background1 = Image.createImage("/bg1.png");
		background2 = Image.createImage("/bg2.png");
		background3 = Image.createImage("/bg3.png");
		background4 = Image.createImage("/bg4.png");

		vignetteImage = Image.createImage("/vin2.png");
	}
	
	public static void loadSounds()
	{
		try
		{
			Object obj = new Object();
			System.out.println("a");
			songPaths = new String[16];
			System.out.println("b");
			songPaths[0] = "/artifact.mid";
			songPaths[1] = "/bonus_apple.mid";
			songPaths[2] = "/bonus_blueyen.mid";
			songPaths[3] = "/bonus_chilli.mid";
			songPaths[4] = "/bonus_leaf.mid";
			songPaths[5] = "/bonus_score.mid";
			songPaths[6] = "/bonus_star.mid";
			songPaths[7] = "/die_boss.mid";
			songPaths[8] = "/die_enemy.mid";
			songPaths[9] = "/die_player.mid";
			songPaths[10] = "/hit_enemy.mid";
			songPaths[11] = "/hit_eon.mid";
			songPaths[12] = "/owl.mid";
			songPaths[13] = "/shoot.mid";
			songPaths[14] = "/start_level.mid";
			songPaths[15] = "/theme_music.mid";
			System.out.println("c");
				

			String type = "audio/midi";
			InputStream is = null;
			System.out.println("d");
			// Player index matches songPaths index, so playSound(15) is the theme and 0 to 14 are
			// effects.
			players = new Player[16];
			System.out.println("e");
			
			for (int i = 0; i < songPaths.length; i++)
			{
				is = obj.getClass().getResourceAsStream(songPaths[i]);
				players[i] = Manager.createPlayer(is, type);
				//The theme music (last entry) loops forever
				if (i == 15)
					players[i].setLoopCount(-1);
				else
					players[i].setLoopCount(1);
				// Realizing each player up front means start() in playSound does not have to
				// acquire the resource first.
				players[i].realize();		
			}
			System.out.println("Load MIDI");
			
			type = null;
			is = null;
		}
		catch (Exception e)
		{
			// Any failure is only logged, so players stays partly filled from the index where
			// loading stopped.
			System.out.println("-> LoadSounds Exception: " + e);
		}
	}
	
	/**
	 * Index of the last player started, or -1 when none; playSound stops it before starting
	 * another.
	 */
	private static int currentSound = -1;
	private static Player players[];
	private static String[] songPaths;
	
	public static void playSound(int resource)
	{
		// Sound effects play only while sfx is on and the resource is not the theme; the theme
		// plays only while music is on, its player loaded and not already started.
		if ((sfxEnabled && resource != 15) || (resource == 15 && musicEnabled && players[15] != null && players[15].getState() != Player.STARTED))
		{
			try
			{
				// Only one sound runs at a time: starting an effect while the theme is current
				// stops the theme.
				if (currentSound > -1)
					players[currentSound].stop();
				players[resource].start();
			}
			catch (Exception e) { }
			// Set even when start() threw, so the next call still tries to stop this player.
			currentSound = resource;
		}
	}
	
	public static void stopSounds()
	{
		try
		{
			for (int i = 0; i < players.length; i++)
				if (players[i].getState() == Player.STARTED)
					players[i].stop();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reset so the next playSound does not stop a player that is already stopped.
		currentSound = -1;
	}
	
	//Texts
	private static String[] texts;
	
	public static void loadTexts() throws Exception
	{
		InputStream is = new Object().getClass().getResourceAsStream("/en.dat");
		if (is == null)
		{
			is = new Object().getClass().getResourceAsStream("/en.dat");
			if (is == null)
				throw new Exception();
		}
		DataInputStream dis = new DataInputStream(is);
		if (dis == null)
			throw new Exception();
		// en.dat holds an int count followed by that many UTF strings, which getText then reads by
		// index.
		int count = dis.readInt();
		texts = new String[count];
		for (short i = 0; i < count; i++)
			texts[i] = dis.readUTF();
		dis.close();
		dis = null;
		is = null;
	}
	
	public static String getText(short index)
	{
		// Valid only after loadTexts; the index must be below the count read from the file.
		return texts[index];
	}
	
	//Score management
	public static void initScores(String storeName, byte count)
	{
		// Must run before rankOf, addScore or the format methods, which all read these arrays.
		GameResources.storeName = storeName;
		GameResources.scoreCount = count;
		GameResources.scores = new short[GameResources.scoreCount];
		GameResources.names = new String[GameResources.scoreCount];
		GameResources.loadScores();
	}
	
	private static void loadScores()
	{
		try
		{
			GameResources.recordStore = RecordStore.openRecordStore(GameResources.storeName, true);
			byte[] b = null;
			//Seed the default table when the store holds no record yet
			if (GameResources.recordStore.getNumRecords() == 0)
			{
				// Default scores are 500 - i*113, which gives 500, 387, 274, 161 and 48 for five
				// entries. The table is therefore sorted high to low from the start.
				String[] names = new String[] { "ACE", "MAX", "ZED", "KAI", "TOM" };
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				for (int i = 0; i < GameResources.scoreCount; i++)
				{
					dos.writeShort(500 - i * 113);
					dos.writeUTF(names[i]);
				}
				b = baos.toByteArray();
				GameResources.recordStore.addRecord(b, 0, b.length);
			}
			// A fresh store gives its first record id 1, so the table always lives in record 1.
			b = GameResources.recordStore.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);
			for (byte i = 0; i < GameResources.scoreCount; i++)
			{
				GameResources.scores[i] = dis.readShort();
				GameResources.names[i] = dis.readUTF();
			}
			dis.close();
			bais.close();
			GameResources.recordStore.closeRecordStore();
		}
		catch (Exception e) { }
	}
	
	private static void saveScores()
	{
		try
		{
			GameResources.recordStore = RecordStore.openRecordStore(GameResources.storeName, true);
			byte[] b = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (byte i = 0; i < GameResources.scoreCount; i++)
			{
				dos.writeShort(GameResources.scores[i]);
				dos.writeUTF(GameResources.names[i]);
			}
			b = baos.toByteArray();
			// Overwrites record 1, which loadScores has created by this point, using the same
			// short-then-UTF layout per entry.
			GameResources.recordStore.setRecord(1, b, 0, b.length);
			GameResources.recordStore.closeRecordStore();
		}
		catch (Exception e) { }
	}
	
	/**
	 * Returns the slot a score would take: the first entry less than or equal to it. It returns -1
	 * when the score is below every entry, so a tie ranks above the old score.
	 */
	public static int rankOf(short score)
	{
		for (byte i = 0; i < GameResources.scoreCount; i++)
			if (GameResources.scores[i] <= score)
				return i;
		return -1;
	}
	
	public static void addScore(short score, String name)
	{
		// Example with scores 500, 387, 274, 161, 48 and score 300: i stops at 2, the loop moves
		// 161 to slot 4 and 274 to slot 3, and 300 goes into slot 2. The old 48 drops off the
		// table.
		for (int i = 0; i < GameResources.scoreCount; i++)
			if (score >= GameResources.scores[i])
			{
				for (byte j = (byte)(GameResources.scoreCount - 1); j > i; j--)
				{
					GameResources.scores[j] = GameResources.scores[j - 1];
					GameResources.names[j] = GameResources.names[j - 1];
				}
				GameResources.scores[i] = score;
				GameResources.names[i] = name;
				// Persisted only when the score placed in the table; a score below every entry
				// leaves the store untouched.
				GameResources.saveScores();
				return;
			}
	}
	
	public static String formatScores()
	{
		// One score per line, in table order, so each line matches the same line of formatNames.
		String s = "";
		for (byte i = 0; i < GameResources.scoreCount; i++)
			s += GameResources.scores[i] + "\n";
		return s;
	}
	
	public static String formatNames()
	{
		String s = "";
		for (byte i = 0; i < GameResources.scoreCount; i++)
			s += GameResources.names[i] + "\n";
		return s;
	}
	
	public static void saveGame(GameState state, byte level) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("gamedata", true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Field order here must match the reads in loadGame: stage, time, score, lives,
		// GameState.level and then the passed level.
		dos.writeByte(GameState.stage);
		dos.writeShort(state.time);
		dos.writeShort(GameState.score);
		dos.writeByte(state.lives);
		dos.writeByte(GameState.level);
		dos.writeByte(level);
		byte[] b = baos.toByteArray();
		// The first save adds record 1, and later saves replace it, so the store holds one saved
		// game.
		if (rs.getNumRecords() == 0)
			rs.addRecord(b, 0, b.length);
		else
			rs.setRecord(1, b, 0, b.length);
		dos.close();
		baos.close();
		rs.closeRecordStore();
	}
	
	private static int maxTime = 90;
	
	public static byte loadGame(GameState state) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("gamedata", true);
		// Stays -1 when no save exists, which callers can use to tell a missing save from a loaded
		// one.
		byte level = -1;
		if (rs.getNumRecords() > 0)
		{
			byte[] b = rs.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);
			// Static fields of GameState are restored directly; time and lives go into the given
			// instance.
			GameState.stage = dis.readByte();
			state.time = dis.readShort();
			GameState.score = dis.readShort();
			state.lives = dis.readByte();
			GameState.level = dis.readByte();
			level = dis.readByte();
			dis.close();
			bais.close();
		}
		rs.closeRecordStore();
		return level;
	}
	
	//Misc
	public static void clearImages()
	{
		// Drops references to sprite slots 1 to 7 and the extra sets so they can be collected,
		// while slots 0 and 8 to 14 stay loaded.
		for (byte i = 1; i <= 7; i++)
			GameResources.sprites[i] = null;
		GameResources.extraSprites = null;
		GameResources.extraFrames = null;
	}
}
