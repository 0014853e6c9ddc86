/*
 * The three kinds of mail a player can compose, each gated by its own permission.
 */
package com.fenrorel.mail.compose;

public enum MailComposeMode {
  MESSAGE,
  ITEM,
  CURRENCY
}
