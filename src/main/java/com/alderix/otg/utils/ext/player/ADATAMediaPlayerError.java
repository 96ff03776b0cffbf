/*
 * Kinds of failure that a player passes to a listener's onError along with a message.
 */
package com.alderix.otg.utils.ext.player;

public enum ADATAMediaPlayerError {
    ERROR_MEDIA_PLAYER,
    ERROR_ITEM,
    ERROR_UPNP,
    ERROR_NO_NETWORK_CONNECTION,
    ERROR_EXCEPTION,
}
