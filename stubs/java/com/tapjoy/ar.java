// Stands in for the outside offer SDK's error (com.tapjoy, obfuscated names).
package com.tapjoy;

/**
 * An SDK error, handed to bm.
 */
public class ar
{
}
