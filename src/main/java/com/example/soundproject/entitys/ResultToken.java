/*
 * Plain holder pairing a token string with a boolean success flag.
 */
package com.example.soundproject.entitys;

public class ResultToken {
    public String token;
    public boolean result;
}
