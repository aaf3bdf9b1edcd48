package com.briridor.virtuososdk.interfaces.toolkit;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IIdentifier;

/**
 * This class provides a factory for creating all the core identifier types.
 */
public class IdentifierFactory
{
	public static final Parcelable.Creator<IIdentifier> creator = new Parcelable.Creator<IIdentifier>() 
	{

		@Override
		public IIdentifier createFromParcel(Parcel source) 
		{
			// We actually need to find the type of the parcelable here. We first store
			// the start position in the parcelable. Then read the first entry from
			// the parcelable. We then reset the position, and create the correct class type using
			// information read from the parcelable. We write all classes as int based so we can always tell the
			// type correctly.
			int pos = source.dataPosition();
			// After the peek the position is rewound, so the chosen constructor reads the type
			// again itself.
			int type = source.readInt();
			source.setDataPosition(pos);
			switch (type) 
			{
				case 1:
					return new VirtuosoFile(source);
				case 4:
					return new VirtuosoSegmentedFile(source);
			}
			// Any type other than 1 or 4, including 0, yields the base identifier class.
			return new VirtuosoIdentifier(source);
		}

		@Override
		public IIdentifier[] newArray(int size) 
		{
			return new IIdentifier[size]; 
		}
		
	};

	public static IIdentifier fromFileCursor(Cursor c)
	{
		return new VirtuosoFile(c);
	}

	public static IIdentifier fromSegmentedCursor(Cursor c)
	{
		return new VirtuosoSegmentedFile(c);
	}

}
