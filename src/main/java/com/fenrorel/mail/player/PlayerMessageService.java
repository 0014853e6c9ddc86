/*
 * Contract for sending one player message request and reporting the outcome.
 */
package com.fenrorel.mail.player;

public interface PlayerMessageService {
    PlayerMessageResult send(PlayerMessageRequest request);
}
