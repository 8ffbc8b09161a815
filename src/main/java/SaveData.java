/*
 * Keeps settings, progress and a 10-entry high-score table in static fields and stores them as one
 * record in the "lostworld" record store. loadGame writes defaults as a new record when the store
 * is empty, and otherwise reads the fields back in the exact order serializeData writes them.
 * saveGame overwrites record 1. Exceptions are caught and dropped, so the fields keep whatever
 * values they held when the failure happened.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class SaveData
{
	public static boolean soundEnabled;

	public static boolean vibrationEnabled;

	public static boolean musicEnabled;

	public static String playerName;

	/**
	 * Level index that Level.prepareLevel passes to getLevelStrings.
	 */
	public static int round;

	public static int scoreTotal;

	public static int savedRound;

	public static int savedScoreTotal;

	/**
	 * Kept in descending order by addHighScore, with index 0 as the best.
	 */
	public static String[] highScoreNames = new String[10];

	public static int[] highScores = new int[10];

	public static final void resetCounters()
	{
		round = 0;
		scoreTotal = 0;
		savedRound = 0;
		savedScoreTotal = 0;
	}

	public static boolean hasProgress()
	{
		return round > 0 || savedRound > 0;
	}

	public static final void saveGame()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("lostworld", true);
			byte[] data = serializeData();
			// Record 1 must already exist; loadGame adds it when the store is empty.
			store.setRecord(1, data, 0, data.length);
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static final boolean qualifiesForHighScore(int score)
	{
		// Ties with the tenth entry qualify, but zero never does.
		return score >= highScores[9] && score > 0;
	}

	public static final void addHighScore(String name, int score)
	{
		// The name is stored as playerName even when the score does not qualify.
		playerName = name;
		if (qualifiesForHighScore(score))
		{
			boolean inserted = false;
			// Walks up from the bottom, shifting entries down until the score fits, and the old
			// tenth entry drops out. Inserting 35 into [50, 40, 30, 20, ...] gives [50, 40, 35,
			// 30, 20, ...].
			for (int idx = highScores.length - 1; idx > 0; --idx)
			{
				if (score < highScores[idx - 1] && score >= highScores[idx])
				{
					highScores[idx] = score;
					highScoreNames[idx] = name;
					inserted = true;
					break;
				}
				highScores[idx] = highScores[idx - 1];
				highScoreNames[idx] = highScoreNames[idx - 1];
			}
			// If no slot matched, the score is the new best; entry 0 has already been copied into
			// slot 1.
			if (!inserted && score >= highScores[0])
			{
				highScores[0] = score;
				highScoreNames[0] = name;
			}
		}
	}

	public static final void loadGame()
	{
		RecordStore store = null;
		DataInputStream stream = null;
		try
		{
			store = RecordStore.openRecordStore("lostworld", true);
			if (store.getNumRecords() == 0)
			{
				musicEnabled = true;
				soundEnabled = true;
				vibrationEnabled = true;
				playerName = "";
				for (int idx = 0; idx < 10; ++idx)
				{
					highScores[idx] = 0;
					highScoreNames[idx] = "aaa";
				}
				byte[] data = serializeData();
				store.addRecord(data, 0, data.length);
			}
			else
			{
				ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
				stream = new DataInputStream(input);
				byte flags = stream.readByte();
				// Bit 1 holds music, bit 2 sound and bit 4 vibration, matching serializeData.
				musicEnabled = (flags & 1) == 1;
				soundEnabled = (flags & 2) == 2;
				vibrationEnabled = (flags & 4) == 4;
				playerName = stream.readUTF();
				round = stream.readInt();
				scoreTotal = stream.readInt();
				savedRound = stream.readInt();
				savedScoreTotal = stream.readInt();
				for (int idx = 0; idx < 10; ++idx)
				{
					highScoreNames[idx] = stream.readUTF();
					highScores[idx] = stream.readInt();
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
	}

	private static final byte[] serializeData() throws Exception
	{
		ByteArrayOutputStream bytes = null;
		DataOutputStream stream = null;
		try
		{
			bytes = new ByteArrayOutputStream();
			stream = new DataOutputStream(bytes);
			byte flags = 0;
			if (musicEnabled)
			{
				flags |= 1;
			}
			if (soundEnabled)
			{
				flags |= 2;
			}
			if (vibrationEnabled)
			{
				flags |= 4;
			}
			stream.writeByte(flags);
			stream.writeUTF(playerName);
			stream.writeInt(round);
			stream.writeInt(scoreTotal);
			stream.writeInt(savedRound);
			stream.writeInt(savedScoreTotal);
			for (int idx = 0; idx < 10; ++idx)
			{
				stream.writeUTF(highScoreNames[idx]);
				stream.writeInt(highScores[idx]);
			}
			return bytes.toByteArray();
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
