// Stand-in for the com.vungle.publisher SDK's play options (none are set).
package com.vungle.publisher;

public class AdConfig {
}
