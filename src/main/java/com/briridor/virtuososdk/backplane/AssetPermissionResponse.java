package com.briridor.virtuososdk.backplane;

import com.briridor.virtuososdk.client.IAssetPermission;

import java.util.ArrayList;
import java.util.List;

/**
 *	Permission for the account and asset pair
 */
public final class AssetPermissionResponse implements IAssetPermission {

	private static final long serialVersionUID = 596208465066242890L;
	
	/**
	 * Integer.MIN_VALUE marks a field as not set by a server response. With this default,
	 * isPermitted() is false and getResultCode() gives 15.
	 */
	protected int permissionCode = Integer.MIN_VALUE;
	protected int accountTotal = Integer.MIN_VALUE;
	protected int assetTotal = Integer.MIN_VALUE;
	protected int responseCode = Integer.MIN_VALUE;
	
	protected String permissionName = null;
	
	protected final List<Object> accountDownloadsPerDevice = new ArrayList<>();
	protected final List<Object> assetDownloadsPerDevice = new ArrayList<>();
	
	protected AssetPermissionResponse() {
	}
	
	/**
	 *	Permission code
	 *	@return the code
	 */
	@Override
	public int getPermissionCode() {
		return permissionCode;
	}
	
	/**
	 *	Response code
	 *	@return the code
	 */
	@Override
	public int getResponseCode() {
		return responseCode;
	}
	
	/**
	 *	Permission name
	 *	@return the name
	 */
	@Override
	public String getPermissionName() {
		// Use the name set on this response, if any
		if (permissionName != null) {
			return permissionName;
		}
		
		// With no explicit name set, the name is derived from the permission code alone.
		return IAssetPermission.PermissionCode.getName(permissionCode);
	}
	
	/**
	 *	Permission response value
	 *	@return the response
	 */
	@Override
	public int getResultCode() {
		// Three listed negative codes and 0 each map to their own value. Any other positive code
		// gives 16, and any other negative code, including the unset default, gives 15.
		switch (responseCode) {
			case 0:
				return 1;
			case -64:
				return 17;
			case -62:
				return 14;
			case -61:
				return 13;
			default:
				return responseCode > 0 ? 16 : 15;
		}
	}

	/**
	 *	Allow download?
	 *	@return true if server allows this asset to be downloaded
	 */
	@Override
	public boolean isPermitted() {
		// Only codes -1 and 0 permit download; every other code, including the unset default,
		// denies.
		return permissionCode == -1 || permissionCode == 0;
	}
	
	/**
	 *	Dissallow download? 
	 *	@return true if download is denied
	 */
	@Override
	public boolean isDenied() {
		return !isPermitted();
	}
	
	// utility 
	protected <T> String join(List<T> list) {
		// The separator goes only between elements, so [1,2,3] gives "1,2,3" and an empty list
		// gives "".
		StringBuffer buffer = new StringBuffer();
		int len = list.size();
		for (int i = 0; i < len; i++) {
			buffer.append(list.get(i));
			if (i < len - 1) {
				buffer.append(",");
			}
		}
		return buffer.toString();
	}
	
	@Override
	public String toString() {
		return "{AssetPermission:{" 
				+ "\"mAccountDownloadsPerDevice\":[" + join(accountDownloadsPerDevice) + "],"
				+ "\" mAssetDownloadsPerDevice\":[" + join(assetDownloadsPerDevice) + "],"
				+ "\" mPermissionCode\":" + permissionCode + "," 
				+ "\" mAccountTotal\":" + accountTotal + "," 
				+ "\" mAssetTotal\":" + assetTotal + "}";
	}
	
}
