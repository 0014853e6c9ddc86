/*
 * Defines the entry point for sending currency from a player as mail.
 */
package com.fenrorel.mail.send.currency;

public interface PlayerCurrencySendService {
    PlayerCurrencySendResult send(PlayerCurrencySendRequest request);
}
