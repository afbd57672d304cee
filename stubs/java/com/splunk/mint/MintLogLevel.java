// Stand-in for Splunk Mint MintLogLevel.
package com.splunk.mint;

public enum MintLogLevel {
    /**
     * Only Info here; the real enum has more levels.
     */
    Info
}
