/*
 * Identifier carrying a numeric id, a uuid key and type and subtype codes, passed between
 * processes as a Parcel. The parcel layout is type, subtype, uuid, id. Type comes first because
 * IdentifierFactory.creator peeks at it to choose the class to rebuild: 1 gives VirtuosoFile, 4
 * gives VirtuosoSegmentedFile, and any other value gives this class.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Parcel;
import android.os.Parcelable;

import app.download.model.AssetIdentity;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.UUID;

public class VirtuosoIdentifier implements AssetIdentity
{
	public static final Parcelable.Creator<IIdentifier> CREATOR = IdentifierFactory.creator;

	/**
	 * Stays -1 until setId is called; no constructor assigns it.
	 */
	int id = -1;
	String uuid;
	int type;
	int subtype;

	final String hashedKey;

	VirtuosoIdentifier()
	{
		this(0, 0);
	}

	VirtuosoIdentifier(int type, int subtype)
	{
		// New identifiers get a random upper-case uuid as their key.
		this.uuid = UUID.randomUUID().toString().toUpperCase();
		this.type = type;
		this.subtype = subtype;
		hashedKey = CommonUtil.getClientPackage(CommonUtil.getAppContext());
	}

	public VirtuosoIdentifier(Parcel in)
	{
		hashedKey = CommonUtil.getClientPackage(CommonUtil.getAppContext());
		readFromParcel( in );
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	public void setUuid(String engId) {
		this.uuid = engId;
	}

	/**
	 * Must read the fields in the same order that writeToParcel writes them.
	 */
	protected void readFromParcel(Parcel in)
	{
		type = in.readInt();
		subtype = in.readInt();
		uuid = readNullableString(in);
		id = in.readInt();
	}
	
	public String readNullableString(Parcel in)
	{
		String s = in.readString();
		// Reverses writeNullableString, so a uuid stored as the literal text "null" or "NULL" also
		// comes back as null.
		if (s != null && "null".equalsIgnoreCase(s))
			s = null;
		return s;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}

	public void setSubType(int subtype)
	{
		this.subtype = subtype;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public String getKey()
	{
		return uuid;
	}

	/**
	 * Writes a string to the parcel, converting nulls to a string "null"
	 * @param in the Parcel being written to
	 * @param value the string to write
	 */
	public void writeNullableString(Parcel in, String value )
	{
		if (value == null)
			value = "null";
		in.writeString(value);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(type);
		dest.writeInt(subtype);
		writeNullableString(dest, this.uuid);
		dest.writeInt(id);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
}
