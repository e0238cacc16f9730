package com.cyrenia.oauth2;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user's photo as GraphUtils.getUserPhoto reads it: the bytes and their content type.
 */
@Getter
@AllArgsConstructor
public class GraphUserPhoto {

    private final byte[] photo;

    private final String contentType;

}
