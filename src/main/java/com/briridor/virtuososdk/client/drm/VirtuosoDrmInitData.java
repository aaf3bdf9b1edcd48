package com.briridor.virtuososdk.client.drm;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * DRM initialization data type describing a list of {@link com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData.SchemeInitData}.
 */
@SuppressWarnings("unused")
public final class VirtuosoDrmInitData implements Comparator<VirtuosoDrmInitData.SchemeInitData> {

    /**
     * toArray builds a new array, so sorting it in place leaves the caller's list untouched.
     */
    public VirtuosoDrmInitData(List<SchemeInitData> schemeDatas) {
        this(null, false, schemeDatas.toArray(new SchemeInitData[0]));
    }


    /**
     * The number of scheme datas. Greater than or equal to zero.
     */
    public final int count;

    /**
     * A wildcard UUID for use when no specific UUID is expected.
     */
    public static final UUID UNIVERSAL_UUID = new UUID(0, 0);

    private final SchemeInitData[] schemeData;

    @Override
    public int compare(SchemeInitData schemeInitData, SchemeInitData schemeInitData2) {
        // An entry whose UUID is UNIVERSAL_UUID sorts after any
        // non-universal one. Two universal entries compare equal.
        if (UNIVERSAL_UUID.equals(schemeInitData.uuid)) {
            return UNIVERSAL_UUID.equals(schemeInitData2.uuid) ? 0 : 1;
        }
        if (UNIVERSAL_UUID.equals(schemeInitData2.uuid)) {
            return -1;
        }
        return schemeInitData.uuid.compareTo(schemeInitData2.uuid);
    }

    /**
     * Retrieves the {@link com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData.SchemeInitData} at a given index.
     */
    public SchemeInitData getSchemeInitData(int index) {
        // Index must be in [0, count). Order is the sorted order, not the order given to the
        // constructor.
        return schemeData[index];
    }

    private VirtuosoDrmInitData(String mimeType, boolean creatingDefensiveCopy, SchemeInitData... schemeData) {
        if (creatingDefensiveCopy) {
            // Without the copy, the caller's array itself is sorted and kept.
            schemeData = schemeData.clone();
        }
        this.schemeData = schemeData;
        this.count = schemeData.length;
        Arrays.sort(this.schemeData, this);
    }

    /**
     * DRM scheme initialization data.
     */
    public static final class SchemeInitData {

        /**
         * The uuid of the protection system associated with these data.
         */
        public final UUID uuid;

        /**
         * The mimeType of {@link #data}.
         */
        public final String mimeType;

        /**
         * The initialization data.
         */
        public final byte[] data;

        private int hash;

        /**
         * @param uuid     The {@link #uuid} of the protection system associated with these data.
         * @param mimeType The {@link #mimeType}.
         * @param data     The initialization data.
         */
        public SchemeInitData(UUID uuid, String mimeType, byte[] data) {
            // uuid and mimeType are required. data may be null, since Arrays.equals and
            // Arrays.hashCode accept null.
            if (uuid == null || mimeType == null) {
                throw new NullPointerException("scheme init data construction null");
            }
            this.uuid = uuid;
            this.mimeType = mimeType;
            this.data = data;
        }

        boolean objectsEqual(Object o1, Object o2) {
            return o1 == null ? o2 == null : o1.equals(o2);
        }

        /**
         * Returns whether these data are applicable to the specified scheme.
         *
         * @param schemeUuid The scheme specific uuid to check for.
         * @return Whether these data are applicable to the specified scheme.
         */
        public boolean matches(UUID schemeUuid) {
            // A universal entry matches every scheme. schemeUuid must not be null.
            return (UNIVERSAL_UUID.equals(uuid) || schemeUuid.equals(uuid));
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SchemeInitData)) {
                return false;
            }

            if (obj == this) {
                return true;
            }

            SchemeInitData other = (SchemeInitData) obj;
            // data is compared by content, consistent with hashCode using Arrays.hashCode.
            return objectsEqual(mimeType, other.mimeType)
                    && objectsEqual(uuid, other.uuid)
                    && Arrays.equals(data, other.data);
        }

        @Override
        public int hashCode() {
            // Computed lazily and cached. A hash that really equals 0 is recomputed on every call.
            if (hash == 0) {
                int result = uuid.hashCode();
                result = 31 * result + mimeType.hashCode();
                result = 31 * result + Arrays.hashCode(data);
                hash = result;
            }
            return hash;
        }

    }

}
