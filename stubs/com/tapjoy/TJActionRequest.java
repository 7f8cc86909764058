// Stand-in for the com.tapjoy SDK's action request (purchase or reward).
package com.tapjoy;

public interface TJActionRequest {
}
