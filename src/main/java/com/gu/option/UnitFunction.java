/*
 * Callback that takes one T value and returns nothing, for side effects.
 */
package com.gu.option;

public interface UnitFunction<T> { void apply( T obj );
}
