package com.cyrenia.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A user as the Graph search answers it. Properties the answer adds beyond these are ignored.
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    /**
     * The object id, which findUser takes as oid.
     */
    private String id;

    private String displayName;

    private String mail;

    private String givenName;

    private String surname;

}
