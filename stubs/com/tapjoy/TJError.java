// Stand-in for the com.tapjoy SDK's request error.
package com.tapjoy;

/**
 * Carries no code or message here, unlike the Tapjoy SDK's error.
 */
public class TJError {
}
