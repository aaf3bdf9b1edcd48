package com.briridor.virtuososdk.database.impl.provider;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import com.briridor.virtuososdk.internal.interfaces.EngLanguageSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;

/**
 * Container class for holding a collection of filter entries parsed from a rules string.
 */
public class DomainFilter implements EngLanguageSettings {
	private static class FilterEntry {
		
		public FilterEntry(String name, boolean blocked, boolean allowed) {	
			this.name = name;
			this.blocked = blocked;
			this.allowed = allowed;
		}
		
		public final String name;
		public final boolean blocked;
		public final boolean allowed;
	}
	
	/**
	 * Entries are keyed by the lowercased name. A later rule for the same name replaces the entry,
	 * and the counts no longer include the flags of the replaced entry.
	 */
	private HashMap<String, FilterEntry> entries;
	
	public DomainFilter(EngSettings engine) {
		entries = new HashMap<String, FilterEntry>();
		source = engine;
		blockCount = 0;
		allowCount = 0;
	}
	
	private String normalizeKey(String key) {
		// Locale.US keeps keys the same whatever the device locale is.
		return key.toLowerCase(Locale.US);
	}


	/* (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.EngLanguageSettings#getAudioLanguages()
	 */
	@Override
	public List<String> getAudioLanguages() {
		// Returns the allowed names, or null rather than an empty list when there are none. The
		// order follows the HashMap and is not fixed.
		List<String> output = null;
		if (hasAllowed()) {
			output = new ArrayList<String>();
			for(FilterEntry entry : entries.values()) {
				if (entry.allowed) {
					output.add(entry.name);
				}
			}
		} 
		return output;
	}



	/* (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.EngLanguageSettings#isBlocked(java.lang.String)
	 */
	@Override
	public boolean isBlocked(String language) {
		// A null or empty language is always treated as blocked.
		if (TextUtils.isEmpty(language))
			return true;
		
		boolean isBlocked = false;
		// if we have empty entries or our blocked count is 0,
		// we default to true
		if (entries.size() == 0 || blockCount == 0) {
			isBlocked = true;
		} else {
			FilterEntry entry = entries.get(normalizeKey(language));
			if (entry != null && entry.blocked) {
				isBlocked = true;
			}
		}
		
		return isBlocked;
	}



	/* (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.EngLanguageSettings#getTextLanguages()
	 */
	@Override
	public List<String> getTextLanguages() {
		// Returns the blocked names, or null when there are none.
		List<String> output = null;
		if (hasBlocked()) {
			output = new ArrayList<String>();
			for(FilterEntry entry : entries.values()) {
				if (entry.blocked) {
					output.add(entry.name);
				}
			}
		}
		return output;
	}
	
	/* (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.EngLanguageSettings#hasBlocked()
	 */
	@Override
	public boolean hasBlocked() {
		return blockCount > 0;
	}
	
	private EngSettings source;
	private int blockCount;
	private int allowCount;

	
	/* (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.EngLanguageSettings#isAllowed(java.lang.String)
	 */
	@Override
	public boolean isAllowed(String language) {
		// A null or empty language is always treated as allowed.
		if (TextUtils.isEmpty(language))
			return true;
		
		boolean isAllowed = false;
		// if we have empty entries or our allowed count is 0 return true
		if (entries.size() == 0 || allowCount == 0) {
			isAllowed = true;
		} else {
			FilterEntry entry = entries.get(normalizeKey(language));
			if (entry != null && entry.allowed) {
				isAllowed = true;
			}
		}
		
		return isAllowed;
	}
	
	/* (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.EngLanguageSettings#hasAllowed()
	 */
	@Override
	public boolean hasAllowed() {
		return allowCount > 0;
	}


	/**
	 * Given a comma separated list of all rules parse.
	 * Entries are added to the existing data.
	 * Format language::blockedFlag::allowedFlag
	 */
	public void parseRules( String rules ) {

		// Null or empty rules leave the current entries and counts unchanged.
		if (TextUtils.isEmpty(rules)) {
			return;
		}

		String[] collection = rules.split(",");
		if (collection.length > 0) {
			for(String entryString : collection) {
				// Example: "EN::1::0" gives an entry named "EN", stored under "en", blocked and
				// not allowed. "fr" alone is neither blocked nor allowed, and four or more parts
				// leave allowed false.
				String[] entryParts = entryString.split("::");
				// split always returns at least one element, so an empty segment such as the
				// middle one in "a,,b" adds an entry with an empty name.
				if (entryParts.length > 0) {
					FilterEntry currentEntry = new FilterEntry(entryParts[0], 
							entryParts.length >= 2 ? entryParts[1].equals("1") : false,
									entryParts.length == 3 ? entryParts[2].equals("1") : false);
							if (currentEntry.blocked) blockCount++;
							if (currentEntry.allowed) allowCount++;
							FilterEntry previousEntry = entries.put(normalizeKey(entryParts[0]), currentEntry);
							if (previousEntry != null && previousEntry.blocked) blockCount--;
							if (previousEntry != null && previousEntry.allowed) allowCount--;
				}
			}
		}
	}
	

	
	
}
