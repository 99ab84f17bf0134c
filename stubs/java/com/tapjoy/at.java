// Stands in for the outside offer SDK's points listener (com.tapjoy, obfuscated names).
package com.tapjoy;

/**
 * Answers a points fetch.
 */
public interface at
{
    /** The fetch succeeded: the currency name and the points total. */
    void a(String currencyName, int pointTotal);

    /** The fetch failed, with the reason. */
    void a(String reason);
}
