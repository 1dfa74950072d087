/*
 * A marker interface with no methods; implementers take on no obligations.
 */
package com.cyrevik.Abdulbasit;

public interface CacheListener {
}
