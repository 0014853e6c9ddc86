/*
 * Single entry point that turns a player item send request into a result.
 */
package com.fenrorel.mail.send.item;

public interface PlayerItemSendService {
    PlayerItemSendResult send(PlayerItemSendRequest request);
}
