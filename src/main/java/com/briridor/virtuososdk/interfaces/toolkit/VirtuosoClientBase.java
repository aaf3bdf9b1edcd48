/*
 * Subclass of ContentAssetManager.EmptyAssetProvider adding only a protected no-argument
 * constructor.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

class VirtuosoClientBase extends ContentAssetManager.EmptyAssetProvider
{

	protected VirtuosoClientBase()
	{
		super();
	}

}
