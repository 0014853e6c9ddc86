/*
 * Kinds of mail sender; only PLAYER requires a sender id.
 */
package com.fenrorel.mail.domain;

public enum SenderType {
    PLAYER,
    SYSTEM,
    PLUGIN,
    NPC
}
