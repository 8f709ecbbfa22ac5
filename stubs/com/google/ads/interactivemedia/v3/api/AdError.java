// Stand-in for the IMA SDK's AdError (an ad service that needs its maker's servers; see README).
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    public enum AdErrorType { LOAD }

    public enum AdErrorCode {
        /** The ad's media failed to load. */
        VAST_MEDIA_LOAD_TIMEOUT(402);

        private final int errorNumber;

        AdErrorCode(int errorNumber) {
            this.errorNumber = errorNumber;
        }

        public int getErrorNumber() {
            return errorNumber;
        }
    }

    private final AdErrorType errorType;
    private final AdErrorCode errorCode;

    public AdError(AdErrorType errorType, AdErrorCode errorCode, String message) {
        super(message);
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public AdErrorType getErrorType() {
        return errorType;
    }

    public AdErrorCode getErrorCode() {
        return errorCode;
    }
}
