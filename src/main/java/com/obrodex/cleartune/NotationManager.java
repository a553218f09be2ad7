/*
 * Holds the default notations, read from string-array resources, and the user's custom notations,
 * kept as one serialized array in a private file. Both lists are loaded once by the constructor.
 * Notations are looked up by their index in a list. The custom list is kept sorted by name,
 * ignoring case, and every add, edit or remove resorts and rewrites the whole file. Because of
 * that sorting, a custom notation's id can change after any change to the list.
 */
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

public class NotationManager {
	private Context mContext;
	
	/**
	 * Serializable so the whole custom array can be written with object streams. It sorts by name,
	 * ignoring case.
	 */
	public static class Notation implements Serializable, Comparable<Notation> {
		private static final long serialVersionUID = 1L;
		String name;
		String[] notes;
		
		public String getName() {
			return name;
		}

		public String[] getNotes() {
			return notes;
		}
		
		public int compareTo(Notation o) {
			return name.compareToIgnoreCase(o.name);
		}
	}
	
	private Notation[] defaultNotations;
	private Notation[] customNotations;
	
	NotationManager(Context context) {
		
		mContext = context;
		
		// Load default and custom ones
		loadDefaultNotations();
		loadCustomNotations();
		
	}
	
	private void loadDefaultNotations() {
		// Load default notations from res arrays
		String[] notationNames = mContext.getResources().getStringArray(R.array.notationNames);
		String[] notationNotes = mContext.getResources().getStringArray(R.array.notationValues);
		// Names and values are paired by index, and each value string splits on commas into its
		// notes. The count follows the values array, so the names array must be at least as long.
		defaultNotations = new Notation[notationNotes.length];
		for (int i = 0; i < notationNotes.length; i++) {
			Notation notation = new Notation();
			String[] notes = notationNotes[i].split(",");
			notation.name = notationNames[i];
			notation.notes = notes;
			defaultNotations[i] = notation;
		}
	}
	
	private void loadCustomNotations() {
		FileInputStream f = null;
		try {
			// Reads the whole custom array and sorts it. A missing file is normal and gives an
			// empty list. Any other failure is logged and also gives an empty list.
			f = mContext.openFileInput("custom_notations");
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(f));
			customNotations = (Notation[]) in.readObject();
			Arrays.sort(customNotations);
		} catch (FileNotFoundException e) {
			// No file is OK
			customNotations = new Notation[0];
		} catch (Exception e) {
			Log.d("Cleartune", "Could not load custom notations", e);
			customNotations = new Notation[0];
		} finally {
			if (f != null) try { f.close(); } catch (Exception e) { }
		}
	}
	
	/**
	 * On any write failure, it closes the stream and deletes the file, so no partly written file
	 * is left to load next time.
	 */
	private void saveCustomNotations() {
		Arrays.sort(customNotations);
		FileOutputStream f = null;
		try {
			f = mContext.openFileOutput("custom_notations", Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(f));
			out.writeObject(customNotations);
			out.flush();
		} catch (Exception e) {
			Log.d("Cleartune", "Could not store custom notations", e);
			// Error storing, delete file on disk (if it exists)
			if (f != null) try { f.close(); } catch (Exception e1) { }
			f = null;
			mContext.deleteFile("custom_notations");
		} finally {
			if (f != null) try { f.close(); } catch (Exception e) { }
		}
	}
	
	public Notation getNotation(int id, boolean custom) {
		Notation[] arr;
		if (custom) {
			arr = customNotations;
		} else {
			arr = defaultNotations;
		}
		// An index outside the chosen list returns the first default notation instead of throwing.
		if (id >= 0 && id <= arr.length - 1) {
			return arr[id];
		} else {
			return defaultNotations[0];
		}
	}
	
	public int getNotationCount(boolean custom) {
		return custom?customNotations.length:defaultNotations.length;
	}
	
	public void addCustomNotation(String name, String[] notes) {
		if (notes.length != 12) throw new IllegalArgumentException("Array must contain 12 notes");
		
		Notation t = new Notation();
		t.name = name;
		t.notes = notes;
		
		// Grows the array by one, appends the notation and resorts it, so the new entry's id is
		// its sorted position, not the old length.
		Notation[] newArr = new Notation[customNotations.length + 1];
		System.arraycopy(customNotations, 0, newArr, 0, customNotations.length);
		newArr[customNotations.length] = t;
		Arrays.sort(newArr);
		customNotations = newArr;
		
		saveCustomNotations();
	}
	
	public void editCustomNotation(int id, String name, String[] notes) {
		if (notes.length != 12) throw new IllegalArgumentException("Array must contain 12 notes");
		
		Notation t = customNotations[id];
		t.name = name;
		t.notes = notes;
		// Renaming can move the entry, so callers must not reuse this id after the edit.
		Arrays.sort(customNotations);
		
		saveCustomNotations();
	}
	
	public void removeCustomNotation(int id) {
		// Copies the elements before id and after id into an array one shorter. For example, with
		// length 4 and id 1, it copies [0], then old [2..3] into new [1..2].
		Notation[] newArr = new Notation[customNotations.length - 1];
		System.arraycopy(customNotations, 0, newArr, 0, id);
		System.arraycopy(customNotations, id + 1, newArr, id, newArr.length - id);
		customNotations = newArr;
		
		saveCustomNotations();
	}
}
