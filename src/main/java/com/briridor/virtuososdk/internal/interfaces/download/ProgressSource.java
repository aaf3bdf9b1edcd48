/*
 * Supplies a rate; DownloadController exposes one each for storage quota, cellular quota and
 * progress.
 */
package com.briridor.virtuososdk.internal.interfaces.download;

public interface ProgressSource
{
    double getRate();
}
