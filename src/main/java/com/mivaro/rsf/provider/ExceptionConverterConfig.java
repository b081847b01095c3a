/*
 * Holds a single process-wide ExceptionConverter in a static field. It is null until setConverter
 * is called, and each later call replaces the previous converter.
 */
package com.mivaro.rsf.provider;

public class ExceptionConverterConfig {

	private static ExceptionConverter converter;

	public static ExceptionConverter getConverter() {
		return converter;
	}

	public static void setConverter(ExceptionConverter converter) {
		ExceptionConverterConfig.converter = converter;
	}

}
