/*
 * Kinds of check item, chosen by the upper-cased ".type" value in Parser.
 */
package com.myapp.util.verify.model;

public enum ItemType {
    
    DATABASE, HTTP, SOCKET
    
}
