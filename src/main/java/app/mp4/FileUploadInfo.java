package app.mp4;

/**
 * Value type: equals and hashCode both use all three fields.
 */
public final class FileUploadInfo {
    /**
     * Extension and content type info for an uploaded file.
     *
     * @param extension       File extension
     * @param responseJsonKey Identifier
     * @param contentType     Content Type
     */
    public FileUploadInfo(final String extension, final String responseJsonKey, final String contentType) {
        this.extension = extension;
        this.responseJsonKey = responseJsonKey;
        this.contentType = contentType;
    }

    /**
     * Check object Reference
     *
     * @param o Object to compare with
     * @return Check object equality
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof FileUploadInfo)) return false;

        final FileUploadInfo that = (FileUploadInfo) o;

        // All three fields must be non-null; a null field throws NullPointerException here and in
        // hashCode.
        if (!extension.equals(that.extension)) return false;
        if (!responseJsonKey.equals(that.responseJsonKey)) return false;
        return contentType.equals(that.contentType);
    }

    /**
     * Object Hashcode
     *
     * @return Hashcode
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal instances hash alike: result = (31 *
        // h(extension) + h(key)) * 31 + h(type).
        int result = extension.hashCode();
        result = 31 * result + responseJsonKey.hashCode();
        result = 31 * result + contentType.hashCode();
        return result;
    }

    /**
     * Representation
     *
     * @return Instance Representation
     */
    @Override
    public String toString() {
        return "UXCamFileUploadInfo(" + "extension=" + extension + ", responseJsonKey=" + responseJsonKey + ", contentType=" + contentType + ")";
    }

    public final String extension;
    public final String responseJsonKey;
    public final String contentType;
}
