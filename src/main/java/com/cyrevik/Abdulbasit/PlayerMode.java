/*
 * Player modes; STREAM is the enum's only constant.
 */
package com.cyrevik.Abdulbasit;

public enum PlayerMode {
    STREAM
}
