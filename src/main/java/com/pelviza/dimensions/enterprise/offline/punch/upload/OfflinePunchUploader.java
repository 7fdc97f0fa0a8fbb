package com.pelviza.dimensions.enterprise.offline.punch.upload;

/**
 * Allows a caller to request offline punches to upload to the server.
 */
public interface OfflinePunchUploader {
    /**
     * Requests an upload of the stored offline punches.
     */
    void requestUpload();

    /**
     * Determines if auto uploads are enabled.
     *
     * @return {@code true} if auto uploads are enabled; {@code false} otherwise.
     */
    boolean isAutoUploadEnabled();

    /**
     * Sets the feature flag for automatically uploading.
     *
     * @param enabled {@code true} to set auto uploads to true; {@code false} to set auto uploads to false.
     */
    void setAutoUploadEnabled(boolean enabled);

    /**
     * Cancels pending uploads.
     */
    void cancelUploads();
}
