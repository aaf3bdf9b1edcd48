/*
 * Holds the attributes of one stream variant of a playlist: url, codecs, bandwidth, size, frame
 * rate, rendition groups, program id and sequence. The url is the only field that can change after
 * construction. equals and hashCode decide identity from only some of these fields.
 */
package app.download.model;

public class VariantInfo {
    /**
     * This is the only mutable field, and it takes no part in equals or hashCode, so changing it
     * keeps hash-based lookups valid.
     */
    public String url;
    public final String codecs;
    public final int bandwidth;
    public final int width;
    public final double frameRate;
    public final String audioGroup;
    public final String subtitleGroup;
    public final boolean isIFrame;
    public final int programId;
    public final int sequence;
    public final int height;

    /**
     * The argument order puts height before width, which differs from the field order.
     */
    public VariantInfo(String url, String codecs, int bandwidth, int height, int width,
                       double frameRate, String audioGroup, String subtitleGroup, boolean isIFrame,
                       int programId, int sequence) {
        this.url = url;
        this.codecs = codecs;
        this.bandwidth = bandwidth;
        this.width = width;
        this.frameRate = frameRate;
        this.audioGroup = audioGroup;
        this.subtitleGroup = subtitleGroup;
        this.isIFrame = isIFrame;
        this.programId = programId;
        this.sequence = sequence;
        this.height = height;
    }

    @Override
    public boolean equals(Object element) {
        if (element == null) {
            return false;
        }
        if (this == element) {
            return true;
        }
        if (VariantInfo.class != element.getClass()) {
            return false;
        }
        VariantInfo other = (VariantInfo) element;
        // Width, frame rate and url are not compared, so variants that differ only in these are
        // equal. When this variant's audioGroup or subtitleGroup is null, any value on the other
        // side matches.
        return (this.bandwidth == other.bandwidth &&
                this.height == other.height &&
                this.programId == other.programId &&
                this.sequence == other.sequence &&
                this.isIFrame == other.isIFrame &&
                this.codecs.equals(other.codecs) &&
                (this.audioGroup == null || this.audioGroup.equals(other.audioGroup)) &&
                (this.subtitleGroup == null || this.subtitleGroup.equals(other.subtitleGroup)));
    }

    @Override
    public int hashCode() {
        // Only fields that equals compares unconditionally take part in the hash.
        int result = bandwidth;
        result = 31 * result + height;
        result = 31 * result + programId;
        result = 31 * result + sequence;
        result = 31 * result + (isIFrame ? 1 : 0);
        result = 31 * result + (codecs == null ? 0 : codecs.hashCode());
        return result;
    }
}
