package com.ralnevex.rar;

import android.content.SharedPreferences;

import java.text.Collator;
import java.util.Comparator;

/**
 * Holds one entry of a file or archive listing, together with its selection state and display
 * flags.
 */
public class ListItem {
	public static final int FLAGS_ROOT_UPDIR=1;
	private static Collator collator=null;

	String name;
	boolean dir;
	long size,packedSize,mtime;
	boolean selected,encrypted; // 'encrypted' flag is used for password dialog.
	int dictSize;
	int flags;

	public ListItem(){}
	public ListItem(ListItem item)
	{
		name=item.name;
		dir=item.dir;
		size=item.size;
		packedSize=item.packedSize;
		mtime=item.mtime;
		selected=item.selected;
		encrypted=item.encrypted;
		dictSize=item.dictSize;
		flags=item.flags;
	}
	public boolean isDummy() // Real item or up dir (..) ?
	{
	  return name.equals("..") || name.equals("/");
	}

	/**
	 * Ordering: ".." comes first, then folders before files, then archives if arcFirst is set, and
	 * only after that the chosen sort mode.
	 */
	public static class SortFiles implements Comparator<ListItem>
	{
		enum SortMode { NAME, TYPE, SIZE, TIME };
		boolean arcFirst;
		int reverse;
		SortMode sortMode=SortMode.NAME;

		// Populate from preferences.
		SortFiles()
		{
			SharedPreferences pref=SystemF.getSharedPref();
			String sortMode=pref.getString("prefs_sort","");
			if (sortMode.startsWith("Size")) this.sortMode=SortMode.SIZE;
			if (sortMode.startsWith("Type")) this.sortMode=SortMode.TYPE;
			if (sortMode.startsWith("Time")) this.sortMode=SortMode.TIME;
			// The value -1 flips every mode, for example "SizeReverse". A missing or unrecognised
			// preference leaves NAME ascending.
			reverse = (sortMode.endsWith("Reverse")) ? -1:1;
			arcFirst=pref.getBoolean("prefs_arcfirst",true);
		}

		// Compare strings with numbers for correct sorting:
		// test1.txt, test2.txt, test10.txt, test11.txt
		// (Windows Style Explorer sorting)
		private int nameCmp(final String n1, final String n2)
		{
			int digit1,digit2;
			String name1=n1;
			String name2=n2;
			boolean alignNumbers=true;
			for (int i=0;name1.length()>i && i<name2.length();i++)
			{
				char ch1=name1.charAt(i);
				char ch2=name2.charAt(i);
				boolean isDigit1=Character.isDigit(ch1);
				boolean isDigit2=Character.isDigit(ch2);
				// When a digit meets a non-digit, or alignment is off, the characters are compared
				// later by the collator.
				if (!alignNumbers || !isDigit1 || !isDigit2)
				{
					// Numbers are aligned only after both names had non-digit characters
					// at the same position; a digit against a non-digit disables it.
					alignNumbers=!isDigit1 && !isDigit2;
					continue;
				}
				for (digit1=1; i+digit1<name1.length() && Character.isDigit(name1.charAt(i+digit1)); digit1++);
				for (digit2=1; i+digit2<name2.length() && Character.isDigit(name2.charAt(i+digit2)); digit2++);
				// The shorter number gets leading zeros so both runs have equal length, e.g.
				// "test2" against "test10" becomes "test02" against "test10".
				if (digit1!=digit2)
				{
					StringBuilder delta=new StringBuilder();
					for (int counter=Math.abs(digit1-digit2);counter>0;counter--)
						delta.append('0');
					if (digit1<digit2)
						name1=name1.substring(0,i)+delta+name1.substring(i);
					else
						name2=name2.substring(0,i)+delta+name2.substring(i);
				}
				// Skips past the aligned number. The padded name is now the same length here, so
				// the indexes of both names stay in step.
				i+=Math.max(digit1,digit2)-1;
			}

			// A single Collator is created lazily and shared by every SortFiles instance.
			if (collator==null)
			{
				collator=Collator.getInstance();

				// PRIMARY strength means case insensitive and accents insensitive 
				//  (as "a","A","a acute").
				collator.setStrength(Collator.PRIMARY);
			}

			return collator.compare(name1, name2);
		}


		@Override
		public int compare(ListItem i1, ListItem i2) {
			boolean up1 = i1.name.equals("..");
			boolean up2 = i2.name.equals("..");
			// Because of the order of these checks, ".." wins over a folder, and folders always
			// come before files whatever reverse is set to.
			if ((up1 && !up2) || (i1.dir && !i2.dir)) return -1;
			if ((!up1 && up2) || (!i1.dir && i2.dir)) return 1;

			// User wants to see archives in the top of list.
			if (arcFirst && !i1.dir && !i2.dir)
			{
				boolean a1 = PathF.isArcName(i1.name) || i1.name.endsWith(".rev");
				boolean a2 = PathF.isArcName(i2.name) || i2.name.endsWith(".rev");
				if (a1 && !a2) return -1;
				if (!a1 && a2) return 1;
			}

			switch (sortMode)
			{
				case TYPE:
				{
					int ext = nameCmp(PathF.getExt(i1.name),PathF.getExt(i2.name));
					// Items with the same extension fall back to name order, which ignores
					// reverse.
					if (ext==0) return nameCmp(i1.name,i2.name); // Same extensions.
					else return ext*reverse;
				}
				case SIZE:
				{
					// With reverse=1, larger sizes and newer times come first. Ties are ordered by
					// name and do not flip.
					if (i1.size == i2.size) return nameCmp(i1.name,i2.name);
					else return (i1.size>i2.size) ? -reverse : reverse;
				}
				case TIME:
				{
					if (i1.mtime == i2.mtime) return nameCmp(i1.name,i2.name);
					else return (i1.mtime>i2.mtime) ? -reverse : reverse;
				}
			}

			// Sort by Name.
			return nameCmp(i1.name,i2.name)*reverse;
		}
	}
}
