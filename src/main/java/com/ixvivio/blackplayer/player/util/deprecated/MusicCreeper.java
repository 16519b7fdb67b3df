/*
 * Keeps a per-week play count for each song id, held in memory in parsedList and stored in a
 * semicolon-separated file in the app cache directory. The file is read once, when the instance is
 * built. addSongPlayed updates the in-memory counts, getWeeklyTop5 ranks the entries of the
 * current week number, and flush rewrites the whole file from the list. Counts reach disk only
 * when flush is called.
 */
package com.ixvivio.blackplayer.player.util.deprecated;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import com.ixvivio.blackplayer.player.MusicController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MusicCreeper {

	public static final String DATA_FILENAME = "PlayedHistory.ss";
	/**
	 * Created on the first getInstance call; the Context passed to any later call is ignored.
	 */
	private static MusicCreeper instance;
	
	private Context con;
	private File cacheFile;
	private List<MusicPlayed> parsedList;
	private String tag = "SyncSpeakr - MusicCreeper";
	/**
	 * Id of the last counted song, used to skip an immediate repeat.
	 */
	private int lastPlayed = 0;
	
	public MusicCreeper(Context con) {
		this.con = con;
		cacheFile = new File(con.getCacheDir(), DATA_FILENAME);
		// Only records of type 1 are loaded, the type that addSongPlayed gives new entries.
		parsedList = readAbstractMusic(1);
	}
	
	public static MusicCreeper getInstance(Context con) {
		if(instance == null) {
			synchronized (MusicController.class) {
				if(instance == null) {
					instance = new MusicCreeper(con);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Gets a list of the song_ids for the most played songs for this week 
	 */
	public List<Integer> getWeeklyTop5() {
		List<Integer> results = new ArrayList<Integer>();
		
		// filterListByWeek returns a new list, so sorting it leaves parsedList in its own order.
		List<MusicPlayed> top5List = this.filterListByWeek(parsedList);
		// compareTo orders by numPlayed descending; the sort is stable, so equal counts keep their
		// list order.
		Collections.sort(top5List);
		
		// With more than five entries, only the first five ids are taken. Five or fewer are
		// returned whole, and a week with no plays gives an empty list.
		if(top5List.size() > 5) {
			results.add(top5List.get(0).id);
			results.add(top5List.get(1).id);
			results.add(top5List.get(2).id);
			results.add(top5List.get(3).id);
			results.add(top5List.get(4).id);
		}
		else {
			for (MusicPlayed m : top5List) {
				results.add(m.id);
			}
		}
		
		
		return results;
	}
	
	/**
	 * Verifies and adds a song to the played list.
	 * @param id
	 */
	public void addSongPlayed(int id) {
		// Consecutive plays of the same id count once: the sequence 7, 7, 3, 7 adds two plays for
		// 7 and one for 3. Id 0 is counted on every call.
		if(id != this.lastPlayed || id == 0) {
	    	boolean cont = true;
	    	MusicPlayed tempMP = null;
	    	Iterator<MusicPlayed> it = parsedList.iterator();
			while(cont && it.hasNext()) {
	    		MusicPlayed curMusic = it.next();
	    		if(curMusic.id == id) {
	    			cont = false;
					tempMP = curMusic;
	    		}
			}
			// Do we already have that song in the list?
			if(tempMP != null) {
				Time now = new Time();
				now.setToNow();
				// A count from another week is reset before the increment, so the first play in a
				// new week leaves numPlayed at 1.
				if(tempMP.weekPlayed != now.getWeekNumber()) {
					tempMP.weekPlayed = now.getWeekNumber();
					tempMP.numPlayed = 0;
				}
				tempMP.increaseNumPlayed();
			}
			else {
				Time now = new Time();
				now.setToNow();
				// A new entry starts as type 1 with one play in the current week.
				MusicPlayed mp = new MusicPlayed(id, 1, 1, now.getWeekNumber());
				this.parsedList.add(mp);
			}
			lastPlayed = id;
		}
		
	}
	
	public void addArtistPlayed(int id) {
		//TODO Artist-implementation
	}
	
	public void addAlbumPlayed(int id) {
		//TODO Album-implementation
	}
	
	private synchronized boolean dumpTrack(MusicPlayed m) {
		boolean success = true;
		
		// A failed creation is only logged; the append below still tries to open the file.
		if(!cacheFile.exists()) {
			boolean creationSuccess = this.createDataFile();
			if(!creationSuccess)
				Log.e(this.tag, "Error creating data-file!");
		}
		
		try {
	        // Append, so every dumped track is kept in the file
	        PrintWriter pw = new PrintWriter(new FileOutputStream(cacheFile, true));
	        // Writes one line per record in the id;type;numPlayed;weekPlayed form produced by
	        // MusicPlayed.toString.
	        pw.println(m.toString());
	        pw.flush();
	        pw.close();
		} catch (FileNotFoundException e1) {
			// Only a failure to open the file makes this return false.
			success = false;
			Log.e(this.tag, "Error in MusicCreeper! " +  e1.getMessage().toString());
		}
        
        return success;
    }

	public List<MusicPlayed> filterListByWeek(List<MusicPlayed> list) {
		// Null or empty input yields a new empty list rather than null.
		if(list != null && !list.isEmpty()) {
			List<MusicPlayed> resultList = new ArrayList<MusicPlayed>();
			Iterator<MusicPlayed> it = list.iterator();
			
			while(it.hasNext()) {
				MusicPlayed m = it.next();
				Time now = new Time();
				now.setToNow();
				if(now.getWeekNumber() == m.weekPlayed) {
					resultList.add(m);
				}
			}
			return resultList;
		}

		return new ArrayList<MusicPlayed>();
	}
	
	public List<MusicPlayed> readAbstractMusic(int type) {
		List<MusicPlayed> resultList = new ArrayList<MusicPlayed>();
		BufferedReader br = null;
		
		Log.e(tag, con.toString());
		
		if(!cacheFile.exists()) {
			Log.i(tag, "Data file does not exist. Returning empty list.");
			return new ArrayList<MusicPlayed>();
		}
		
		try {
			br = new BufferedReader(new FileReader(cacheFile));
			Log.i(tag, "Started BufferedReading!");
			String input = br.readLine();
			
			while(input != null) {
				Log.i(tag, "Read input: " + input);
				String[] parsedInput = input.split(";");
				
				// Fields are read in the order toString writes them. Lines with fewer than three
				// fields are skipped, and records whose type differs from the argument are
				// dropped.
				if(parsedInput.length > 2) {
					// Parse every string possible
					int id = Integer.parseInt(parsedInput[0]);
					int readType = Integer.parseInt(parsedInput[1]);
					
					if(type == readType) {
						
						int numPlayed = Integer.parseInt(parsedInput[2]);
						int weekPlayed = Integer.parseInt(parsedInput[3]);
						
						MusicPlayed m = new MusicPlayed(id, type, numPlayed, weekPlayed);
						resultList.add(m);
					}
				}
				
				input = br.readLine();
			}
			
			if(br != null)
				br.close();
			
		} catch (FileNotFoundException e) {
			Log.e(tag, e.getMessage().toString());
			return new ArrayList<MusicPlayed>();
		}
		catch (NumberFormatException e) {
			// A single malformed number discards every record read so far, and the method returns
			// an empty list.
			Log.e(tag, e.getMessage().toString());
			return new ArrayList<MusicPlayed>();
		} 
		catch (IOException e) {
			Log.e(tag, e.getMessage().toString());
			return new ArrayList<MusicPlayed>();
		}
		finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
					Log.e(tag, "Error closing data-file!");
				}
			}
		}
		// On errors an empty list is returned above, so callers never get null
		
		return resultList;
	}
	
	/**
	 * Dumps the current list to the CacheDir file. 
	 * Attempts to create a new datafile if not already existing.
	 */
	public boolean flush() {
		Log.i(tag, "Flushin MusicCreeper list");
		return this.clearAndDump(parsedList);
	}
	
	/**
	 * Deletes the file and then appends each record again. If one record fails to write, the loop
	 * stops there, so the file holds only the records before it.
	 */
	private boolean clearAndDump(List<MusicPlayed> list) {
		this.clearData();
		boolean success = true;
		Iterator<MusicPlayed> it = list.iterator();
		while(it.hasNext()) {
			MusicPlayed currentM = it.next();
			if(!this.dumpTrack(currentM)) {
				Log.e(tag, "Error dumping track!");
				success = false;
				break;
			}
		}
		return success;
	}
	
	public void clearData() {
		if(cacheFile.exists()) {
			cacheFile.delete();
		}
	}
	
	/**
	 * Returns false both when the file already exists and when creation throws.
	 */
	public boolean createDataFile() {
		boolean created = false;
		
		try {
			created = cacheFile.createNewFile();
		}
		catch (IOException e) {
			Log.e(this.tag, e.getMessage().toString());
		}
		
		return created;
	}
	
	private class MusicPlayed implements Comparable<MusicPlayed> {
		public int id, numPlayed;
		public int type;
		public int weekPlayed;
		
		public MusicPlayed(int id, int type, int numPlayed, int weekPlayed) {
			this.id = id;
			this.type = type;
			this.numPlayed = numPlayed;
			this.weekPlayed = weekPlayed;
		}
		
		public void increaseNumPlayed() {
			this.numPlayed = numPlayed + 1;
		}
		
		@Override
		public boolean equals(Object o) {
			// Equality looks only at id and ignores count, type and week.
			return (o instanceof MusicPlayed) && this.id == ((MusicPlayed) o).id;
		}
		
		@Override
		public String toString() {
			return "" + this.id + ";" + this.type + ";" + this.numPlayed + ";" + this.weekPlayed;
		}

		@Override
		public int compareTo(MusicPlayed s) {
			int returnValue = 0;
			if(this.numPlayed > s.numPlayed) {
				returnValue = -1;
			}
			else if(this.numPlayed < s.numPlayed) {
				returnValue = 1;
			}
			return returnValue;
		}
	}

}
