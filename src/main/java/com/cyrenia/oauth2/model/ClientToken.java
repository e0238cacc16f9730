/*
 * Holds a token string with its iat and exp dates; Lombok generates the getters, setters and
 * toString.
 */
package com.cyrenia.oauth2.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ClientToken {

    private String token;

    private Date iat;

    private Date exp;

}
