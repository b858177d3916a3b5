/*
 * Generic function that maps one T value to an S result.
 */
package com.gu.option;

public interface Function<T, S> { S apply( T obj );
}
