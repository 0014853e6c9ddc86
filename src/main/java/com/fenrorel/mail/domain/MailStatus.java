/*
 * Lifecycle states a MailMessage moves between through its transition methods.
 */
package com.fenrorel.mail.domain;

public enum MailStatus {
    ACTIVE,
    TOMBSTONED,
    EXPIRED
}
