/*
 * Holds a permission answer read back by Java serialization: a permission code, a status, account
 * and asset totals, an optional name and two lists of per-device download records. The protected
 * constructor sets nothing, so unset ints stay Integer.MIN_VALUE and the name stays null.
 * isPermitted decides from the code, isDenied negates it, and getResultCode maps the status to a
 * separate result code. toString prints both lists through join, which uses each element's own
 * toString.
 */
package com.briridor.virtuososdk.utility.serializelegacy;

import com.briridor.virtuososdk.client.IAssetPermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Legacy serializable form of asset permissions.
 */
public final class AssetPermissions3_13 implements IAssetPermission, Serializable
{

	/**
	 * Must equal the UID stored in the stream, or reading an object back fails with
	 * InvalidClassException.
	 */
	public static final long serialVersionUID = 6359586621815453295L;

    /**
     * With MIN_VALUE left in place, isPermitted returns false and getResultCode falls through to
     * 15.
     */
    protected int mPermissionCode = Integer.MIN_VALUE;
	protected int mAccountTotal = Integer.MIN_VALUE;
	protected int mAssetTotal = Integer.MIN_VALUE;
	protected int mPermissionStatus = Integer.MIN_VALUE;
	protected String mPermissionName = null;

    /**
     * Elements are typed Object, so join and toString only rely on each element's toString.
     */
    protected final List<Object> mAccountDownloadsPerDevice = new ArrayList<Object>();
	protected final List<Object> mAssetDownloadsPerDevice = new ArrayList<Object>();

	protected AssetPermissions3_13() {}

	/**
	 * Non-static inner class, so serializing an instance also writes its enclosing
	 * AssetPermissions3_13.
	 */
	public class DownloadsPerDevice implements Serializable
	{
		private static final long serialVersionUID = -8769923656940229202L;
		protected String mDeviceId;
		protected int mTotalDownloads;

		@Override
		public String toString()
		{
			// Gives text like { "mDeviceId":"d1", "mTotalDownloads":3}, with the id quoted and the
			// count not.
			StringBuffer buffer = new StringBuffer();
			buffer.append("{ \"mDeviceId\":\"");
			buffer.append(mDeviceId);
			buffer.append("\", \"mTotalDownloads\":");
			buffer.append(mTotalDownloads);
			buffer.append("}");
			return buffer.toString();
		}
	}

	/**
	 * Adds current and pending counts, printed after the total in the same style.
	 */
	public class AssetDownloadsPerDevice extends DownloadsPerDevice
	{
		private static final long serialVersionUID = 3147918266926855465L;
		private int mCurrentDownloads;
		private int mPendingDownloads;

        @Override
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("{ \"mDeviceId\":\"");
			buffer.append(mDeviceId);
			buffer.append("\", \"mTotalDownloads\":");
			buffer.append(mTotalDownloads);
			buffer.append(", \"mCurrentDownloads\":");
			buffer.append(mCurrentDownloads);
			buffer.append(", \"mPendingDownloads\":");
			buffer.append(mPendingDownloads);
			buffer.append("}");
			return buffer.toString();
		}
	}
	
	protected <T> String join(List<T> l)
	{
		StringBuffer buf = new StringBuffer();
        // Commas go only between elements, so [a, b, c] gives "a,b,c" and an empty list gives "".
        int l_size = l.size();
		for (int i = 0; i < l_size; ++i)
		{
            buf.append(l.get(i));
            if (i < l_size - 1) {
				buf.append(",");
			}
		}
		return buf.toString();
	}

    @Override
    public int getPermissionCode()
    {
        return mPermissionCode;
    }

    @Override
    public boolean isPermitted()
    {
        // Codes -1 and 0 count as permitted; any other code, such as 5 or MIN_VALUE, is denied.
        return mPermissionCode == -1 || mPermissionCode == 0;
    }

	@Override
	public int getResponseCode() {
		return mPermissionStatus;
	}

	/**
	 * Maps the permission status to a result code; other non-positive
	 * statuses (including -63) map to 15.
	 */
	@Override
    public int getResultCode() {
		// For example, status -64 returns 17 here, while -63 is not a case and reaches the checks
		// below.
		switch (mPermissionStatus)
		{
			case 0:
				return 1;
			case -64:
				return 17;
			case -62:
				return 14;
			case -61:
				return 13;
			default:
		}
		
		// Any positive status, for example 7, returns 16.
		if (mPermissionStatus > 0)
		    return 16;
		
		return 15;
	}

    @Override
    public boolean isDenied()
    {
        return isPermitted() == false;
    }

	@Override
	public String getPermissionName() {
        // A name set on the object takes precedence over the one looked up from the code.
        if (mPermissionName != null)
        	return mPermissionName;
        return PermissionCode.getName(mPermissionCode);
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");
		buffer.append("AssetPermission:");
		buffer.append("{");
		buffer.append("\"mAccountDownloadsPerDevice\":[");
		buffer.append(join(mAccountDownloadsPerDevice));
		buffer.append("]");
		buffer.append(",");
		buffer.append("\" mAssetDownloadsPerDevice\":[");
		buffer.append(join(mAssetDownloadsPerDevice));
		buffer.append("]");
		buffer.append(",");
		buffer.append("\" mPermissionCode\":");
		buffer.append(mPermissionCode);
		buffer.append(",");
		buffer.append("\" mAccountTotal\":");
		buffer.append(mAccountTotal);
		buffer.append(",");
		buffer.append("\" mAssetTotal\":");
		buffer.append(mAssetTotal);
		buffer.append("}");
		return buffer.toString();
	}
}
