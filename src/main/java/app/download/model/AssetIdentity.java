/*
 * Extends the SDK identifier with a setter, so the id can be assigned.
 */
package app.download.model;

import com.briridor.virtuososdk.client.IIdentifier;

public interface AssetIdentity extends IIdentifier {
    void setId(int id);
}
