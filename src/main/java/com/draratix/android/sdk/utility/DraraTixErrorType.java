package com.draratix.android.sdk.utility;

/**
 * Kinds of client errors the SDK reports.
 */
public enum DraraTixErrorType {
    HYPRErrorTypeUnspecified,
    HYPRErrorTypeFailureToLoad,
    HYPRErrorTypeParsingStatusFailedWithNoData,
    HYPRErrorTypeVastParsingVastTagError,
    HYPRErrorTypeVastCachingVastTagError,
    HYPRErrorTypeVastCachingAssetError
}
