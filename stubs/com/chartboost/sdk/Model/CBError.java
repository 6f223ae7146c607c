// Stand-in for the Chartboost ads SDK's error type (not served by any registry).
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError { NO_AD_FOUND }
}
