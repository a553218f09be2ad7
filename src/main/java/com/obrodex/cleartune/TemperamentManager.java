package com.obrodex.cleartune;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Manages temperaments. Temperaments are either default or custom - the latter
 * can be added and removed as desired, the former cannot. Temperaments are
 * identified by index in the array.
 */
public class TemperamentManager {
	private Context mContext;
	private Temperament[] customTemperaments;
	private Temperament[] defaultTemperaments;
	
	TemperamentManager(Context context) {
		this.mContext = context;
		this.loadDefaultTemperaments();
		this.loadCustomTemperaments();
	}

	/**
	 * Loads the built-in temperaments from resources
	 */
	private void loadDefaultTemperaments() {
		String[] defaultNames = mContext.getResources().getStringArray(R.array.temperamentNames);
		String[] defaultOffsets = mContext.getResources().getStringArray(R.array.temperamentValues);
		// The names array must be at least as long as the values array. Each value string needs at
		// least 12 comma-separated floats; extra entries are ignored and fewer throw.
		this.defaultTemperaments = new Temperament[defaultOffsets.length];
		for(int i=0;i<defaultOffsets.length;i++) {
			Temperament temperament = new Temperament();
			float[] offsets = new float[12];
			String[] offsetStrings = defaultOffsets[i].split(",");
			for(int j=0;j<12;j++) {
				offsets[j] = Float.valueOf(offsetStrings[j]);
			}
			temperament.name = defaultNames[i];
			temperament.offsets = offsets;
			this.defaultTemperaments[i] = temperament;
		}
	}
	
	/**
	 * Loads custom temperaments from a file in the app's files directory
	 */
	private void loadCustomTemperaments() {
		FileInputStream fileIn = null;
		try {
			fileIn = mContext.openFileInput("custom_temperaments");
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(fileIn));
			// The file holds one serialized Temperament[]. Sorting after load makes indices follow
			// case-insensitive name order.
			this.customTemperaments = (Temperament[]) in.readObject();
			Arrays.sort(this.customTemperaments);
		} catch (FileNotFoundException e) {
			// nothing - file is just created when custom temperaments are first saved
			this.customTemperaments = new Temperament[0];
		} catch (Exception e) {
			// also as above, but log just in case
			Log.d("Cleartune", "Could not load custom temperaments", e);
			this.customTemperaments = new Temperament[0];
		} finally {
			try {
				if (fileIn != null) { fileIn.close(); }
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Saves custom temperaments to a file in the app's files directory
	 */
	private void saveCustomTemperaments() {
		Arrays.sort(this.customTemperaments);
		FileOutputStream fileOut = null;
		try {
			fileOut = mContext.openFileOutput("custom_temperaments", Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(fileOut));
			out.writeObject(this.customTemperaments);
			out.flush();
		} catch (Exception e) {
			Log.d("Cleartune", "Could not store custom temperaments",e);
			try { fileOut.close(); } catch (Exception e2) {}
			// A failed write deletes the file, so the next load finds no file and starts with an
			// empty custom list.
			this.mContext.deleteFile("custom_temperaments");
			fileOut = null;
		} finally {
			try {
				if (fileOut != null) { fileOut.close(); }
			} catch (Exception e) {}
		}
	}

	/**
	 * Gets a temperament
	 * @param id the index in the array
	 * @param custom true if it's a custom temperament
	 * @return the temperament, or default if invalid index
	 */
	public Temperament getTemperament(int id, boolean custom) {
		// Out-of-range ids, in either list, fall back to defaultTemperaments[0], so the built-in
		// list must not be empty.
		if(id >= 0 && ((custom)?this.customTemperaments:this.defaultTemperaments).length >= id+1) {
			return ((custom)?this.customTemperaments:this.defaultTemperaments)[id];
		} else {
			return this.defaultTemperaments[0];
		}
	}

	/**
	 * Gets a total count of temperaments
	 * @param custom custom or default
	 * @return the count
	 */
	public int getTemperamentCount(boolean custom) {
		return (custom)?this.customTemperaments.length:this.defaultTemperaments.length;
	}
	
	/**
	 * Adds a custom temperament to the list of custom temperaments, keeping it sorted by name
	 * @param name The name of the temperament
	 * @param offsets The offsets in cents from equal temperament - must be 12 floats
	 */
	public void addCustomTemperament(String name, float[] offsets) {
		if (offsets.length != 12) {
			throw new IllegalArgumentException("Array must contain 12 offsets");
		}
		Temperament t = new Temperament();
		t.name = name;
		t.offsets = offsets;
		Temperament newArr[] = new Temperament[customTemperaments.length+1];
		System.arraycopy(customTemperaments, 0, newArr, 0, customTemperaments.length);
		newArr[customTemperaments.length] = t;
		// Sorting can move existing entries, so ids held by callers may point elsewhere
		// afterwards.
		Arrays.sort(newArr);
		customTemperaments = newArr;
		saveCustomTemperaments();
	}
	
	/**
	 * Edit a custom temperament in place
	 * @param id The index of the temperament
	 * @param name The new name of the temperament
	 * @param offsets The new offsets - must be 12 floats
	 */
	public void editCustomTemperament(int id, String name, float[] offsets) {
		if (offsets.length != 12) {
			throw new IllegalArgumentException("Array must contain 12 offsets");
		}
		Temperament t = customTemperaments[id];
		t.name = name;
		t.offsets = offsets;
		// Renaming can change this entry's position, so id may no longer refer to it after the
		// call.
		Arrays.sort(this.customTemperaments);
		saveCustomTemperaments();
	}
	
	/**
	 * Remove a custom temperament and save
	 * @param id The index of the temperament
	 */
	public void removeCustomTemperament(int id) {
		// id must be a valid index; on an empty list this throws. Example: length 5, id 2 copies
		// [0,2) and then [3,5) into [2,4).
		Temperament newArr[] = new Temperament[this.customTemperaments.length-1];
		System.arraycopy(this.customTemperaments, 0, newArr, 0, id);
		System.arraycopy(this.customTemperaments, id+1, newArr, id, newArr.length-id);
		this.customTemperaments = newArr;
		saveCustomTemperaments();
	}
	
	/**
	 * Represents a temperament.
	 */
	static public class Temperament implements Serializable, Comparable<Temperament> {
		/**
		 * Changing this or the fields makes a saved file unreadable, and loading then yields an
		 * empty custom list.
		 */
		private static final long serialVersionUID = 1L;
		String name;
		float[] offsets;
		
		/**
		 * Returns the name of the temperament
		 * @return the name
		 */
		public String getName() {
			return this.name;
		}
		
		/**
		 * Return the offsets of the temperament.
		 * @return the offsets - must be 12 in length
		 */
		public float[] getOffsets() {
			return this.offsets;
		}
		
		/**
		 * Compares this to o, ignoring case in the temperament name
		 */
		public int compareTo(Temperament o) {
			// Both names must be non-null.
			return this.name.compareToIgnoreCase(o.name);
		}
	}
}
