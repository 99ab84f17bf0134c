// Stands in for the outside offer SDK's error listener (com.tapjoy, obfuscated names).
package com.tapjoy;

/**
 * Told of an SDK error.
 */
public interface bm
{
    void a(ar ex);
}
