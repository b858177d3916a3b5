package com.gu.option;

import java.util.NoSuchElementException;

/**
 * Stand-in for com.gu:option's Option (no registry serves com.gu:option): a value that may be
 * absent, either some value or none. Only the members that the directory chooser library calls.
 */
public final class Option<T> {
	/**
	 * The one shared none. Its null value is what marks absence, which is why some() refuses null.
	 */
	private static final Option<?> NONE = new Option<Object>(null);

	private final T value;

	private Option( T value ) {
		this.value = value;
	}

	public static <T> Option<T> some( T value ) {
		if ( value == null ) {
			throw new NullPointerException( "some() needs a value" );
		}
		return new Option<T>( value );
	}

	@SuppressWarnings( "unchecked" )
	public static <T> Option<T> none() {
		// The shared none holds no T, so one instance serves every type argument.
		return (Option<T>) NONE;
	}

	/** Some value when it is not null, else none. */
	public static <T> Option<T> option( T value ) {
		return value == null ? Option.<T>none() : some( value );
	}

	/**
	 * Callers check for absence first. get() on none always throws.
	 */
	public T get() {
		if ( value == null ) {
			throw new NoSuchElementException( "get() on none" );
		}
		return value;
	}

	public void foreach( UnitFunction<T> function ) {
		if ( value != null ) {
			function.apply( value );
		}
	}
}
