/*
 * Maps one Throwable to another; an implementation is registered through ExceptionConverterConfig.
 */
package com.mivaro.rsf.provider;

/**
 * 异常类型转换器， 在服务端返回给调用端之前运行
 */
public interface ExceptionConverter {

	Throwable convert(Throwable t);

}
