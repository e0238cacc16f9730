/*
 * Enumerates the two client token kinds: JWT and UUID.
 */
package com.cyrenia.oauth2.model;

public enum ClientTokenType {

    JWT,

    UUID

}
